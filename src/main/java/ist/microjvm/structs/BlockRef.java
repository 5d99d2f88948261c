/*
 * A MemoryAddress subtype whose constructor only hands the address to its parent.
 */
package ist.microjvm.structs;

import SOAR2R.linker.memory.MemoryAddress;

/** Address of a block of the image. */
public class BlockRef extends MemoryAddress {
	public BlockRef(int address) {
		super(address);
	}
}
