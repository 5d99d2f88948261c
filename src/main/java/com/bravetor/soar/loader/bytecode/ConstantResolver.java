/*
 * Wraps the interned name of a pool entry in a TypeRef tagged with the caller's reason.
 */
package com.bravetor.soar.loader.bytecode;

import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.model.ref.Reason;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * Turns constant pool entries into references.
 */
public final class ConstantResolver
{
	private ConstantResolver()
	{
	}

	/**
	 * Resolves a Class entry into a type reference.
	 *
	 * @param cf the class file
	 * @param index pool index of a Class entry
	 * @param pool the name pool
	 * @param reason why the type is referenced
	 * @return the type reference
	 */
	public static TypeRef resolve(ClassfileReader cf, int index, ByteInterner pool, Reason reason)
	{
		// entryName also accepts a String entry and uses its text as the name. Any other tag
		// throws IllegalArgumentException.
		return new TypeRef(cf.entryName(index, pool), reason);
	}
}
