/*
 * Immutable holder of an image's flags, hash and type table; types are addressed by DebugTypeRef
 * indices.
 */
package com.fenreren.debug.model;

/**
 * The metadata of a Kernel image.
 */
public class DebugInfo {
	/** 1 when the image is a Kernel, 0 otherwise */
	public final int kernelFlag;
	public final int flags;
	private final long hash;
	private final DebugType[] types;

	public DebugInfo(int kernelFlag, int flags, long hash, DebugType[] types) {
		this.kernelFlag = kernelFlag;
		this.flags = flags;
		this.hash = hash;
		this.types = types;
	}

	public long getHash() {
		return hash;
	}

	public DebugType[] getTypes() {
		return types;
	}

	public DebugType lookup(DebugTypeRef ref) {
		// An index outside the table throws ArrayIndexOutOfBoundsException.
		return types[ref.index];
	}
}
