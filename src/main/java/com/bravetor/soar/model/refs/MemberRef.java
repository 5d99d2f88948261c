/*
 * A compiler-side reference to a method or field, identified by owner class, name and descriptor.
 * Its origin counts for neither equality nor hash. ResolvedMethod.addReference compares with
 * equals, so the same member named from two origins is kept once in a method's reference list.
 */
package com.bravetor.soar.model.refs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A compiler reference to a method or a field; equal by owner, name and descriptor. Arrays are
 * kept as given.
 */
public class MemberRef implements SourcedRef {
    private final ClassTypeRef owner;
    private final byte[] name;
    private final byte[] descriptor;
    private final Origin origin;

    public MemberRef(ClassTypeRef owner, byte[] name, byte[] descriptor, Origin origin) {
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        this.origin = origin;
    }

    public ClassTypeRef getOwner() {
        return owner;
    }

    public byte[] getName() {
        return name;
    }

    public byte[] getDescriptor() {
        return descriptor;
    }

    @Override
    public Origin getOrigin() {
        return origin;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MemberRef)) {
            return false;
        }
        MemberRef m = (MemberRef) o;
        return owner.equals(m.owner) && Arrays.equals(name, m.name) && Arrays.equals(descriptor, m.descriptor);
    }

    @Override
    public int hashCode() {
        return (owner.hashCode() * 31 + Arrays.hashCode(name)) * 31 + Arrays.hashCode(descriptor);
    }

    @Override
    public String toString() {
        // The descriptor is appended unconditionally, giving for example a/B.run()V.
        return owner + "." + new String(name, StandardCharsets.UTF_8) + new String(descriptor, StandardCharsets.UTF_8);
    }
}
