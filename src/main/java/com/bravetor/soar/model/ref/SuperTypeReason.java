/*
 * Records which subtype caused its super class to be loaded, and describes that link through a
 * name printer.
 */
package com.bravetor.soar.model.ref;

import com.bravetor.soar.text.DescriptorGenerator;

/**
 * The super class of a type.
 */
public class SuperTypeReason extends Reason {
	private final TypeRef subType;

	public SuperTypeReason(TypeRef subType) {
		this.subType = subType;
	}

	@Override
	public String describe(DescriptorGenerator printer) {
		// The subtype's name is formatted by the caller's printer.
		return "super type of " + printer.printType(subType);
	}
}
