/*
 * Node for the ldc of a Class pool entry; the type is an array type when the entry names an array.
 */
package com.bravetor.soar.loader.ir.constant;

import com.bravetor.soar.loader.ir.NodeVisitor;
import com.bravetor.soar.loader.ir.node.Expression;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * An instruction that pushes a class constant.
 */
public class ClassConstant extends Expression {
	public final TypeRef type;

	public ClassConstant(TypeRef type) {
		this.type = type;
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
