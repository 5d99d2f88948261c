/*
 * Interns, at construction, the byte names the linker tests for, each through the one shared
 * ByteInterner, so equal names from elsewhere in the run come out as the same array and can be
 * compared by reference. It also hands out that pool and a separate pool of char arrays for
 * decoded constant texts. Creating it twice with different pools would break the reference
 * comparisons.
 */
package com.bravetor.soar.common;

import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.util.NameEncoding;
import ist.microjvm.RuntimeNames;

import java.util.HashMap;

/**
 * The interned names the linker compares with <code>==</code>: Java names for the Java roles,
 * {@link RuntimeNames} for the product's runtime classes.
 */
public class WellKnownNames
{
	public final byte[] assertionsDisabledName;
	public final byte[] classType;
	public final byte[] desiredAssertionStatus;
	public final byte[] assertionErrorType;
	public final byte[] initName;

	/** Owner of the constant getters. */
	public final byte[] constantsOwner;
	public final byte[] intGetter;
	public final byte[] booleanGetter;
	public final byte[] stringGetter;
	public final byte[] classGetter;
	public final byte[] byteGetter;
	public final byte[] charGetter;
	public final byte[] shortGetter;
	public final byte[] longGetter;
	public final byte[] floatGetter;
	public final byte[] doubleGetter;

	/** Runtime class whose kinds are reserved to the Kernel. */
	public final byte[] rootClassName;
	/** Runtime marker class, never reported as a Kernel type. */
	public final byte[] markerClassName;

	private final ByteInterner pool;
	private final CharPool chars = new CharPool();

	public WellKnownNames(ByteInterner pool)
	{
		// The pool must be set before the intern calls below use it.
		this.pool = pool;
		assertionsDisabledName = intern("$assertionsDisabled");
		classType = intern("java/lang/Class");
		desiredAssertionStatus = intern("desiredAssertionStatus");
		assertionErrorType = intern("java/lang/AssertionError");
		initName = intern("<init>");
		constantsOwner = intern(RuntimeNames.constantsOwner);
		intGetter = intern("getInt");
		booleanGetter = intern("getBoolean");
		stringGetter = intern("getString");
		classGetter = intern("getClass");
		byteGetter = intern("getByte");
		charGetter = intern("getChar");
		shortGetter = intern("getShort");
		longGetter = intern("getLong");
		floatGetter = intern("getFloat");
		doubleGetter = intern("getDouble");
		rootClassName = intern(RuntimeNames.kernelRootType);
		markerClassName = intern(RuntimeNames.markerType);
	}

	private byte[] intern(String s)
	{
		// Encoding and then pooling yields the pool's canonical array, the same instance that
		// other code using this pool gets for the same name.
		return pool.intern(NameEncoding.encode(s));
	}

	/**
	 * @return the run's one name pool
	 */
	public ByteInterner bytePool()
	{
		return pool;
	}

	/**
	 * @return the pool of decoded constant texts
	 */
	public CharPool charPool()
	{
		return chars;
	}

	/**
	 * Pool of char arrays: equal contents give the same array.
	 */
	public static class CharPool
	{
		private final HashMap<String, char[]> map = new HashMap<>();

		public synchronized char[] intern(char[] cs)
		{
			// The first array seen for given contents is stored as passed, not copied, and is
			// returned for every later equal array; the lock lets concurrent callers share one
			// instance.
			return map.computeIfAbsent(new String(cs), k -> cs);
		}
	}
}
