/*
 * Wraps an int as an Address value. Equality needs the exact same runtime class and address, so a
 * subclass handle never equals a plain one at the same address; the hash is the address itself.
 */
package SOAR2R.linker.memory;

import SOAR2R.linker.symbols.Address;

/** A plain address; the typed handles of the runtime structures extend it. */
public class MemoryAddress implements Address {
	private final int address;

	public MemoryAddress(int address) {
		this.address = address;
	}

	@Override
	public int address() {
		return address;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((MemoryAddress) o).address == address;
	}

	@Override
	public int hashCode() {
		return address;
	}

	@Override
	public String toString() {
		// Prints the simple class name and the address in hex; for example, address 32 prints as
		// MemoryAddress@0x20.
		return getClass().getSimpleName() + "@0x" + Integer.toHexString(address);
	}
}
