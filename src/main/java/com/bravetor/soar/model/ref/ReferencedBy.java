/*
 * Explains a load by the type whose code names it. describe prints "referenced by" and that type.
 */
package com.bravetor.soar.model.ref;

import com.bravetor.soar.text.DescriptorGenerator;

/**
 * A type named in the code of another type.
 */
public class ReferencedBy extends Reason {
	private final TypeRef user;

	public ReferencedBy(TypeRef user) {
		this.user = user;
	}

	@Override
	public String describe(DescriptorGenerator printer) {
		return "referenced by " + printer.printType(user);
	}
}
