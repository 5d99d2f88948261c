/*
 * Turns an array descriptor into a SpecialTypeRef and, when the innermost element is a class type,
 * also makes a plain TypeRef for that class; primitive arrays get no element.
 */
package com.bravetor.soar.loader.bytecode;

import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.model.ref.Reason;
import com.bravetor.soar.model.ref.SpecialTypeRef;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * Builds type references from descriptors.
 */
public final class TypeRefs {
	private TypeRefs() {
	}

	/**
	 * @param descriptor array descriptor (<code>[I</code>, <code>[[La/B;</code>), kept as given
	 * @param interner   pool of the run, which interns the element class name
	 * @param reason     why the type is needed
	 * @return the array type, knowing its element class when it has one
	 */
	public static SpecialTypeRef createSpecial(byte[] descriptor, ByteInterner interner, Reason reason) {
		int i = 0;
		// Skips every leading '[', so for "[[La/B;" i stops at 2, on the 'L'.
		while (i < descriptor.length && descriptor[i] == '[') {
			i++;
		}
		TypeRef element = null;
		// Only an 'L' element closed by ';' has a class, so "[I" and an empty descriptor leave
		// element null.
		if (i < descriptor.length && descriptor[i] == 'L' && descriptor[descriptor.length - 1] == ';') {
			element = new TypeRef(interner.intern(descriptor, i + 1, descriptor.length - 1), reason);
		}
		return new SpecialTypeRef(descriptor, element, reason);
	}
}
