/*
 * Immutable record of a method's name, descriptor, address and modifiers; the numbers are public
 * final fields and the strings are read through getters.
 */
package com.fenreren.debug.model;

/**
 * A method of a Kernel type: its address in the Kernel image and its access flags.
 */
public class DebugMethod {
	private final String name;
	private final String descriptor;
	public final int address;
	public final int modifiers;

	public DebugMethod(String name, String descriptor, int address, int modifiers) {
		this.name = name;
		this.descriptor = descriptor;
		this.address = address;
		this.modifiers = modifiers;
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}
}
