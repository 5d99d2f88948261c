/*
 * Represents a local variable write, with no index held here; accept hands this node to the
 * visitor.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that writes a local variable.
 */
public class LocalStoreNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
