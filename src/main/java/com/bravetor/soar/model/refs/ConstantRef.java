/*
 * Names a constant for the compiler by its key and value descriptor, with the origin that asked
 * for it. The origin is left out of equality and hash. Two requests for the same constant from
 * different places therefore count as one entry in a collection that checks equality, such as the
 * reference list of ResolvedMethod.
 */
package com.bravetor.soar.model.refs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A constant of the constants lists by its key, with the descriptor of its value type
 * (<code>I</code>, <code>Ljava/lang/String;</code>...). Equal by key and descriptor.
 */
public class ConstantRef implements SourcedRef {
    private final byte[] name;
    private final byte[] descriptor;
    private final Origin origin;

    public ConstantRef(byte[] name, byte[] descriptor, Origin origin) {
        this.name = name;
        this.descriptor = descriptor;
        this.origin = origin;
    }

    /** @return the key of the constant */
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
        return o instanceof ConstantRef && Arrays.equals(name, ((ConstantRef) o).name) && Arrays.equals(descriptor, ((ConstantRef) o).descriptor);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(name) * 31 + Arrays.hashCode(descriptor);
    }

    @Override
    public String toString() {
        // Prints the key only, so two constants with one key and different descriptors print the
        // same.
        return new String(name, StandardCharsets.UTF_8);
    }
}
