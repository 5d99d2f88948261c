/*
 * Turns internal names into class or array type references. Leading '[' characters count the
 * dimensions, and the element is either an interned class name or a primitive given by its
 * newarray type code from arrayTag.
 */
package com.bravetor.soar.support;

import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.model.refs.ArrayTypeRef;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.Origin;
import com.bravetor.soar.model.refs.TypeRef;

import java.nio.charset.StandardCharsets;

/**
 * Makes compiler type references from internal names, interning them in the pool that
 * {@link Names} is built on, so they compare with <code>==</code> to its names.
 */
public class TypeRefFactory {
    private final ByteInterner interner;

    public TypeRefFactory(ByteInterner interner) {
        this.interner = interner;
    }

    /**
     * @param internalName a class name (<code>p/C</code>) or an array descriptor (<code>[I</code>, <code>[[Lp/C;</code>)
     * @return an {@link ArrayTypeRef} for a name starting with '[', else a {@link ClassTypeRef}
     */
    public TypeRef createTypeRef(String internalName, Origin origin) {
        byte[] b = internalName.getBytes(StandardCharsets.UTF_8);
        int dims = 0;
        // Example "[[Lp/C;": dims ends at 2, b[2] is 'L', and the bytes from 3 up to the final ';'
        // give the class p/C.
        while (dims < b.length && b[dims] == '[') {
            dims++;
        }
        if (dims == 0) {
            return new ClassTypeRef(interner.intern(b), origin);
        }
        if (b[dims] == 'L') {
            return new ArrayTypeRef(new ClassTypeRef(interner.intern(b, dims + 1, b.length - 1), origin), dims, origin);
        }
        return new ArrayTypeRef(arrayTag(b[dims]), dims, origin);
    }

    /** @return the <code>newarray</code> type code of a primitive descriptor letter */
    public static byte arrayTag(int letter) {
        // The code is the letter's index in the string plus 4: 'Z' gives 4, 'I' gives 10 and 'J'
        // gives 11; 'V' and any other letter throw.
        int tag = "ZCFDBSIJ".indexOf(letter);
        if (tag < 0) {
            throw new IllegalArgumentException("not a primitive type: " + (char) letter);
        }
        return (byte) (tag + 4);
    }
}
