/*
 * Represents writing the held static field reference; accept calls the visitor overload for this
 * class, kept apart from instance field nodes.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;
import com.bravetor.soar.model.ref.FieldRef;

/**
 * An instruction that writes a static field.
 */
public class StaticFieldWriteNode extends Expression {
	public final FieldRef field;

	public StaticFieldWriteNode(FieldRef field) {
		this.field = field;
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
