/*
 * Walks a descriptor with a cursor and reports each type through hooks: the four abstract ones for
 * class, class array, primitive and primitive array, plus the optional onStart, onParametersEnd,
 * onVoid and onEnd. The descriptor and cursor are instance state, so an instance handles one walk
 * at a time, and a hook that starts another walk on it resets the cursor.
 */
package com.bravetor.soar.util;

import com.bravetor.bytes.ByteInterner;

/**
 * Walks field and method descriptors and reports each type met. Class names are interned.
 *
 * @param <T> type of what subclasses build
 */
public abstract class DescriptorParser<T>
{
	private final ByteInterner pool;
	private byte[] descriptor = new byte[0];
	private int pos;

	public DescriptorParser(ByteInterner pool)
	{
		this.pool = pool;
	}

	/**
	 * Parses one field type: <code>onStart</code>, the type, <code>onEnd</code>.
	 */
	public void parseFieldDescriptor(byte[] descriptor)
	{
		start(descriptor);
		parseType();
		onEnd();
	}

	/**
	 * Parses <code>(params)return</code>: <code>onStart</code>, each parameter,
	 * <code>onParametersEnd</code>, the return type or <code>onVoid</code>, <code>onEnd</code>.
	 */
	public void parseMethodDescriptor(byte[] descriptor)
	{
		start(descriptor);
		// Example "(I[Ljava/lang/String;)V" calls onStart, onBaseType('I'), onArrayOfClassType(1,
		// java/lang/String), onParametersEnd, onVoid and onEnd.
		if (descriptor[pos++] != '(')
		{
			throw new IllegalArgumentException("Bad method descriptor " + NameEncoding.decode(descriptor));
		}
		while (descriptor[pos] != ')')
		{
			parseType();
		}
		pos++;
		onParametersEnd();
		// 'V' is accepted only here, as the return type; parseType rejects it anywhere else.
		if (descriptor[pos] == 'V')
		{
			pos++;
			onVoid();
		}
		else
		{
			parseType();
		}
		onEnd();
	}

	private void start(byte[] descriptor)
	{
		this.descriptor = descriptor;
		this.pos = 0;
		onStart();
	}

	private void parseType()
	{
		int dims = 0;
		while (descriptor[pos] == '[')
		{
			dims++;
			pos++;
		}
		// The element letter is read after all '[' prefixes, so dims counts them; a class name
		// ends at the next ';', which the cursor then skips.
		int c = descriptor[pos++];
		if (c == 'L')
		{
			int end = pos;
			while (descriptor[end] != ';')
			{
				end++;
			}
			byte[] name = pool.intern(descriptor, pos, end);
			pos = end + 1;
			if (dims == 0)
			{
				onClassType(name);
			}
			else
			{
				onArrayOfClassType(dims, name);
			}
		}
		else if ("BCDFIJSZ".indexOf(c) >= 0)
		{
			if (dims == 0)
			{
				onBaseType(c);
			}
			else
			{
				onArrayOfBaseType(dims, c);
			}
		}
		else
		{
			throw new IllegalArgumentException("Bad descriptor " + NameEncoding.decode(descriptor));
		}
	}

	protected void onStart()
	{
	}

	protected void onEnd()
	{
	}

	protected void onVoid()
	{
	}

	protected void onParametersEnd()
	{
	}

	protected abstract void onClassType(byte[] name);

	protected abstract void onArrayOfClassType(int dims, byte[] name);

	protected abstract void onBaseType(int baseChar);

	protected abstract void onArrayOfBaseType(int dims, int baseChar);
}
