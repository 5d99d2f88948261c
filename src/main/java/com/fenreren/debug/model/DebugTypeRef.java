/*
 * Index into DebugInfo's type table, resolved by DebugInfo.lookup.
 */
package com.fenreren.debug.model;

/**
 * A reference to a type of a {@link DebugInfo}: its index in the types table.
 */
public class DebugTypeRef {
	public final int index;

	public DebugTypeRef(int index) {
		this.index = index;
	}
}
