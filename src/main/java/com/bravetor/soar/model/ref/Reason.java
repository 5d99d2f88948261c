package com.bravetor.soar.model.ref;

import com.bravetor.soar.text.DescriptorGenerator;

/**
 * Why a type, member or resource is loaded. It also serves as a compiler-side origin.
 */
public abstract class Reason implements com.bravetor.soar.model.refs.Origin {
	/**
	 * @param printer prints the names of types and members
	 * @return a short text for logs, errors and the map file
	 */
	public abstract String describe(DescriptorGenerator printer);
}
