/*
 * Pairs a Kernel field reference with its offset in the Kernel image; both fields are public and
 * final.
 */
package com.bravetor.soar.model;

import com.bravetor.soar.model.ref.FieldRef;

/**
 * A field of a Kernel type and its offset in the Kernel image.
 */
public class FieldDefinition {
	public final FieldRef field;
	public final int offset;

	public FieldDefinition(FieldRef field, int offset) {
		this.field = field;
		this.offset = offset;
	}
}
