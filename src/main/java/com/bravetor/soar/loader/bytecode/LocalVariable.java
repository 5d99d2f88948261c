/*
 * Holds one local variable table entry as final values: the code range where the variable is live,
 * its name and descriptor bytes, and its slot index.
 */
package com.bravetor.soar.loader.bytecode;

/**
 * An entry of a LocalVariableTable attribute.
 */
public class LocalVariable
{
	public final int startPc;
	public final int length;
	public final byte[] name;
	public final byte[] descriptor;
	public final int index;

	public LocalVariable(int startPc, int length, byte[] name, byte[] descriptor, int index)
	{
		this.startPc = startPc;
		this.length = length;
		this.name = name;
		this.descriptor = descriptor;
		this.index = index;
	}
}
