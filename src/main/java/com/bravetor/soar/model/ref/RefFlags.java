/*
 * Holds shared reason constants. The private constructor keeps the class from being instantiated.
 */
package com.bravetor.soar.model.ref;

/**
 * Shared reason values.
 */
public final class RefFlags {
	/** reason of references that have no real cause: lookup keys, placeholders, Kernel metadata */
	public static final Origin DEFAULT = new Origin("internal");

	private RefFlags() {
	}
}
