/*
 * An array type for the loader. The name holds the whole descriptor, and the optional element
 * class is kept beside it. Equality is inherited from TypeRef, so it depends on the descriptor
 * bytes only and ignores the element class.
 */
package com.bravetor.soar.model.ref;

import SOAR2R.lang.annotation.Nullable;

/**
 * An array type, named by its raw descriptor (<code>[I</code>, <code>[[La/B;</code>). For an array
 * of objects it knows the element class.
 */
public class SpecialTypeRef extends TypeRef {
	@Nullable private final TypeRef referenced;

	public SpecialTypeRef(byte[] descriptor, @Nullable TypeRef referenced, Reason reason) {
		super(descriptor, reason);
		this.referenced = referenced;
	}

	/**
	 * Overrides the TypeRef default so callers can tell arrays apart without a type check.
	 */
	@Override
	public boolean isArray() {
		return true;
	}

	/** @return whether the element type is a class, i.e. not a primitive */
	public boolean hasReferencedType() {
		return referenced != null;
	}

	/** @return the element class of an array of objects (interned name), null otherwise */
	@Nullable
	public TypeRef getReferencedType() {
		return referenced;
	}
}
