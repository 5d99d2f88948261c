/*
 * Gives the address of a heap object its own MemoryAddress subtype.
 */
package com.fenreren.vm.heap.objects;

import SOAR2R.linker.memory.MemoryAddress;

/** Address of an object in the image's heap. */
public class HeapHandle extends MemoryAddress {
	public HeapHandle(int address) {
		super(address);
	}
}
