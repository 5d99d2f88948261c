/*
 * Holds one linked method for the compiler: its access flags, its optional bytecode, an attribute
 * kind derived from the flags, the list of what its code references, and a removed flag. The kind
 * is computed once at construction. References only grow through addReference, and the removed
 * flag can be set but never cleared.
 */
package com.bravetor.soar.model;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.model.refs.MemberRef;

import java.util.ArrayList;
import java.util.List;

/**
 * A method of a resolved type: its code as the linker left it and what that code references.
 */
public class ResolvedMethod extends ResolvedMember {

    /** Attributes of a method the compiler must keep whatever its reachability. */
    public static class Attributes {
        public enum Kind {
            NONE, NATIVE
        }

        private final Kind kind;

        public Attributes(Kind kind) {
            this.kind = kind;
        }

        public Kind getKind() {
            return kind;
        }
    }

    private final @Nullable byte[] code;
    private final Attributes attributes;
    /**
     * Returned live by getReferences, so callers see later additions and can change the list
     * directly.
     */
    private final List<Object> references = new ArrayList<>();
    private boolean removed;

    public ResolvedMethod(MemberRef reference, int modifiers, @Nullable byte[] code) {
        super(reference, modifiers, null);
        this.code = code;
        // 0x0100 is the class-file native flag. Modifiers 0x0101 (public native) give Kind.NATIVE,
        // and 0x0001 gives NONE.
        this.attributes = new Attributes((modifiers & 0x0100) != 0 ? Attributes.Kind.NATIVE : Attributes.Kind.NONE);
    }

    public boolean isPublic() {
        return (getModifiers() & 0x0001) != 0;
    }

    public boolean isNative() {
        return (getModifiers() & 0x0100) != 0;
    }

    public boolean isAbstract() {
        return (getModifiers() & 0x0400) != 0;
    }

    /** @return the linked bytecode, null without code */
    public @Nullable byte[] getCode() {
        return code;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    /**
     * @return what the code references: {@link ResolvedMember}s, and compiler refs (MemberRef, ClassTypeRef,
     *         ArrayTypeRef, ConstantRef for strings) of what is not linked as such
     */
    public List<Object> getReferences() {
        return references;
    }

    public void addReference(Object ref) {
        // A linear search with equals, so adding an equal reference twice keeps one entry and the
        // order of first insertion. The cost grows with the list length.
        if (!references.contains(ref)) references.add(ref);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
    }
}
