/*
 * Marks an int push from iconst, bipush, sipush or an Integer pool entry; the value is not stored.
 */
package com.bravetor.soar.loader.ir.constant;

import com.bravetor.soar.loader.ir.NodeVisitor;
import com.bravetor.soar.loader.ir.node.Expression;

/**
 * An instruction that pushes an int constant.
 */
public class IntConstant extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
