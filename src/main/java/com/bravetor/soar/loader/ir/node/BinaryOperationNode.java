/*
 * Stateless node for opcodes 0x60 to 0x73 and 0x78 to 0x83; the operator itself is not recorded.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that applies an arithmetic or bitwise operator to two values.
 */
public class BinaryOperationNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
