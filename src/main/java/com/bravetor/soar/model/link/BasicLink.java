/*
 * An immutable call graph edge from a method to the element its code references, with equals and
 * hashCode so it can serve as a set or map key.
 */
package com.bravetor.soar.model.link;

import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.Ref;

import java.util.Objects;

/**
 * A reference from the code of a method to a member or a type (an edge of the call graph).
 */
public class BasicLink {

	/** The method whose code holds the reference. */
	public final MethodRef from;
	/** The referenced method, field or type. */
	public final Ref to;

	public BasicLink(MethodRef from, Ref to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public boolean equals(Object o) {
		// The exact class check keeps a BasicLink from equaling a SolvedLink with the same ends,
		// so both kinds can sit in one set. The target of a SolvedLink takes no part in the
		// comparison.
		return o instanceof BasicLink && o.getClass() == getClass() && from.equals(((BasicLink) o).from)
				&& to.equals(((BasicLink) o).to);
	}

	@Override
	public int hashCode() {
		return Objects.hash(from, to);
	}

	@Override
	public String toString() {
		return from + " -> " + to;
	}
}
