/*
 * Appends constant pool entries in class-file layout to one CodeData and patches its bytes in
 * place. Each entry is a tag byte followed by its value, and Long and Double entries take two
 * index slots. Every add method ends in append, which grows the byte array, raises the slot count,
 * records the entry's byte offset and returns its pool index. data() returns that same CodeData,
 * so Code readers see both patches and new entries.
 */
package com.bravetor.soar.loader.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A private copy of a class's code that can be patched and receive new pool entries. Entries are
 * appended after the end of the copy, so existing offsets stay valid.
 */
public class WritableCode extends Code
{
	private final CodeData copy;

	public WritableCode(CodeData src)
	{
		this.copy = new CodeData(src);
	}

	@Override
	public CodeData data()
	{
		return copy;
	}

	public int addInteger(int v)
	{
		return add(3, v, 1, 4);
	}

	public int addFloat(float v)
	{
		return add(4, Float.floatToIntBits(v), 1, 4);
	}

	public int addLong(long v)
	{
		return add(5, v, 2, 8);
	}

	public int addDouble(double v)
	{
		return add(6, Double.doubleToLongBits(v), 2, 8);
	}

	/**
	 * Adds a String entry and the Utf8 entry holding its text.
	 */
	public int addString(String s)
	{
		// addUtf8 runs first, as the argument: with count 10 the Utf8 takes index 10, and the
		// String takes index 11 with the two-byte value 10.
		return add(8, addUtf8(s), 1, 2);
	}

	/**
	 * Adds a Class entry.
	 *
	 * @param javaName name with '.' separators
	 */
	public int addClass(String javaName)
	{
		return add(7, addUtf8(javaName.replace('.', '/')), 1, 2);
	}

	public void writeByte(int pos, byte b)
	{
		copy.bytes[pos] = b;
	}

	public void writeShort(int pos, int v)
	{
		copy.bytes[pos] = (byte) (v >> 8);
		copy.bytes[pos + 1] = (byte) v;
	}

	private int addUtf8(String s)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try
		{
			// writeUTF puts a two-byte length before the modified UTF-8 bytes, which is the Utf8
			// entry layout; text longer than 65535 encoded bytes makes it throw, and that is
			// rethrown as IllegalStateException.
			new DataOutputStream(b).writeUTF(s);
		} catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		byte[] text = b.toByteArray();
		return append(1, text, 1);
	}

	/**
	 * Appends an entry whose value is the low <code>size</code> bytes of <code>v</code>.
	 */
	private int add(int tag, long v, int slots, int size)
	{
		byte[] value = new byte[size];
		// Fills from the last byte back, so the value is big-endian: 0x01020304 with size 4 gives
		// 01 02 03 04.
		for (int k = size; --k >= 0; v >>= 8)
		{
			value[k] = (byte) v;
		}
		return append(tag, value, slots);
	}

	private int append(int tag, byte[] value, int slots)
	{
		CodeData d = copy;
		int off = d.bytes.length;
		// Entries go after the last existing byte, so earlier offsets never move.
		d.bytes = Arrays.copyOf(d.bytes, off + 1 + value.length);
		d.bytes[off] = (byte) tag;
		System.arraycopy(value, 0, d.bytes, off + 1, value.length);
		int index = d.count;
		d.count += slots;
		if (d.count > 0xffff)
		{
			throw new IllegalStateException("Constant pool overflow");
		}
		d.offsets = Arrays.copyOf(d.offsets, d.count);
		d.offsets[index] = off;
		return index;
	}
}
