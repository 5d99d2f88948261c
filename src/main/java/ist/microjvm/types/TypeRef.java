/*
 * Gives the address of a runtime type its own MemoryAddress subtype.
 */
package ist.microjvm.types;

import SOAR2R.linker.memory.MemoryAddress;

/** Address of a runtime type in the image (not a loader type reference). */
public class TypeRef extends MemoryAddress {
	public TypeRef(int address) {
		super(address);
	}
}
