/*
 * Represents a monitor enter or exit, which this class does not tell apart; accept hands this node
 * to the visitor.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that enters or exits a monitor.
 */
public class MonitorNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
