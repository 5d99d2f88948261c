/*
 * A MemoryAddress subtype whose constructor only hands the address to its parent.
 */
package ist.microjvm.refs;

import SOAR2R.linker.memory.MemoryAddress;

/** Address of the next free slot of a runtime area. */
public class Cursor extends MemoryAddress {
	public Cursor(int address) {
		super(address);
	}
}
