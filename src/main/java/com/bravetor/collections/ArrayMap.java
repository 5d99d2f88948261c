/*
 * Wraps a LinkedHashMap, whose order is not disturbed when a key is put again, so replacing a
 * value keeps the key in its first position; values and toArray follow that order.
 */
package com.bravetor.collections;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in insertion order; {@link #put} tells whether the key was new.
 */
public class ArrayMap<K, V> {
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();

	public ArrayMap() {
	}

	/** Sets the value of key, keeping the key's place; true iff the key was new. */
	public boolean put(K key, V value) {
		// Checked before the put, because the value put returns cannot tell a new key from one
		// mapped to null.
		boolean added = !map.containsKey(key);
		map.put(key, value);
		return added;
	}

	public V get(Object key) {
		return map.get(key);
	}

	public int size() {
		return map.size();
	}

	/** The values in insertion order. */
	public Collection<V> values() {
		// A live view of the map's values, so later puts show through it.
		return map.values();
	}

	public V[] toArray(V[] a) {
		return map.values().toArray(a);
	}
}
