/*
 * Represents creating an array of the held type reference; accept calls the visitor overload that
 * takes this class.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * An instruction that creates an array of the given type.
 */
public class NewArrayNode extends Expression {
	public final TypeRef type;

	public NewArrayNode(TypeRef type) {
		this.type = type;
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
