/*
 * Identifies an array type's struct in the image. Its id comes from the registry's shared
 * numbering, keyed by the array type reference.
 */
package com.bravetor.soar.codegen.structs.entries;

import com.bravetor.soar.codegen.methods.MethodRegistry;
import com.bravetor.soar.model.refs.ArrayTypeRef;

/**
 * Entry of an array type struct; its id comes from the registry.
 */
public class ArrayTypeHelperEntry extends HelperEntry {

    public final ArrayTypeRef type;

    public ArrayTypeHelperEntry(MethodRegistry registry, ArrayTypeRef type) {
        // The array type reference is the key, so equal references always get the same id.
        super(registry.idOf(type));
        this.type = type;
    }
}
