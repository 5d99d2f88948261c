/*
 * Represents an unconditional jump; it holds no target, and accept hands this node to the visitor.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that jumps unconditionally.
 */
public class GotoNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
