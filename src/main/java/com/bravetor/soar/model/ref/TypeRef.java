/*
 * Identifies a type for the loader by its internal name bytes, with a hash computed once in the
 * constructor.
 */
package com.bravetor.soar.model.ref;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A reference to a type by its internal name (<code>a/b/C</code>). The name array is kept as given,
 * so interned names stay comparable with <code>==</code>; equality uses the name content only.
 */
public class TypeRef extends Ref {
	private final byte[] name;
	private final int hash;

	public TypeRef(byte[] name, Reason reason) {
		super(reason);
		this.name = name;
		// The hash is taken here, so changing the array afterwards would leave equals and hashCode
		// out of step with its content.
		this.hash = Arrays.hashCode(name);
	}

	/** @return the internal name, the array given to the constructor */
	public byte[] getName() {
		return name;
	}

	/**
	 * @return the simple name of the source file of this type: the bytes after the last '/', cut
	 *         at the first '$' since nested classes share the file of their outer class
	 */
	public byte[] baseName() {
		// Trace for a/b/Outer$Inner$1: each '/' moves start past it and resets end, and the first
		// '$' after start sets end, giving Outer. A '$' right after the last '/' does not cut, so
		// a/$X gives $X.
		int start = 0, end = name.length;
		for (int i = 0; i < name.length; i++) {
			if (name[i] == '/') {
				start = i + 1;
				end = name.length;
			} else if (name[i] == '$' && end == name.length && i > start) {
				end = i;
			}
		}
		return Arrays.copyOfRange(name, start, end);
	}

	/** @return whether this is an array type ({@link SpecialTypeRef}) */
	public boolean isArray() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		// Comparing the cached hashes first rejects most unequal names cheaply. Because the test
		// is instanceof TypeRef, a SpecialTypeRef equals any TypeRef with the same bytes.
		return o == this || (o instanceof TypeRef && ((TypeRef) o).hash == hash && Arrays.equals(((TypeRef) o).name, name));
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public String toString() {
		return new String(name, StandardCharsets.UTF_8);
	}
}
