/*
 * Collects name bytes in memory, turning strings into bytes through NameEncoding, and checks
 * whether a string can be stored one byte per character.
 */
package com.bravetor.soar.common;

import com.bravetor.soar.util.NameEncoding;

import java.io.ByteArrayOutputStream;

/**
 * Builds a name as bytes, one byte per character.
 */
public class NameBuilder
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public NameBuilder append(byte[] b)
	{
		out.write(b, 0, b.length);
		return this;
	}

	public NameBuilder append(String s)
	{
		return append(NameEncoding.encode(s));
	}

	public byte[] toByteArray()
	{
		return out.toByteArray();
	}

	/**
	 * @return true when the name is not empty and every character fits in an unsigned byte
	 */
	public static boolean isValidName(String s)
	{
		// An empty name is rejected; a char above 0xff such as U+0100 fails, while U+00E9 passes.
		if (s.isEmpty())
		{
			return false;
		}
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) > 0xff)
			{
				return false;
			}
		}
		return true;
	}

	public static String asString(byte[] b)
	{
		return NameEncoding.decode(b);
	}
}
