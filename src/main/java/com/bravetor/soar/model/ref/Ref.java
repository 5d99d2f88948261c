/*
 * Common base of loader references, holding a public final reason that subclass constructors set
 * once.
 */
package com.bravetor.soar.model.ref;

/**
 * A reference made by the loader to a type or a member, with the reason it was made. The reason
 * takes no part in equality.
 */
public abstract class Ref {
	/** why the referenced element is needed */
	public final Reason reason;

	protected Ref(Reason reason) {
		this.reason = reason;
	}
}
