/*
 * Builds a fatal, unrecoverable loader error with code 0, whose only argument is the detail number
 * in decimal.
 */
package com.bravetor.soar.loader;

/**
 * Builds the internal error (code 0) with a detail number.
 */
public class ErrorCodes {

	public LoaderError internalError(final int detail) {
		return new LoaderError() {
			private static final long serialVersionUID = 1L;
			{
				code = 0;
				args = new String[] { String.valueOf(detail) };
				fatal = true;
				recoverable = false;
			}
		};
	}
}
