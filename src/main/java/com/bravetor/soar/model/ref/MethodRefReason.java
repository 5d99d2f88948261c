/*
 * Explains a load by a method that names the type. It is described as "method" followed by the
 * member text the printer builds from the owner name, method name and descriptor.
 */
package com.bravetor.soar.model.ref;

import com.bravetor.soar.text.DescriptorGenerator;

/**
 * A type named in the declaration or the code of a method.
 */
public class MethodRefReason extends Reason {
	private final MethodRef method;

	public MethodRefReason(MethodRef method) {
		this.method = method;
	}

	@Override
	public String describe(DescriptorGenerator printer) {
		return "method " + printer.describeMember(method.getOwner().getName(), method.getName(), method.getDescriptor());
	}
}
