/*
 * Identifies a field for the loader by owner and name. The descriptor is kept but ignored by
 * equals and hashCode, so a reference with a descriptor and one without match when owner and name
 * agree. The hash mixes the owner hash with the name content.
 */
package com.bravetor.soar.model.ref;

import SOAR2R.lang.annotation.Nullable;

import java.util.Arrays;

/**
 * A reference to a field; equal to another by owner and name, since fields named in descriptor
 * files carry no descriptor.
 */
public class FieldRef extends MemberRef {
	public FieldRef(TypeRef owner, byte[] name, @Nullable byte[] descriptor, Reason reason) {
		super(owner, name, descriptor, reason);
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof FieldRef && getOwner().equals(((FieldRef) o).getOwner()) && Arrays.equals(getName(), ((FieldRef) o).getName()));
	}

	@Override
	public int hashCode() {
		return getOwner().hashCode() * 31 + Arrays.hashCode(getName());
	}
}
