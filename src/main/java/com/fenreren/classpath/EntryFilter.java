/*
 * Single-method predicate over root-relative entry paths, called only for files.
 */
package com.fenreren.classpath;

/**
 * Selects entries of a classpath root by their '/'-separated path relative to the root. A filter
 * may throw {@link StopException} to end a listing early.
 */
public interface EntryFilter {

	boolean accept(String name);
}
