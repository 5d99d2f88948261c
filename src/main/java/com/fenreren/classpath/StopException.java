/*
 * Unchecked control-flow signal; the constructor disables suppression and stack traces, making it
 * cheap to throw.
 */
package com.fenreren.classpath;

/**
 * Thrown by an {@link EntryFilter} to end a listing: the names accepted so far are kept.
 */
public class StopException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public StopException() {
		super(null, null, false, false);
	}
}
