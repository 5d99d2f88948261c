/*
 * Keeps the target type of a checkcast, which is an array type when the class entry names an
 * array.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * An instruction that checks a cast to the given type.
 */
public class CheckCastNode extends Expression {
	public final TypeRef type;

	public CheckCastNode(TypeRef type) {
		this.type = type;
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
