/*
 * Extends a Kernel field definition with a flag for context local storage. The field reference and
 * offset go unchanged to the FieldDefinition constructor.
 */
package com.bravetor.soar.model;

import com.bravetor.soar.model.ref.FieldRef;

/**
 * A static field of a Kernel type.
 */
public class StaticFieldDefinition extends FieldDefinition {
	/** true for a context local storage field */
	public final boolean contextLocal;

	public StaticFieldDefinition(FieldRef field, int offset, boolean contextLocal) {
		super(field, offset);
		this.contextLocal = contextLocal;
	}
}
