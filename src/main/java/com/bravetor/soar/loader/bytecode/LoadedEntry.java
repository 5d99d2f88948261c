/*
 * Keeps a class file's raw bytes together with the classpath entry they came from; ClassfileReader
 * parses those bytes.
 */
package com.bravetor.soar.loader.bytecode;

import com.bravetor.soar.model.ClasspathEntry;

/**
 * The bytes of a classpath entry, with where they come from.
 */
public class LoadedEntry
{
	public final ClasspathEntry entry;
	public final byte[] data;

	public LoadedEntry(ClasspathEntry entry, byte[] data)
	{
		this.entry = entry;
		this.data = data;
	}
}
