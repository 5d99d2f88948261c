/*
 * Extends ResolutionUnit. After the superclass has resolved all types and links, it turns each
 * inlined constant in the model into a declaration and a shared constant member. Constants that
 * compare equal share one static member. Each caller that was linked gets a reference to that
 * member, so the constant becomes reachable together with the caller.
 */
package com.bravetor.soar.model;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.bytecode.InlinedConstant;
import com.bravetor.soar.model.refs.ConstantRef;
import com.bravetor.soar.model.refs.MemberRef;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A resolution unit with the inline declarations: one per constant-getter call the linker replaced by its
 * constant. Each distinct constant is also a member ({@link ResolvedMember#getConstantRef()}) referenced by the
 * methods holding its calls, so it becomes reachable with them.
 */
public class InlineResolutionUnit extends ResolutionUnit {

    /** A constant-getter call replaced by its constant. */
    public static class InlineDeclaration {
        private final ConstantRef constant;
        private final @Nullable MemberRef namingMember;
        private final MemberRef member;
        private final String location;

        public InlineDeclaration(ConstantRef constant, @Nullable MemberRef namingMember, MemberRef member, String location) {
            this.constant = constant;
            this.namingMember = namingMember;
            this.member = member;
            this.location = location;
        }

        /** @return the constant: its key and the descriptor of its type */
        public ConstantRef getConstant() {
            return constant;
        }

        /** @return the getter called, for a constant of reference type (whose value the image holds); else null */
        public @Nullable MemberRef getNamingMember() {
            return namingMember;
        }

        /** @return the method holding the call */
        public MemberRef getMember() {
            return member;
        }

        /** @return the constants list file that defines the constant */
        public String getLocation() {
            return location;
        }
    }

    private final List<InlineDeclaration> declarations = new ArrayList<>();

    public InlineResolutionUnit(LinkResult result, LoaderContext context) {
        super(result, context);
        Map<ConstantRef, ResolvedMember> constants = new HashMap<>();
        for (InlinedConstant ic : context.getModel().getInlinedConstants()) {
            byte[] getter = ic.getter.getDescriptor();
            // The constant's type is the getter's return descriptor, the bytes after ')': "()I"
            // gives "I", and "()Ljava/lang/String;" gives "Ljava/lang/String;".
            byte[] type = pool.intern(Arrays.copyOfRange(getter, indexOf(getter, ')') + 1, getter.length));
            ConstantRef constant = new ConstantRef(pool.intern(ic.constant.name.getBytes(StandardCharsets.UTF_8)), type, ic.member.reason);
            MemberRef getterRef = toMemberRef(ic.getter);
            // Only object and array types, whose descriptors start with 'L' or '[', keep the
            // getter as the naming member; primitive constants get null.
            declarations.add(new InlineDeclaration(constant, type[0] == 'L' || type[0] == '[' ? getterRef : null,
                    toMemberRef(ic.member), ic.constant.source));
            // The first call seen for a constant fixes its member: the owner comes from that
            // getter, the name and descriptor come from the constant, and the flags are the static
            // bit 0x0008.
            ResolvedMember constantMember = constants.computeIfAbsent(constant, k -> new ResolvedMember(
                    new MemberRef(getterRef.getOwner(), k.getName(), k.getDescriptor(), k.getOrigin()), 0x0008, k));
            ResolvedMethod holder = getMethod(ic.member);
            // A caller that the superclass did not link gets no reference, although its
            // declaration was still recorded above.
            if (holder != null) holder.addReference(constantMember);
        }
    }

    /**
     * Returns the first position of c, or -1 when it is absent; the scan compares byte by byte
     * from the start.
     */
    private static int indexOf(byte[] b, char c) {
        for (int i = 0; i < b.length; i++) {
            if (b[i] == c) return i;
        }
        return -1;
    }

    public List<InlineDeclaration> getInlineDeclarations() {
        return declarations;
    }
}
