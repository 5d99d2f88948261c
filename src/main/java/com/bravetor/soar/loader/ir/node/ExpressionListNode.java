/*
 * Holds a block's nodes in instruction order, with catch nodes last; the array is kept as given,
 * and lastIndex is -1 when it is empty.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * A sequence of nodes; only the slots up to {@link #lastIndex} (inclusive) are used.
 */
public class ExpressionListNode extends Expression {
	public final Expression[] expressions;
	public final int lastIndex;

	public ExpressionListNode(Expression[] expressions, int lastIndex) {
		this.expressions = expressions;
		this.lastIndex = lastIndex;
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
