/*
 * Represents a return from the method; it holds no value, and accept hands this node to the
 * visitor.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that returns from the method.
 */
public class ReturnNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
