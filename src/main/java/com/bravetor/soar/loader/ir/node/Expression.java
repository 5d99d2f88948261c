/*
 * Base of every instruction node; each subclass overrides accept to pick its own visit overload.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;

/**
 * A node of the code of a method: one instruction, or a list of them.
 */
public abstract class Expression {

	public abstract void accept(NodeVisitor v);
}
