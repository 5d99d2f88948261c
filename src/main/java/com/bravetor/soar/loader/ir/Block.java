/*
 * Pairs a head expression with an optional tail; accept only calls the visitor, which must walk
 * head and tail itself. LoadedClass builds blocks with a null tail.
 */
package com.bravetor.soar.loader.ir;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.loader.ir.node.Expression;

/**
 * A block of code: its body and an optional closing node.
 */
public class Block {
	public final Expression head;
	@Nullable
	public final Expression tail;

	public Block(Expression head, @Nullable Expression tail) {
		this.head = head;
		this.tail = tail;
	}

	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
