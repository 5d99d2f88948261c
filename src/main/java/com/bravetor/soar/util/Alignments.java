/*
 * Tests for a positive power of two: x & (x - 1) clears the lowest set bit, leaving zero only for
 * a single-bit value.
 */
package com.bravetor.soar.util;

/**
 * Alignment checks.
 */
public final class Alignments
{
	private Alignments()
	{
	}

	public static boolean isPowerOfTwo(int x)
	{
		return x > 0 && (x & (x - 1)) == 0;
	}
}
