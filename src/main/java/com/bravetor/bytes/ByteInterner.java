/*
 * Pools byte strings by content, keying a map on their ISO-8859-1 decoding; that charset maps each
 * byte to exactly one char, so equal keys mean equal bytes. Callers get back the pooled array, so
 * names from one pool can be compared by reference. Only lookup touches the pool, and it holds the
 * instance lock.
 */
package com.bravetor.bytes;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The run's one pool of names: equal contents give the same array, so interned names compare with
 * {@code ==}.
 */
public class ByteInterner {
	private final Map<String, byte[]> pool = new HashMap<String, byte[]>();

	public ByteInterner() {
	}

	public byte[] intern(byte[] b) {
		return lookup(b, 0, b.length, true);
	}

	/** Interns {@code b[start..end)}. */
	public byte[] intern(byte[] b, int start, int end) {
		return lookup(b, start, end, true);
	}

	/**
	 * The pooled array equal to {@code b[start..end)}; when there is none, adds a copy if
	 * {@code add}, else returns null. A whole array is pooled as it is, not copied.
	 */
	public synchronized byte[] lookup(byte[] b, int start, int end, boolean add) {
		String key = new String(b, start, end - start, StandardCharsets.ISO_8859_1);
		byte[] pooled = pool.get(key);
		if (pooled == null && add) {
			// A whole array goes into the pool unchanged, so the caller must not modify it
			// afterwards; a slice is copied, so later writes to b leave the pooled copy intact.
			pooled = start == 0 && end == b.length ? b : java.util.Arrays.copyOfRange(b, start, end);
			pool.put(key, pooled);
		}
		return pooled;
	}
}
