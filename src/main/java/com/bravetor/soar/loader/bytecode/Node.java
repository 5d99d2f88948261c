package com.bravetor.soar.loader.bytecode;

/**
 * Node of a loaded class: a class body, a method frame or a field.
 */
public abstract class Node
{
	/**
	 * Dispatch to the visitor method of this node kind.
	 *
	 * @param v visitor
	 */
	public abstract void accept(NodeVisitor v);
}
