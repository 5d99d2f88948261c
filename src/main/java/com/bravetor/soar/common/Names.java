/*
 * A static helper that decodes an internal class name and swaps its slashes for dots to give the
 * Java form.
 */
package com.bravetor.soar.common;

import com.bravetor.soar.util.NameEncoding;

/**
 * Conversions of loader names.
 */
public final class Names
{
	private Names()
	{
	}

	/**
	 * @return the Java name of an internal class name: <code>a/b/C</code> gives <code>a.b.C</code>
	 */
	public static String toJavaName(byte[] internal)
	{
		return NameEncoding.decode(internal).replace('/', '.');
	}
}
