/*
 * Identifies a method for the loader by owner, name and descriptor; the reason is never compared.
 */
package com.bravetor.soar.model.ref;

import java.util.Arrays;

/**
 * A reference to a method; equal to another by owner, name and descriptor.
 */
public class MethodRef extends MemberRef {
	public MethodRef(TypeRef owner, byte[] name, byte[] descriptor, Reason reason) {
		super(owner, name, descriptor, reason);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof MethodRef)) {
			return false;
		}
		MethodRef m = (MethodRef) o;
		// Arrays.equals treats two null descriptors as equal, and Arrays.hashCode gives 0 for
		// null, so a null descriptor does not throw here.
		return getOwner().equals(m.getOwner()) && Arrays.equals(getName(), m.getName()) && Arrays.equals(getDescriptor(), m.getDescriptor());
	}

	@Override
	public int hashCode() {
		return (getOwner().hashCode() * 31 + Arrays.hashCode(getName())) * 31 + Arrays.hashCode(getDescriptor());
	}
}
