/*
 * A MemoryAddress subtype whose constructor only hands the address to its parent.
 */
package ist.microjvm.structs;

import SOAR2R.linker.memory.MemoryAddress;

/** Address of a segment of the image. */
public class SegmentRef extends MemoryAddress {
	public SegmentRef(int address) {
		super(address);
	}
}
