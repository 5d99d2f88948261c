/*
 * Stateless node for the element stores 0x4f to 0x56; no element kind is stored.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * An instruction that writes an array element.
 */
public class ArrayStoreNode extends Expression {
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
