/*
 * Gives the address of a type descriptor record its own MemoryAddress subtype.
 */
package ist.microjvm.refs;

import SOAR2R.linker.memory.MemoryAddress;

/** Address of a type descriptor record in the image. */
public class DescriptorRef extends MemoryAddress {
	public DescriptorRef(int address) {
		super(address);
	}
}
