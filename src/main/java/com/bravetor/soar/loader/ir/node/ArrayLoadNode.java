/*
 * Stateless node for the element loads 0x2e to 0x35; the element kind is not kept.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that reads an array element.
 */
public class ArrayLoadNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
