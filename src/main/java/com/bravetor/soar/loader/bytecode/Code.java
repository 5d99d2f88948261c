/*
 * Decodes constant pool entries using the offsets held in CodeData. Each lookup checks the entry's
 * tag and follows the u2 indices that link Class, String, member and NameAndType entries. The
 * chain ends at a Utf8 entry, which is interned, or at an Integer value. Every read goes through
 * data(), so a subclass that returns another CodeData redirects all lookups.
 */
package com.bravetor.soar.loader.bytecode;

import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.common.WellKnownNames;

/**
 * Read access to a class file's constant pool. All reads go through {@link #data()}, so a
 * writable copy reads its own bytes.
 */
public class Code extends CodeData
{
	/**
	 * @return the data holding the bytes; the code itself until it is made writable
	 */
	public CodeData data()
	{
		return this;
	}

	/**
	 * @return the class access flags
	 */
	public int accessFlags()
	{
		CodeData d = data();
		return d.readU2(d.poolEnd);
	}

	/**
	 * @return the number of pool slots, slot 0 included
	 */
	public int entryCount()
	{
		return data().count;
	}

	public boolean hasTag(int i, int tag)
	{
		CodeData d = data();
		// Rejects slot 0, any index at or past count, and the unused second slot of a Long or
		// Double, whose offset is 0.
		return i > 0 && i < d.count && d.offsets[i] != 0 && d.bytes[d.offsets[i]] == tag;
	}

	/**
	 * Offset of an entry's tag byte, checking the tag.
	 */
	int entryAt(int i, int tag)
	{
		if (!hasTag(i, tag))
		{
			throw new IllegalArgumentException("Constant pool entry " + i + " is not of tag " + tag);
		}
		return data().offsets[i];
	}

	/**
	 * @return the interned bytes of a Utf8 entry
	 */
	public byte[] utf8At(int i, ByteInterner p)
	{
		CodeData d = data();
		int off = entryAt(i, 1);
		return p.intern(d.bytes, off + 3, off + 3 + d.readU2(off + 1));
	}

	/**
	 * @return the name of a Class entry (or the text of a String entry), interned
	 */
	public byte[] entryName(int i, ByteInterner p)
	{
		// String and Class entries both hold a u2 Utf8 index right after the tag, so either one is
		// accepted.
		int off = hasTag(i, 8) ? entryAt(i, 8) : entryAt(i, 7);
		return utf8At(data().readU2(off + 1), p);
	}

	/**
	 * @return the owner class name of a Field/Method/InterfaceMethod reference
	 */
	public byte[] memberOwner(int i, ByteInterner p)
	{
		// Field, method and interface method references hold the class index at +1 and the
		// NameAndType index at +3.
		return entryName(data().readU2(memberAt(i) + 1), p);
	}

	public byte[] memberName(int i, ByteInterner p)
	{
		// A NameAndType entry holds the name index at +1 and the descriptor index at +3.
		return utf8At(data().readU2(nameAndTypeOf(i) + 1), p);
	}

	public byte[] memberDescriptor(int i, ByteInterner p)
	{
		return utf8At(data().readU2(nameAndTypeOf(i) + 3), p);
	}

	private int memberAt(int i)
	{
		if (hasTag(i, 9) || hasTag(i, 10) || hasTag(i, 11))
		{
			return data().offsets[i];
		}
		throw new IllegalArgumentException("Constant pool entry " + i + " is not a member reference");
	}

	private int nameAndTypeOf(int i)
	{
		return entryAt(data().readU2(memberAt(i) + 3), 12);
	}

	/**
	 * @return the value of an Integer entry
	 */
	public int intAt(int i)
	{
		return data().readU4(entryAt(i, 3) + 1);
	}

	/**
	 * @return the decoded text of a String entry
	 */
	public char[] stringAt(int i, WellKnownNames.CharPool p)
	{
		CodeData d = data();
		int off = entryAt(d.readU2(entryAt(i, 8) + 1), 1);
		int end = off + 3 + d.readU2(off + 1);
		StringBuilder b = new StringBuilder();
		for (int k = off + 3; k < end;)
		{
			int c = d.bytes[k++] & 0xff;
			// Decodes modified UTF-8 by its lead byte: 0xe0 and above take three bytes, 0xc0 to
			// 0xdf take two, and the rest take one. For example, E2 82 AC gives 0x20AC, and C0 80
			// gives char 0.
			if (c >= 0xe0)
			{
				c = ((c & 0x0f) << 12) | ((d.bytes[k++] & 0x3f) << 6) | (d.bytes[k++] & 0x3f);
			}
			else if (c >= 0xc0)
			{
				c = ((c & 0x1f) << 6) | (d.bytes[k++] & 0x3f);
			}
			b.append((char) c);
		}
		char[] cs = new char[b.length()];
		b.getChars(0, cs.length, cs, 0);
		return p.intern(cs);
	}
}
