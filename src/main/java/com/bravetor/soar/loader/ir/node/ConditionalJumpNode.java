/*
 * Stateless node for opcodes 0x99 to 0xa6, 0xc6 and 0xc7; it keeps no jump target.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that branches on a condition.
 */
public class ConditionalJumpNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
