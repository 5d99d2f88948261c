/*
 * Wraps one expression whose result is discarded; accept reaches only this wrapper, so a visitor
 * must visit the inner expression itself.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * A node whose value is dropped.
 */
public class ExpressionStatementNode extends Expression {
	public final Expression expression;

	public ExpressionStatementNode(Expression expression) {
		this.expression = expression;
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
