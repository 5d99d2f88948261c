/*
 * Represents a local variable read, with no index held here; accept hands this node to the
 * visitor.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that reads a local variable.
 */
public class LocalLoadNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
