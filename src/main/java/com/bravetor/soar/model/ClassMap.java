/*
 * Holder for a Kernel's type definitions, special type references, a hash and flags; the getters
 * return the stored arrays themselves, so every caller shares them.
 */
package com.bravetor.soar.model;

import com.bravetor.soar.model.ref.SpecialTypeRef;

/**
 * The exported types of a Kernel, read from its metadata.
 */
public class ClassMap {
	private final TypeDefinition[] types;
	private final SpecialTypeRef[] specialTypes;
	private final long hash;
	private final int flags;

	public ClassMap(TypeDefinition[] types, SpecialTypeRef[] specialTypes, long hash, int flags) {
		this.types = types;
		this.specialTypes = specialTypes;
		this.hash = hash;
		this.flags = flags;
	}

	public TypeDefinition[] types() {
		return types;
	}

	public SpecialTypeRef[] getSpecialTypes() {
		return specialTypes;
	}

	public long getHash() {
		return hash;
	}

	public int getFlags() {
		return flags;
	}
}
