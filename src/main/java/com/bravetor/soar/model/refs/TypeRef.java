/*
 * Base of compiler type references. It stores the origin and leaves equality and hash to
 * ClassTypeRef and ArrayTypeRef.
 */
package com.bravetor.soar.model.refs;

/**
 * A compiler reference to a class type or an array type. The origin takes no part in equality.
 */
public abstract class TypeRef implements SourcedRef {
    private final Origin origin;

    protected TypeRef(Origin origin) {
        this.origin = origin;
    }

    @Override
    public Origin getOrigin() {
        return origin;
    }
}
