/*
 * A MemoryAddress subtype whose constructor only hands the address to its parent.
 */
package ist.microjvm.structs;

import SOAR2R.linker.memory.MemoryAddress;

/** Address of a table of the image. */
public class TableRef extends MemoryAddress {
	public TableRef(int address) {
		super(address);
	}
}
