/*
 * Keeps one process-wide symbol table and gives host byte arrays addresses above the loaded image.
 * load walks the section records only to learn where the image ends, then replaces the symbol map.
 * readSection rescans the same file for one section's bytes. Both open the file through open,
 * which checks the magic bytes and skips the byte order byte. The table, the buffer map and the
 * address counter are static, and every method that touches them holds the class lock, so loads,
 * lookups and locate calls from several threads do not interleave.
 */
package SOAR2R.linker.symbols.access;

import SOAR2R.linker.memory.MemoryAddress;
import SOAR2R.linker.symbols.Address;
import SOAR2R.linker.symbols.Symbol;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The symbol table of one image, and the addresses given to host buffers that stand for parts of
 * it. The image file is {@code "SOAR"}, a byte order byte, the section and symbol counts, then per
 * section its name, alignment, size and bytes, and per symbol its name, value, size and kind
 * (framing big-endian, as {@link DataInputStream} reads it).
 */
public final class SymbolAccess {
	/**
	 * Maps a name to {value, size}; a later entry with the same name replaces the earlier one.
	 */
	private static final Map<String, int[]> symbols = new HashMap<String, int[]>();
	/**
	 * Keyed by array identity, so two arrays with equal contents still get distinct addresses.
	 */
	private static final Map<byte[], Integer> buffers = new IdentityHashMap<byte[], Integer>();
	/** Next free address for a buffer; kept above the loaded image. */
	private static int nextAddress = 16;

	private SymbolAccess() {
	}

	/** A handle on the symbol named {@code name}; it is resolved when read. */
	public static Symbol lookup(String name) {
		return new Symbol(name);
	}

	/** {value, size} of the symbol, or null when it is not defined. */
	public static synchronized int[] entry(String name) {
		return symbols.get(name);
	}

	public static synchronized void define(String name, int value, int size) {
		symbols.put(name, new int[] { value, size });
	}

	/** Replaces the symbol table with the symbols of the image file. */
	public static synchronized void load(File image) throws IOException {
		try (DataInputStream in = open(image)) {
			// end tracks the first byte after the last section, each section placed at its
			// alignment: with align 8 and end 13, a 5-byte section starts at 16 and end becomes
			// 21.
			int sections = in.readInt(), count = in.readInt(), end = 0;
			for (int i = 0; i < sections; i++) {
				in.readUTF();
				// An alignment below 1 counts as 1, which keeps the rounding division from
				// dividing by zero.
				int align = Math.max(1, in.readInt()), size = in.readInt();
				end = (end + align - 1) / align * align + size;
				// The section bytes are read and dropped only to reach the symbol records that
				// follow them.
				in.readFully(new byte[size]);
			}
			// Cleared only after every section was read, so a file that fails before this point
			// leaves the old table whole; a failure inside the symbol records leaves only the
			// entries read so far.
			symbols.clear();
			for (int i = 0; i < count; i++) {
				String name = in.readUTF();
				int value = in.readInt(), size = in.readInt();
				in.readInt(); // kind
				symbols.put(name, new int[] { value, size });
			}
			// Rounds the image end up to a multiple of 16 (21 becomes 32) and never lowers the
			// counter, so addresses already given out stay distinct from later ones.
			nextAddress = Math.max(nextAddress, (end + 15) & ~15);
		}
	}

	/** The bytes of the named section of the image file, or null when it has none. */
	public static byte[] readSection(File image, String name) throws IOException {
		try (DataInputStream in = open(image)) {
			int sections = in.readInt();
			// Skips the symbol count, since the symbol records come after all sections.
			in.readInt();
			for (int i = 0; i < sections; i++) {
				String n = in.readUTF();
				in.readInt();
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				// The first section with that name wins, and reading stops there.
				if (n.equals(name)) {
					return bytes;
				}
			}
			// Reached only when no section matched, after every section's bytes were read.
			return null;
		}
	}

	private static DataInputStream open(File image) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(image)));
		byte[] magic = new byte[4];
		in.readFully(magic);
		// Anything other than the expected four magic bytes closes the stream and throws, so load
		// and readSection never parse an unchecked file.
		if (magic[0] != 'S' || magic[1] != 'O' || magic[2] != 'A' || magic[3] != 'R') {
			in.close();
			throw new IOException("not an image file: " + image);
		}
		// The byte order byte is consumed but not used; the framing is always read big-endian.
		in.readByte();
		return in;
	}

	/**
	 * The address of the buffer, the same on every call until it is released. Buffers get
	 * distinct, 16-byte aligned addresses above the image.
	 */
	public static synchronized Address locate(byte[] buffer) {
		// Identity lookup: a buffer that was already placed keeps its address.
		Integer a = buffers.get(buffer);
		if (a == null) {
			a = nextAddress;
			// Each buffer takes its length rounded up to 16, and at least 16: an empty buffer
			// takes 16 and a 20-byte one 32, so the next buffer also starts 16-aligned.
			nextAddress += Math.max(16, (buffer.length + 15) & ~15);
			buffers.put(buffer, a);
		}
		// A new MemoryAddress on every call, but it is equal to the earlier ones because equality
		// compares class and address.
		return new MemoryAddress(a);
	}

	public static synchronized void release(byte[] buffer) {
		// Forgets the buffer; its range is not handed out again because the counter only grows,
		// and a later locate of the same buffer gives a new address.
		buffers.remove(buffer);
	}
}
