/*
 * Marks a long push from lconst or from a Long pool entry, without storing the value.
 */
package com.bravetor.soar.loader.ir.constant;

import com.bravetor.soar.loader.ir.NodeVisitor;
import com.bravetor.soar.loader.ir.node.Expression;

/**
 * An instruction that pushes a long constant.
 */
public class LongConstant extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
