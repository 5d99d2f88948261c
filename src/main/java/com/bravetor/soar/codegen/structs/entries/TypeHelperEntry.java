/*
 * Identifies a class or interface struct in the image. Its id is keyed by the type's reference, so
 * it shares numbering with array entries.
 */
package com.bravetor.soar.codegen.structs.entries;

import com.bravetor.soar.codegen.methods.MethodRegistry;
import com.bravetor.soar.model.ResolvedType;

/**
 * Entry of a class or interface struct; its id comes from the registry.
 */
public class TypeHelperEntry extends HelperEntry {

    public final ResolvedType type;

    public TypeHelperEntry(MethodRegistry registry, ResolvedType type) {
        // The key is the type reference, not the resolved type, so two resolved types with equal
        // references share an id.
        super(registry.idOf(type.getTypeRef()));
        this.type = type;
    }
}
