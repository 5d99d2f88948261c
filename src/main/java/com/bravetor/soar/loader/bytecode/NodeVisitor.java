package com.bravetor.soar.loader.bytecode;

/**
 * Visitor of the loaded nodes; every method does nothing by default.
 */
public abstract class NodeVisitor
{
	public void visitClassBody(ClassBody u)
	{
	}

	public void visitInterfaceBody(InterfaceBody d)
	{
	}

	public void visitFrame(Frame q)
	{
	}

	public void visitSizedValue(SizedValue v)
	{
	}
}
