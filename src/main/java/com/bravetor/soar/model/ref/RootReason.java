/*
 * An origin named after a build option. describe prefixes the option name with "option", for
 * example option rootTypes.
 */
package com.bravetor.soar.model.ref;

import com.bravetor.soar.text.DescriptorGenerator;

/**
 * Roots given by an option (<code>rootTypes</code>, <code>rootImmutables</code>, <code>rootResources</code>).
 */
public class RootReason extends Origin {
	public RootReason(String optionName) {
		super(optionName);
	}

	@Override
	public String describe(DescriptorGenerator printer) {
		return "option " + getName();
	}
}
