/*
 * Answers assignability between type references using a map from linked type name to LinkedType,
 * built once from the link result. For class types, it climbs superclass and interface names
 * recursively. For array types, it compares dimensions and element types. A name missing from the
 * map has no supertypes other than itself.
 */
package com.bravetor.soar;

import com.bravetor.soar.model.LinkResult;
import com.bravetor.soar.model.LinkedType;
import com.bravetor.soar.model.refs.ArrayTypeRef;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.TypeRef;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Subtyping over the linked types: superclasses, interfaces and arrays.
 */
public class TypeHierarchy {
    private static final String ROOT = "java/lang/Object";

    private final Map<String, LinkedType> types = new HashMap<>();

    public TypeHierarchy(LinkResult result) {
        // A later type with the same name string replaces an earlier one.
        for (LinkedType t : result.getTypes()) types.put(t.name.toString(), t);
    }

    /** @return true when a value of type <code>sub</code> can be assigned to <code>sup</code> */
    public boolean isAssignable(TypeRef sub, TypeRef sup) {
        // Equal refs, or a class target equal to the root class, match at once, so an array source
        // is also assignable to the root class.
        if (sub.equals(sup) || (sup instanceof ClassTypeRef && name(sup).equals(ROOT))) return true;
        if (sub instanceof ClassTypeRef && sup instanceof ClassTypeRef) return isSubtype(name(sub), name(sup), 0);
        if (sub instanceof ArrayTypeRef && sup instanceof ArrayTypeRef) {
            ArrayTypeRef a = (ArrayTypeRef) sub, b = (ArrayTypeRef) sup;
            // A target with primitive elements accepts only an equal ref, which was handled above.
            if (!b.isObjectArray()) return false;
            // A deeper source fits a shallower target only when the target's element is the root
            // class: int[][] fits Object[], since each int[] is an object.
            if (a.getDimensions() > b.getDimensions()) return name(b.getElementType()).equals(ROOT);
            // Equal depth needs object elements on both sides and recurses on the element types:
            // String[] fits Object[] through the root-class rule.
            return a.getDimensions() == b.getDimensions() && a.isObjectArray() && isAssignable(a.getElementType(), b.getElementType());
        }
        // Any other mix of class, array or other ref kinds is not assignable.
        return false;
    }

    /** @return true when the linked type <code>sub</code> extends or implements <code>sup</code> */
    public boolean isSubtype(String sub, String sup, int depth) {
        if (sub.equals(sup)) return true;
        LinkedType t = types.get(sub);
        // An unlinked name ends the climb with false, as does a chain more than 255 levels deep,
        // which bounds the recursion on a cyclic hierarchy.
        if (t == null || depth > 255) return false;
        if (t.superName != null && isSubtype(t.superName.toString(), sup, depth + 1)) return true;
        for (com.bravetor.soar.model.ref.TypeRef superInterface : t.interfaces) {
            if (isSubtype(superInterface.toString(), sup, depth + 1)) return true;
        }
        return false;
    }

    private static String name(TypeRef t) {
        // Decodes the class name bytes as UTF-8; callers must pass a ClassTypeRef, or the cast
        // fails.
        return new String(((ClassTypeRef) t).getName(), StandardCharsets.UTF_8);
    }
}
