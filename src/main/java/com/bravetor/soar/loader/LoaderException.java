/*
 * Builds loader errors for method linking. Each method passes its arguments to the matching
 * recorder inherited from LoaderError and returns the same instance, so a caller can create, fill
 * and throw the error in one expression.
 */
package com.bravetor.soar.loader;

import com.bravetor.soar.loader.constant.Constant;
import com.bravetor.soar.loader.location.Location;

/**
 * Errors thrown while linking method code. Each method sets the code through the matching builder.
 */
public class LoaderException extends LoaderError {

	private static final long serialVersionUID = 1L;

	/** Code 65; the opcode may come as a signed byte. */
	public LoaderException unsupportedOpcode(int opcode, String method) {
		// Masking turns a negative byte back into the range 0 to 255, so an opcode read as -54 is
		// reported as 202.
		unsupportedInstruction(opcode & 0xFF, method);
		return this;
	}

	/** Code 57. */
	public LoaderException unsupportedAssertion(String method) {
		unremovableAssertion(method);
		return this;
	}

	/** Code 62. */
	public LoaderException nonConstantArgument(String method) {
		nonConstantKey(method);
		return this;
	}

	/** Code 61. */
	public LoaderException missingProperty(char[] key, String method) {
		undefinedConstant(key, method);
		return this;
	}

	/** Code 63: the constant gives its key, its text and the file that defines it. */
	public LoaderException invalidPropertyValue(String type, Constant value, String method) {
		constantTypeMismatch(type, new Location(value.name, value.value, value.source), method);
		return this;
	}
}
