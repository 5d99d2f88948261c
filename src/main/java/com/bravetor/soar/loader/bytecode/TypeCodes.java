/*
 * Maps a descriptor to its first byte and folds arrays into 'L', so "[I" gives 'L' and "J" gives
 * 'J'.
 */
package com.bravetor.soar.loader.bytecode;

/**
 * Type codes of field values: the descriptor's first character, arrays counted as references.
 */
public final class TypeCodes
{
	private TypeCodes()
	{
	}

	public static byte fromDescriptor(byte[] d)
	{
		return d[0] == '[' ? (byte) 'L' : d[0];
	}
}
