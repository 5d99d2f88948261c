/*
 * Stores bytes at chosen offsets and grows as writes reach further, while limit tracks the highest
 * end ever ensured. Multi-byte values are laid out according to bigEndian. getInt and toByteArray
 * treat every byte at or past limit as 0.
 */
package com.bravetor.soar.loader.io;

import java.util.Arrays;

/**
 * A growable byte store in the target byte order. Offsets are absolute; reading past the written part gives 0.
 */
public final class SlotBuffer
{

	public final boolean bigEndian;
	private byte[] data = new byte[256];
	private int limit;

	public SlotBuffer(boolean bigEndian)
	{
		this.bigEndian = bigEndian;
	}

	/**
	 * Makes [0, end) addressable.
	 */
	public void ensure(int end)
	{
		// Capacity at least doubles: a 256-byte store asked to reach 300 grows to 512, which keeps
		// repeated growth cheap.
		if (end > data.length) data = Arrays.copyOf(data, Math.max(end, data.length * 2));
		if (end > limit) limit = end;
	}

	public void putByte(int off, int v)
	{
		ensure(off + 1);
		data[off] = (byte) v;
	}

	public void putShort(int off, int v)
	{
		putN(off, v, 2);
	}

	public void putInt(int off, int v)
	{
		putN(off, v, 4);
	}

	private void putN(int off, int v, int n)
	{
		ensure(off + n);
		for (int i = 0; i < n; i++)
		{
			// With bigEndian set, putInt(0, 0x01020304) writes 01 02 03 04, and otherwise 04 03 02
			// 01; putShort keeps only the low 16 bits.
			int shift = 8 * (bigEndian ? n - 1 - i : i);
			data[off + i] = (byte) (v >>> shift);
		}
	}

	public int getInt(int off)
	{
		int v = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = off + i < limit ? data[off + i] & 0xFF : 0;
			v |= b << 8 * (bigEndian ? 3 - i : i);
		}
		return v;
	}

	public void put(int off, byte[] bytes)
	{
		ensure(off + bytes.length);
		System.arraycopy(bytes, 0, data, off, bytes.length);
	}

	/**
	 * Copies [0, length), zero-filled past the written part.
	 */
	public byte[] toByteArray(int length)
	{
		byte[] r = new byte[length];
		// A length below limit truncates the copy; above limit, the tail stays zero.
		System.arraycopy(data, 0, r, 0, Math.min(length, limit));
		return r;
	}
}
