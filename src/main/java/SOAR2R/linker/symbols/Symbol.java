/*
 * A named handle whose value and size are looked up in SymbolAccess on every call, so the results
 * follow whichever table is loaded at that moment; an undefined name reads 0 for both.
 */
package SOAR2R.linker.symbols;

import SOAR2R.linker.symbols.access.SymbolAccess;

/**
 * A symbol of the image, by name. It is resolved each time it is read, so it can be created
 * before the image's symbols are loaded.
 */
public final class Symbol {
	public final String name;

	public Symbol(String name) {
		this.name = name;
	}

	/** The symbol's value, 0 when the loaded image does not define it. */
	public int value() {
		int[] e = SymbolAccess.entry(name);
		// The entry array is {value, size}, so index 0 holds the value and index 1 the size.
		return e == null ? 0 : e[0];
	}

	/** The symbol's size in bytes, 0 when undefined. */
	public int size() {
		int[] e = SymbolAccess.entry(name);
		return e == null ? 0 : e[1];
	}

	public boolean isDefined() {
		return SymbolAccess.entry(name) != null;
	}

	@Override
	public String toString() {
		return name;
	}
}
