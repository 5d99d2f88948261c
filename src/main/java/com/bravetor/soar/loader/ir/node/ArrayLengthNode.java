/*
 * Stateless node that LoadedClass builds for each 0xbe opcode.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that reads the length of an array.
 */
public class ArrayLengthNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
