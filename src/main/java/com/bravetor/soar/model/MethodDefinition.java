/*
 * Holds a Kernel method's reference, image address and class-file access flags, and tests two of
 * the flag bits.
 */
package com.bravetor.soar.model;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.model.ref.MethodRef;

/**
 * A method of a Kernel type: its address in the Kernel image and its access flags.
 */
public class MethodDefinition {
	public final MethodRef method;
	public final int address;
	public final int modifiers;
	/** the type holding this method, set by {@link TypeDefinition#attachMethods} */
	@Nullable
	public TypeDefinition owner;

	public MethodDefinition(MethodRef method, int address, int modifiers) {
		this.method = method;
		this.address = address;
		this.modifiers = modifiers;
	}

	/**
	 * Tests the class-file static bit 0x0008: modifiers 0x0009 give true, and 0x0001 gives false.
	 */
	public boolean isStatic() {
		return (modifiers & 0x0008) != 0;
	}

	/**
	 * Tests the class-file abstract bit 0x0400: modifiers 0x0401 give true.
	 */
	public boolean isAbstract() {
		return (modifiers & 0x0400) != 0;
	}
}
