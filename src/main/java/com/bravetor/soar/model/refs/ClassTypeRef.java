/*
 * A compiler-side class reference. Unlike the loader TypeRef, which caches its hash, this one
 * recomputes the hash from the name content on every call.
 */
package com.bravetor.soar.model.refs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A class or interface by its internal name; the array is kept as given (interned names compare
 * with <code>==</code>), equality uses its content.
 */
public final class ClassTypeRef extends TypeRef {
    private final byte[] name;

    public ClassTypeRef(byte[] name, Origin origin) {
        super(origin);
        this.name = name;
    }

    public byte[] getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Only another ClassTypeRef can match, never an ArrayTypeRef, even though both extend
        // TypeRef.
        return o == this || (o instanceof ClassTypeRef && Arrays.equals(name, ((ClassTypeRef) o).name));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(name);
    }

    @Override
    public String toString() {
        return new String(name, StandardCharsets.UTF_8);
    }
}
