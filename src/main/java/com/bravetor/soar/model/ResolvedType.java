/*
 * Describes a linked class or interface for the compiler: its name, supertypes, class access
 * flags, declared methods and fields, source file, and whether it is exported or referenced. The
 * flag tests decode the class-file access bits, and the find methods scan the declared arrays in
 * order. markReferenced is the only state that changes after construction. The arrays are stored
 * and returned as given.
 */
package com.bravetor.soar.model;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.model.refs.ClassTypeRef;

import java.util.Arrays;

/**
 * A linked class or interface as the compiler sees it.
 */
public class ResolvedType {
    private final ClassTypeRef typeRef;
    private final @Nullable ClassTypeRef superclass;
    private final ClassTypeRef[] interfaces;
    private final int modifiers;
    private final ResolvedMethod[] methods;
    private final ResolvedMember[] fields;
    private final @Nullable String sourceFile;
    private final boolean exported;
    /** No loader input marks a type inlinable. */
    private final boolean inlinable = false;
    private boolean referenced;

    public ResolvedType(ClassTypeRef typeRef, @Nullable ClassTypeRef superclass, ClassTypeRef[] interfaces,
            int modifiers, ResolvedMethod[] methods, ResolvedMember[] fields, @Nullable String sourceFile,
            boolean exported) {
        this.typeRef = typeRef;
        this.superclass = superclass;
        this.interfaces = interfaces;
        this.modifiers = modifiers;
        this.methods = methods;
        this.fields = fields;
        this.sourceFile = sourceFile;
        this.exported = exported;
    }

    public ClassTypeRef getTypeRef() {
        return typeRef;
    }

    public @Nullable ClassTypeRef getSuperclass() {
        return superclass;
    }

    public ClassTypeRef[] getInterfaces() {
        return interfaces;
    }

    /** @return the class access flags */
    public int getModifiers() {
        return modifiers;
    }

    public boolean isInterface() {
        // 0x0200 is the class-file interface flag.
        return (modifiers & 0x0200) != 0;
    }

    public boolean isClass() {
        return !isInterface();
    }

    public boolean isAbstract() {
        // 0x0600 covers both the interface and the abstract flags, so this is true for every
        // interface as well as for abstract classes. 0x0201 (public interface) and 0x0401 (public
        // abstract class) both give true, and 0x0021 gives false.
        return (modifiers & 0x0600) != 0;
    }

    public boolean isInlinable() {
        return inlinable;
    }

    /** @return true when code or a requirement names the type itself (new, checkcast, ldc, roots) */
    public boolean isReferenced() {
        return referenced;
    }

    public void markReferenced() {
        referenced = true;
    }

    public ResolvedMethod[] getDeclaredMethods() {
        return methods;
    }

    /** @return the declared fields, in declaration order (instance fields first) */
    public ResolvedMember[] getFields() {
        return fields;
    }

    public @Nullable String getSourceFile() {
        return sourceFile;
    }

    /** @return true when the type is named in the Kernel API */
    public boolean isExported() {
        return exported;
    }

    /** @return the declared method of that name and descriptor, or null */
    public @Nullable ResolvedMethod findMethod(byte[] name, byte[] descriptor) {
        // Scans only the declared methods, comparing name and descriptor bytes by content. The
        // first match wins, and methods of supertypes are not searched.
        for (ResolvedMethod m : methods) {
            if (Arrays.equals(m.getReference().getName(), name) && Arrays.equals(m.getReference().getDescriptor(), descriptor)) {
                return m;
            }
        }
        return null;
    }

    /** @return the declared field of that name, or null */
    public @Nullable ResolvedMember findField(byte[] name) {
        // Matches on the name alone, so the first declared field with that name is returned
        // whatever its type.
        for (ResolvedMember f : fields) {
            if (Arrays.equals(f.getReference().getName(), name)) return f;
        }
        return null;
    }

    @Override
    public String toString() {
        return typeRef.toString();
    }
}
