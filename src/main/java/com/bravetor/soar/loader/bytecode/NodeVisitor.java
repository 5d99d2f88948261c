/*
 * Lets a subclass override only the node kinds it needs, since every accept call otherwise lands
 * on an empty method.
 */
package com.bravetor.soar.loader.bytecode;

/**
 * Visitor of the loaded nodes; every method does nothing by default.
 */
public abstract class NodeVisitor
{
	public void visitClassBody(ClassBody body)
	{
	}

	public void visitInterfaceBody(InterfaceBody body)
	{
	}

	public void visitFrame(Frame frame)
	{
	}

	public void visitSizedValue(SizedValue v)
	{
	}
}
