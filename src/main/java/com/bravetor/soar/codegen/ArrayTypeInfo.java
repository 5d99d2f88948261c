/*
 * Pairs an array type reference with a flag saying whether its element class is inlinable, so code
 * generation can carry both together for each array type of the image.
 */
package com.bravetor.soar.codegen;

import com.bravetor.soar.model.refs.ArrayTypeRef;

/**
 * An array type the image describes.
 */
public class ArrayTypeInfo {
    private final ArrayTypeRef typeRef;
    private final boolean inlinable;

    public ArrayTypeInfo(ArrayTypeRef typeRef, boolean inlinable) {
        this.typeRef = typeRef;
        this.inlinable = inlinable;
    }

    public ArrayTypeRef getTypeRef() {
        return typeRef;
    }

    /** @return true when the element class is inlinable */
    public boolean isInlinable() {
        return inlinable;
    }
}
