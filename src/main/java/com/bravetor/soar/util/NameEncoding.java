/*
 * Converts names between bytes and strings with ISO-8859-1, one byte per character, so every byte
 * value survives a decode followed by an encode.
 */
package com.bravetor.soar.util;

import java.nio.charset.StandardCharsets;

/**
 * Names as bytes: one byte per character (ISO-8859-1), so decode is the exact inverse of encode.
 */
public final class NameEncoding
{
	private NameEncoding()
	{
	}

	public static String decode(byte[] b)
	{
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	public static byte[] encode(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
