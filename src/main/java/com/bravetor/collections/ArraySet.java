/*
 * Keeps a list for order and indexed access and a hash set for membership, both holding the same
 * elements. A walk by index that re-reads size sees elements added during the walk, because add
 * only appends.
 */
package com.bravetor.collections;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A set in insertion order that can be indexed and may grow while it is walked by index.
 */
public class ArraySet<E> {
	private final ArrayList<E> list = new ArrayList<E>();
	private final HashSet<E> index = new HashSet<E>();

	public ArraySet() {
	}

	/** Appends e unless present; false when it was already there. */
	public boolean add(E e) {
		// The hash set decides; the list is appended only for a new element, so it never holds a
		// duplicate.
		return index.add(e) && list.add(e);
	}

	public boolean contains(Object o) {
		return index.contains(o);
	}

	public E get(int i) {
		return list.get(i);
	}

	public int size() {
		return list.size();
	}

	public <T> T[] toArray(T[] a) {
		return list.toArray(a);
	}
}
