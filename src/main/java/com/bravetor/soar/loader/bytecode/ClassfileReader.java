/*
 * Validates and indexes a class file in one pass at construction. It walks the constant pool and
 * records each entry's offset, then skips the header and records where each field, method and
 * class attribute starts, without decoding them. Since data() returns the reader itself, the
 * inherited pool lookups read these same bytes.
 */
package com.bravetor.soar.loader.bytecode;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.bytes.ByteInterner;

/**
 * Parses a class file: the constant pool, the class header and the offsets of the fields, methods
 * and class attributes. Member contents are read on demand through the offsets.
 */
public class ClassfileReader extends Code
{
	private final int[] fieldOffsets;
	private final int[] methodOffsets;
	private final int[] attributeOffsets;

	/**
	 * Parses the structure of a class file.
	 *
	 * @param entry the loaded class file
	 * @throws IllegalArgumentException if the bytes are not a class file
	 */
	public ClassfileReader(LoadedEntry entry)
	{
		this.bytes = entry.data;
		if (readU4(0) != 0xCAFEBABE)
		{
			throw new IllegalArgumentException("Bad magic number");
		}
		this.count = readU2(8);
		this.offsets = new int[count];
		// The pool starts after the magic number, the minor and major versions and the pool count.
		// Slot 0 is unused, so the loop starts at 1.
		int p = 10;
		for (int i = 1; i < count; i++)
		{
			offsets[i] = p;
			switch (bytes[p])
			{
				case 1:
					// A Utf8 entry is a tag, a u2 length and then the bytes, so a length of 5
					// advances p by 8.
					p += 3 + readU2(p + 1);
					break;
				case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
					p += 5;
					break;
				case 5: case 6:
					p += 9;
					// Long and Double entries take two slots. The skipped slot keeps offset 0,
					// which hasTag treats as no entry.
					i++;
					break;
				case 7: case 8: case 16: case 19: case 20:
					p += 3;
					break;
				case 15:
					p += 4;
					break;
				default:
					throw new IllegalArgumentException("Bad constant pool tag " + bytes[p]);
			}
		}
		// This must be set before the next line, because getInterfaceCount reads at an offset from
		// poolEnd.
		this.poolEnd = p;
		// Skips the access flags, this, super and the interface count (8 bytes), plus one u2 per
		// interface.
		p += 8 + 2 * getInterfaceCount();
		int[][] out = new int[1][];
		p = readMembers(p, out);
		this.fieldOffsets = out[0];
		p = readMembers(p, out);
		this.methodOffsets = out[0];
		p = readAttributes(p, out);
		this.attributeOffsets = out[0];
		// Bytes left over after the class attributes are rejected.
		if (p != bytes.length)
		{
			throw new IllegalArgumentException("Bad class file length");
		}
	}

	/**
	 * Reads a field_info or method_info table at p: stores the member offsets in out[0].
	 *
	 * @return offset after the table
	 */
	private int readMembers(int p, int[][] out)
	{
		int[] members = new int[readU2(p)];
		p += 2;
		for (int k = 0; k < members.length; k++)
		{
			members[k] = p;
			// Each member begins with its access flags, name index and descriptor index (6 bytes)
			// before its attributes. This call overwrites out[0], so the member array is stored
			// only after the loop ends.
			p = readAttributes(p + 6, out);
		}
		out[0] = members;
		return p;
	}

	private int readAttributes(int p, int[][] out)
	{
		int[] attributes = new int[readU2(p)];
		p += 2;
		for (int k = 0; k < attributes.length; k++)
		{
			attributes[k] = p;
			// Each attribute is a u2 name index and a u4 length, followed by its body.
			p += 6 + readU4(p + 2);
		}
		out[0] = attributes;
		return p;
	}

	public byte[] readThisName(ByteInterner pool)
	{
		return entryName(readU2(poolEnd + 2), pool);
	}

	@Nullable
	public byte[] readSuperName(ByteInterner pool)
	{
		int i = readU2(poolEnd + 4);
		// Index 0 is how the class file format marks a class with no superclass.
		return i == 0 ? null : entryName(i, pool);
	}

	public int getInterfaceCount()
	{
		return readU2(poolEnd + 6);
	}

	public void readInterfaceNames(byte[][] out, ByteInterner pool)
	{
		for (int k = 0; k < out.length; k++)
		{
			out[k] = entryName(readU2(poolEnd + 8 + 2 * k), pool);
		}
	}

	public boolean isInterface()
	{
		return (accessFlags() & 0x0200) != 0;
	}

	public int[] getFieldOffsets()
	{
		return fieldOffsets;
	}

	public int[] getMethodOffsets()
	{
		return methodOffsets;
	}

	public int[] getAttributeOffsets()
	{
		return attributeOffsets;
	}

	/**
	 * Reads the Utf8 entry whose index is the u2 at <code>off + delta</code>.
	 */
	public byte[] readName(int off, int delta, ByteInterner pool)
	{
		return utf8At(readU2(off + delta), pool);
	}
}
