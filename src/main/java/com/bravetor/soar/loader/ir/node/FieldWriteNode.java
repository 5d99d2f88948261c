/*
 * Represents an instance field write to the held field reference; accept passes this node to the
 * visitor overload for its own class.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;
import com.bravetor.soar.model.ref.FieldRef;

/**
 * An instruction that writes an instance field.
 */
public class FieldWriteNode extends Expression {
	public final FieldRef field;

	public FieldWriteNode(FieldRef field) {
		this.field = field;
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
