/*
 * Represents creating an instance of the held class reference; accept calls the visitor overload
 * that takes this class.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * An instruction that creates an instance of the given class.
 */
public class NewInstanceNode extends Expression {
	public final TypeRef type;

	public NewInstanceNode(TypeRef type) {
		this.type = type;
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
