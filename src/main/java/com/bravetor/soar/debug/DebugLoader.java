/*
 * Loads the metadata section of a built image file into a DebugInfo. loadDebugInfo finds the file,
 * pulls the section's bytes through SymbolAccess and hands them to read, which walks the layout
 * below with a DataInputStream. Every failure ends as one report to the shared ErrorHandler and a
 * null result, using the three error factories a subclass supplies. Structural checks throw
 * IllegalArgumentException through check, and loadDebugInfo turns that message into the format
 * error's reason.
 */
package com.bravetor.soar.debug;

import SOAR2R.lang.annotation.Nullable;
import SOAR2R.linker.symbols.access.SymbolAccess;
import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.codegen.writer.ImageOutputWriter;
import com.fenreren.classpath.ClasspathRoot;
import com.fenreren.debug.model.DebugField;
import com.fenreren.debug.model.DebugInfo;
import com.fenreren.debug.model.DebugMethod;
import com.fenreren.debug.model.DebugType;
import com.fenreren.debug.model.DebugTypeRef;
import com.fenreren.product.error.ErrorHandler;
import com.fenreren.product.error.ProductError;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the metadata of a Kernel image: the section named {@link #SECTION} of the image file.
 * Its payload is big-endian, as written by a DataOutputStream (u1/u2/u4/u8 = byte/short/int/long,
 * s4 = signed int, UTF = writeUTF):
 *
 * <pre>
 * u4 magic 0x534F4D44 ("SOMD")
 * u1 kernelFlag          1 when a kernel.kf was loaded by the build
 * u4 flags
 * u8 hash
 * u4 typeCount, then per type:
 *   u2 length + bytes   name: "Lp/C;", or the raw descriptor of a special type
 *   u1 kind             1 class, 2 interface
 *   u2 modifiers
 *   u4 typeFlags        bit 0 exported (named in kernel.api), bit 1 special
 *   s4 super            index in the types, -1 for none
 *   u2 count + s4[]     interface indices
 *   u4 instanceSize
 *   u4 staticSize
 *   UTF sourceFile      "" when unknown
 *   u2 count methods    {UTF name, UTF descriptor, u4 address, u2 modifiers}
 *   six field groups    instance, static reference, long, int, short, byte;
 *                       each u2 count {UTF name, UTF descriptor, u4 offset}
 * </pre>
 *
 * The payload ends after the last type.
 */
public abstract class DebugLoader {
	public static final String SECTION = "metadata";

	/**
	 * Roots tried, in order, after the name as given; only roots whose file is a directory are
	 * searched.
	 */
	protected final ClasspathRoot[] searchPath;
	/**
	 * Each type name read from the payload goes through this interner before it is stored in a
	 * DebugType.
	 */
	protected final ByteInterner interner;
	/**
	 * Receives every failure of loadDebugInfo; nothing is thrown to the caller.
	 */
	protected final ErrorHandler errors;

	protected DebugLoader(ClasspathRoot[] searchPath, ByteInterner interner, ErrorHandler errors) {
		this.searchPath = searchPath;
		this.interner = interner;
		this.errors = errors;
	}

	/** @return the error for an image without metadata */
	protected abstract ProductError missingFileError(String name);

	/** @return the error for a file that cannot be read */
	protected abstract ProductError invalidFileError(String name);

	/** @return the error for malformed metadata */
	protected abstract ProductError formatError(String name, String reason);

	/**
	 * Reads the metadata of an image file, looked up as given, then in each directory of the
	 * search path.
	 *
	 * @return the metadata, or null after reporting an error
	 */
	@Nullable
	protected DebugInfo loadDebugInfo(String file) {
		File f = find(file);
		byte[] payload;
		try {
			// When no file was found the section is never read; a null section result means the
			// image has no metadata, which is reported below as missing rather than as an
			// unreadable file.
			payload = f == null ? null : SymbolAccess.readSection(f, SECTION);
		} catch (IOException e) {
			// An I/O failure joins the not-found case, so an unreadable image and an absent one
			// give the same invalid-file error.
			f = null;
			payload = null;
		}
		if (f == null) {
			errors.report(invalidFileError(file));
			return null;
		}
		if (payload == null) {
			errors.report(missingFileError(file));
			return null;
		}
		try {
			// The section is already in memory, so an IOException here means the payload ended
			// early or readUTF met a malformed string; both get the truncated reason.
			return read(new DataInputStream(new ByteArrayInputStream(payload)));
		} catch (IOException e) {
			errors.report(formatError(file, "truncated metadata"));
		} catch (IllegalArgumentException e) {
			// Carries the reason given to check, such as "bad type kind", into the format error.
			errors.report(formatError(file, e.getMessage()));
		}
		return null;
	}

	@Nullable
	private File find(String file) {
		// A name that is an existing file is used as is, relative to the working directory when it
		// isn't absolute.
		File f = new File(file);
		if (f.isFile()) {
			return f;
		}
		// An absolute path that isn't a file fails at once; a relative one is tried under each
		// directory root, and the first hit wins. Example: with roots lib.jar and out/, file
		// "app.out" can only be found as out/app.out.
		if (!f.isAbsolute()) {
			for (ClasspathRoot root : searchPath) {
				File candidate = new File(root.getFile(), file);
				if (root.getFile().isDirectory() && candidate.isFile()) {
					return candidate;
				}
			}
		}
		return null;
	}

	private DebugInfo read(DataInputStream in) throws IOException {
		// Compared with the writer's constant, so reader and writer share one value.
		check(in.readInt() == ImageOutputWriter.METADATA_MAGIC, "bad metadata magic");
		// kernelFlag, flags and hash are passed through to DebugInfo without checks.
		int kernelFlag = in.readUnsignedByte();
		int flags = in.readInt();
		long hash = in.readLong();
		int count = in.readInt();
		// Every type takes more than one byte, so a count above the bytes left can't be valid;
		// this keeps a corrupt count from sizing a huge array. Example: count 1000000 with 40
		// bytes left is rejected before any allocation.
		check(count >= 0 && count <= in.available(), "bad type count");
		DebugType[] types = new DebugType[count];
		for (int t = 0; t < count; t++) {
			// The length is an unsigned short, so at most 65535 bytes; a payload that ends first
			// throws EOFException from readFully.
			byte[] name = new byte[in.readUnsignedShort()];
			in.readFully(name);
			int kind = in.readUnsignedByte();
			int modifiers = in.readUnsignedShort();
			int typeFlags = in.readInt();
			boolean special = (typeFlags & DebugType.SPECIAL) != 0;
			// A non-special name needs at least three bytes, starting with L and ending with ';':
			// "LA;" passes, "L;" and "A" fail. A type flagged special may have any name.
			check(special || (name.length > 2 && name[0] == 'L' && name[name.length - 1] == ';'), "bad type name");
			check(kind == 1 || kind == 2, "bad type kind");
			int superIndex = in.readInt();
			// -1 is the only value allowed outside 0..count-1; a super or interface may come later
			// in the table, because only its index is kept.
			DebugTypeRef superclass = superIndex == -1 ? null : ref(superIndex, count);
			DebugTypeRef[] interfaces = new DebugTypeRef[in.readUnsignedShort()];
			for (int i = 0; i < interfaces.length; i++) {
				interfaces[i] = ref(in.readInt(), count);
			}
			int instanceSize = in.readInt();
			int staticSize = in.readInt();
			String sourceFile = in.readUTF();
			DebugMethod[] methods = new DebugMethod[in.readUnsignedShort()];
			for (int i = 0; i < methods.length; i++) {
				// Java evaluates arguments left to right, so name, descriptor, address and
				// modifiers are read in payload order; moving them into locals must keep that
				// order.
				methods[i] = new DebugMethod(in.readUTF(), in.readUTF(), in.readInt(), in.readUnsignedShort());
			}
			// All six groups are always present, in the order instance, static reference, long,
			// int, short, byte, even when a count is zero.
			DebugField[][] fields = new DebugField[6][];
			for (int g = 0; g < 6; g++) {
				fields[g] = new DebugField[in.readUnsignedShort()];
				for (int i = 0; i < fields[g].length; i++) {
					// Reads name, descriptor and offset in payload order, again relying on
					// left-to-right argument evaluation.
					fields[g][i] = new DebugField(in.readUTF(), in.readUTF(), in.readInt());
				}
			}
			types[t] = new DebugType(interner.intern(name), kind, modifiers, typeFlags, superclass, interfaces,
					instanceSize, staticSize, sourceFile, methods, fields);
		}
		// ByteArrayInputStream reports exactly the bytes left, so any trailing byte fails here.
		check(in.available() == 0, "unexpected data after the types");
		return new DebugInfo(kernelFlag, flags, hash, types);
	}

	private static DebugTypeRef ref(int index, int count) {
		// Used for supers and interfaces; with count 5, index 7 fails with "bad type index 7".
		check(index >= 0 && index < count, "bad type index " + index);
		return new DebugTypeRef(index);
	}

	/**
	 * Every structural check goes through here; loadDebugInfo catches the
	 * IllegalArgumentException.
	 */
	private static void check(boolean ok, String reason) {
		if (!ok) {
			throw new IllegalArgumentException(reason);
		}
	}
}
