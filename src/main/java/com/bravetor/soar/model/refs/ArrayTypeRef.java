/*
 * Describes an array type for the compiler as either an element class or a primitive type code,
 * plus a dimension count. The two public constructors decide which one is set: an object array has
 * tag 0, and a primitive array has no element. getComponentType peels one dimension at a time and
 * keeps the origin. Equality uses tag, dimensions and element but not the origin.
 */
package com.bravetor.soar.model.refs;

import SOAR2R.lang.annotation.Nullable;

import java.util.Objects;

/**
 * An array type: a number of dimensions over either a class or a primitive, given by its
 * <code>newarray</code> type code (4 boolean, 5 char, 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long).
 */
public final class ArrayTypeRef extends TypeRef {
    @Nullable private final ClassTypeRef element;
    private final byte tag;
    private final int dimensions;

    public ArrayTypeRef(ClassTypeRef element, int dimensions, Origin origin) {
        this(element, (byte) 0, dimensions, origin);
    }

    public ArrayTypeRef(byte tag, int dimensions, Origin origin) {
        this(null, tag, dimensions, origin);
    }

    private ArrayTypeRef(@Nullable ClassTypeRef element, byte tag, int dimensions, Origin origin) {
        super(origin);
        // Checked only when assertions are enabled; otherwise zero or negative dimensions are
        // stored as given.
        assert dimensions > 0;
        this.element = element;
        this.tag = tag;
        this.dimensions = dimensions;
    }

    public boolean isPrimitiveArray() {
        return element == null;
    }

    public boolean isObjectArray() {
        return element != null;
    }

    /** @return the type code of the primitive element, 0 for an array of objects */
    public byte getPrimitiveTag() {
        return tag;
    }

    public int getDimensions() {
        return dimensions;
    }

    /** @return the same array type with one dimension less; only for more than one dimension */
    public ArrayTypeRef getComponentType() {
        assert dimensions > 1;
        return new ArrayTypeRef(element, tag, dimensions - 1, getOrigin());
    }

    /** @return the element class of an array of objects */
    public ClassTypeRef getElementType() {
        assert element != null;
        return element;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArrayTypeRef)) {
            return false;
        }
        ArrayTypeRef a = (ArrayTypeRef) o;
        return a.tag == tag && a.dimensions == dimensions && Objects.equals(a.element, element);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for the missing element of a primitive array, so int[][] with
        // tag 10 hashes to (0 * 31 + 10) * 31 + 2 = 312.
        return (Objects.hashCode(element) * 31 + tag) * 31 + dimensions;
    }

    @Override
    public String toString() {
        // An object array prints as [[La/B;, and a primitive one prints the tag after '#', so
        // int[] with tag 10 prints as [#10.
        return "[".repeat(dimensions) + (element == null ? "#" + tag : "L" + element + ";");
    }
}
