/*
 * Holds the raw class file bytes together with the pool index built over them, and reads
 * big-endian unsigned values at byte offsets. The copy constructor clones both arrays, so a copy
 * can change without touching its source.
 */
package com.bravetor.soar.loader.bytecode;

/**
 * The bytes of a class file and the offsets of its constant pool entries.
 */
public class CodeData
{
	/**
	 * The whole class file; a writable copy may hold added pool entries after its end.
	 */
	public byte[] bytes;

	/**
	 * Offset of the tag byte of each pool entry; 0 for slot 0 and the second slot of long/double.
	 */
	int[] offsets;

	/**
	 * Number of pool slots (constant_pool_count).
	 */
	int count;

	/**
	 * Offset of the first byte after the pool: the class access flags.
	 */
	int poolEnd;

	CodeData()
	{
	}

	/**
	 * Copy constructor.
	 *
	 * @param src data to copy
	 */
	CodeData(CodeData src)
	{
		this.bytes = src.bytes.clone();
		this.offsets = src.offsets.clone();
		this.count = src.count;
		this.poolEnd = src.poolEnd;
	}

	public int readU1(int off)
	{
		return bytes[off] & 0xff;
	}

	public int readU2(int off)
	{
		return ((bytes[off] & 0xff) << 8) | (bytes[off + 1] & 0xff);
	}

	public int readU4(int off)
	{
		// Values of 0x80000000 and above come back negative, because Java has no unsigned int.
		return (readU2(off) << 16) | readU2(off + 2);
	}
}
