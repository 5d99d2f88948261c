/*
 * Explains a load by the type that implements it. describe prints "interface of" and the
 * implementor's name through the given printer.
 */
package com.bravetor.soar.model.ref;

import com.bravetor.soar.text.DescriptorGenerator;

/**
 * A type implemented by another type.
 */
public class InterfaceReason extends Reason {
	private final TypeRef implementor;

	public InterfaceReason(TypeRef implementor) {
		this.implementor = implementor;
	}

	@Override
	public String describe(DescriptorGenerator printer) {
		return "interface of " + printer.printType(implementor);
	}
}
