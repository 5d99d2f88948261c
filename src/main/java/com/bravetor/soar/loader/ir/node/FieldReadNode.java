/*
 * Keeps the field reference of a getfield (0xb4), whose owner, name and descriptor come from the
 * member entry.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;
import com.bravetor.soar.model.ref.FieldRef;

/**
 * An instruction that reads an instance field.
 */
public class FieldReadNode extends Expression {
	public final FieldRef field;

	public FieldReadNode(FieldRef field) {
		this.field = field;
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
