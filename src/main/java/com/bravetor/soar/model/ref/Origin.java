/*
 * A reason that is only a name. describe and toString both return that name unchanged, and the
 * file, list file and option origins reuse it.
 */
package com.bravetor.soar.model.ref;

import com.bravetor.soar.text.DescriptorGenerator;

/**
 * A named source of references: a file, an option or a descriptor.
 */
public class Origin extends Reason {
	private final String name;

	public Origin(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String describe(DescriptorGenerator printer) {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
