/*
 * Interns the class file attribute names the loader looks for, encoded one byte per character. It
 * keeps the pool so callers can intern further names into the same one.
 */
package com.bravetor.soar.util;

import com.bravetor.bytes.ByteInterner;

/**
 * The interned names of the class file attributes the loader reads, with the pool they come from.
 */
public class ClassfileConstants
{
	public final byte[] constantValueAttribute;
	public final byte[] codeAttribute;
	public final byte[] exceptionsAttribute;
	public final byte[] localVariableTableAttribute;
	public final byte[] lineNumberTableAttribute;
	public final byte[] sourceFileAttribute;

	private final ByteInterner pool;

	public ClassfileConstants(ByteInterner pool)
	{
		// The pool is assigned first because intern reads it for every name that follows.
		this.pool = pool;
		this.constantValueAttribute = intern("ConstantValue");
		this.codeAttribute = intern("Code");
		this.exceptionsAttribute = intern("Exceptions");
		this.localVariableTableAttribute = intern("LocalVariableTable");
		this.lineNumberTableAttribute = intern("LineNumberTable");
		this.sourceFileAttribute = intern("SourceFile");
	}

	private byte[] intern(String s)
	{
		return pool.intern(NameEncoding.encode(s));
	}

	public ByteInterner getPool()
	{
		return pool;
	}
}
