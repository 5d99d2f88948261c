/*
 * Turns the dotted or slashed names of descriptor files into loader references. createMethodRef
 * splits at the first '(' and the last '.' before it, and createFieldRef splits at the last '.'.
 * Each piece goes through internal, which rewrites '.' to '/' and interns, so owner names come out
 * the same whichever separator the file used.
 */
package com.bravetor.soar.support;

import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.loader.bytecode.TypeRefs;
import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.Origin;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * Makes loader references from the names written in descriptor files: <code>p.C</code> or
 * <code>p/C</code> for a type (<code>[Lp.C;</code> for an array), <code>p.C.f</code> for a field,
 * <code>p.C.m(Lp/D;)V</code> for a method. Every name it returns comes from the run's pool.
 * A malformed member name throws {@link ArrayIndexOutOfBoundsException}.
 */
public class RefFactory {
	private final ByteInterner interner;

	public RefFactory(ByteInterner interner) {
		this.interner = interner;
	}

	/** @return a {@link com.bravetor.soar.model.ref.SpecialTypeRef} for a name starting with '[', else a type */
	public TypeRef createTypeRef(byte[] name, Origin origin) {
		byte[] n = internal(name, 0, name.length);
		// The '[' test runs after the rewrite, so "[Lp.C;" reaches createSpecial as "[Lp/C;".
		return n.length > 0 && n[0] == '[' ? TypeRefs.createSpecial(n, interner, origin) : new TypeRef(n, origin);
	}

	public MethodRef createMethodRef(byte[] fullName, Origin origin) {
		// Example "p.C.m(Lp/D;)V": paren is 5 and the last dot before it is 3, giving owner p/C,
		// name m and descriptor (Lp/D;)V; a dot inside the descriptor would also become '/'.
		int paren = indexOf(fullName, '(', 0, fullName.length);
		int dot = lastDot(fullName, paren);
		return new MethodRef(new TypeRef(internal(fullName, 0, dot), origin), interner.intern(fullName, dot + 1, paren),
				internal(fullName, paren, fullName.length), origin);
	}

	/** @return a field reference without descriptor */
	public FieldRef createFieldRef(byte[] fullName, Origin origin) {
		// Example "p.C.f": the dot at 3 gives owner p/C and name f.
		int dot = lastDot(fullName, fullName.length);
		return new FieldRef(new TypeRef(internal(fullName, 0, dot), origin), interner.intern(fullName, dot + 1, fullName.length), null, origin);
	}

	private static int indexOf(byte[] b, char c, int from, int end) {
		for (int i = from; i < end; i++) {
			if (b[i] == c) {
				return i;
			}
		}
		throw new ArrayIndexOutOfBoundsException("no '" + c + "' in " + new String(b));
	}

	private static int lastDot(byte[] b, int end) {
		// Scans backward from end - 1 and stops before index 0, so a dot at the very start never
		// counts as the owner separator.
		for (int i = end; --i > 0;) {
			if (b[i] == '.') {
				return i;
			}
		}
		throw new ArrayIndexOutOfBoundsException("no owner in " + new String(b));
	}

	/** interns b[start, end) with '.' written as '/' */
	private byte[] internal(byte[] b, int start, int end) {
		if (start >= end) {
			throw new ArrayIndexOutOfBoundsException("empty name in " + new String(b));
		}
		for (int i = start; i < end; i++) {
			if (b[i] == '.') {
				// Copies only when a dot is present, so names already in slash form are interned
				// straight from the input range; rewriting starts at the first dot found.
				byte[] copy = java.util.Arrays.copyOfRange(b, start, end);
				for (int j = i - start; j < copy.length; j++) {
					if (copy[j] == '.') {
						copy[j] = '/';
					}
				}
				return interner.intern(copy);
			}
		}
		return interner.intern(b, start, end);
	}
}
