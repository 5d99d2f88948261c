/*
 * Holds a method's blocks and typed locals; accept hands the whole body to the visitor. As
 * LoadedClass builds it, there is exactly one block and lastLocalIndex equals locals.length - 1.
 */
package com.bravetor.soar.loader.ir;

/**
 * The code of a method: its blocks and its local variables (slots 0 to {@link #lastLocalIndex}
 * inclusive; -1 for none).
 */
public class CodeBody {
	public final Block[] blocks;
	public final LocalVariable[] locals;
	public final int lastLocalIndex;

	public CodeBody(Block[] blocks, LocalVariable[] locals, int lastLocalIndex) {
		this.blocks = blocks;
		this.locals = locals;
		this.lastLocalIndex = lastLocalIndex;
	}

	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
