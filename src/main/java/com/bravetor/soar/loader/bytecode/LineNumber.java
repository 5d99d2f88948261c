/*
 * Pairs a bytecode offset with the source line that starts there, stored as final values.
 */
package com.bravetor.soar.loader.bytecode;

/**
 * An entry of a LineNumberTable attribute.
 */
public class LineNumber
{
	public final int startPc;
	public final int line;

	public LineNumber(int startPc, int line)
	{
		this.startPc = startPc;
		this.line = line;
	}
}
