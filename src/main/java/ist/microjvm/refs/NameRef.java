/*
 * A MemoryAddress subtype for offsets into the name area.
 */
package ist.microjvm.refs;

import SOAR2R.linker.memory.MemoryAddress;

/** Address in the image's name area. */
public class NameRef extends MemoryAddress {
	public NameRef(int address) {
		super(address);
	}
}
