/*
 * Represents a table or lookup switch branch, holding no cases here; accept hands this node to the
 * visitor.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that branches on a table or lookup switch.
 */
public class SwitchNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
