/*
 * Base for loader references to fields and methods, holding the owner type, the name bytes, an
 * optional descriptor and the reason inherited from Ref. Subclasses define equality. toString
 * joins owner, name and descriptor, and leaves the descriptor out when it is null.
 */
package com.bravetor.soar.model.ref;

import SOAR2R.lang.annotation.Nullable;

import java.nio.charset.StandardCharsets;

/**
 * A reference to a field or a method of a type. The name and descriptor arrays are kept as given.
 */
public abstract class MemberRef extends Ref {
	private final TypeRef owner;
	private final byte[] name;
	@Nullable private final byte[] descriptor;

	protected MemberRef(TypeRef owner, byte[] name, @Nullable byte[] descriptor, Reason reason) {
		super(reason);
		this.owner = owner;
		this.name = name;
		this.descriptor = descriptor;
	}

	/** @return the type declaring the member */
	public TypeRef getOwner() {
		return owner;
	}

	public byte[] getName() {
		return name;
	}

	/** @return the descriptor; null for a field given by name only */
	@Nullable
	public byte[] getDescriptor() {
		return descriptor;
	}

	@Override
	public String toString() {
		// The bytes are read as UTF-8, so a field given by name only prints as, for example,
		// a/B.count.
		return owner + "." + new String(name, StandardCharsets.UTF_8) + (descriptor == null ? "" : new String(descriptor, StandardCharsets.UTF_8));
	}
}
