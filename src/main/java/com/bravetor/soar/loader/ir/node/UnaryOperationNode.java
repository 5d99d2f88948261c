/*
 * Represents a negation or conversion, which this class does not tell apart; accept hands this
 * node to the visitor.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that negates or converts a value.
 */
public class UnaryOperationNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
