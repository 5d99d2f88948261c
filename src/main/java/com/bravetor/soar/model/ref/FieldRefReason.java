/*
 * Explains a load by pointing at a field, described as "field" followed by the printed owner and
 * the field name joined by a dot.
 */
package com.bravetor.soar.model.ref;

import com.bravetor.soar.text.DescriptorGenerator;

/**
 * A type named in the declaration of a field.
 */
public class FieldRefReason extends Reason {
	private final FieldRef field;

	public FieldRefReason(FieldRef field) {
		this.field = field;
	}

	@Override
	public String describe(DescriptorGenerator printer) {
		return "field " + printer.printType(field.getOwner()) + "." + printer.printName(field.getName());
	}
}
