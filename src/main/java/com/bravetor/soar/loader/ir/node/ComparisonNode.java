/*
 * Stateless node for opcodes 0x94 to 0x98; it records neither the operand kind nor the result.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that compares two long, float or double values.
 */
public class ComparisonNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
