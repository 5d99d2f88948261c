/*
 * Gives the address of a method's code its own MemoryAddress subtype.
 */
package com.fenreren.vm.methods;

import SOAR2R.linker.memory.MemoryAddress;

/** Address of a method's code in the image (not a loader method reference). */
public class MethodRef extends MemoryAddress {
	public MethodRef(int address) {
		super(address);
	}
}
