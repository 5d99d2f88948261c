/*
 * Immutable record of a field's name, descriptor and offset; offset is a public final field, while
 * name and descriptor have getters.
 */
package com.fenreren.debug.model;

/**
 * A field of a Kernel type and its offset.
 */
public class DebugField {
	private final String name;
	private final String descriptor;
	public final int offset;

	public DebugField(String name, String descriptor, int offset) {
		this.name = name;
		this.descriptor = descriptor;
		this.offset = offset;
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}
}
