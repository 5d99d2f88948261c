/*
 * Represents throwing an exception; it holds no operand, and accept hands this node to the
 * visitor.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that throws an exception.
 */
public class ThrowNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
