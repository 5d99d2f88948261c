/*
 * Static helpers over Symbol: start and value are the same number, and end is value plus size, so
 * start 64 with size 16 ends at 80. An undefined symbol gives 0 for all of them.
 */
package SOAR2R.linker.symbols;

/**
 * Reads symbols: a section symbol's value is its start and its size the section's length. An
 * undefined symbol reads 0.
 */
public final class Symbols {
	private Symbols() {
	}

	public static int valueOf(Symbol s) {
		return s.value();
	}

	public static int sizeOf(Symbol s) {
		return s.size();
	}

	public static int startOf(Symbol s) {
		return s.value();
	}

	/** The first byte after the symbol: start plus size. */
	public static int endOf(Symbol s) {
		return s.value() + s.size();
	}
}
