/*
 * Holds the exception type of one handler; LoadedClass creates these only for handlers whose type
 * is not null.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * An instruction that catches exceptions of the given type.
 */
public class CatchNode extends Expression {
	public final TypeRef type;

	public CatchNode(TypeRef type) {
		this.type = type;
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
