/*
 * Extends a call graph edge with the linked node it resolved to. Equality and hash still come from
 * the source method and the referenced element only, so two solved links with the same ends but
 * different targets compare equal.
 */
package com.bravetor.soar.model.link;

import com.bravetor.soar.loader.bytecode.Node;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.Ref;

/**
 * A link whose target is linked: a method ({@code Frame}), a field ({@code SizedValue}) or a type
 * ({@code LinkedType}), possibly declared by a super class of the referenced owner.
 */
public class SolvedLink extends BasicLink {

	/** The linked element the reference resolves to. */
	public final Node target;

	public SolvedLink(MethodRef from, Ref to, Node target) {
		super(from, to);
		this.target = target;
	}
}
