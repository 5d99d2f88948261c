/*
 * Anything that has an int position in the image's address space.
 */
package SOAR2R.linker.symbols;

/** An address in the image's address space. */
public interface Address {
	int address();
}
