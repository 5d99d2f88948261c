/*
 * Holds one named constant as text and converts it on request; every asX call parses value again,
 * and nothing is cached.
 */
package com.bravetor.soar.loader.constant;

/**
 * A constant defined in a {@code *.constants.list} file: its name, its value text and the list that defines it.
 * Each {@code asX} parses the text and throws NumberFormatException when it does not fit the type.
 */
public class Constant {
	public final String name;
	public final String value;
	public final String source;

	public Constant(String name, String value, String source) {
		this.name = name;
		this.value = value;
		this.source = source;
	}

	public String asString() {
		return value;
	}

	public int asInt() {
		return Integer.parseInt(value);
	}

	public boolean asBoolean() {
		// Only these exact lowercase words are accepted, so "TRUE" or "1" throws instead of giving
		// false.
		if (value.equals("true") || value.equals("false")) {
			return value.equals("true");
		}
		throw new NumberFormatException(value);
	}

	public byte asByte() {
		// The range is checked too: "200" throws, because a byte stops at 127.
		return Byte.parseByte(value);
	}

	public char asChar() {
		// The text must be exactly one char, so both "" and "ab" throw.
		if (value.length() != 1) {
			throw new NumberFormatException(value);
		}
		return value.charAt(0);
	}

	public short asShort() {
		return Short.parseShort(value);
	}

	public long asLong() {
		return Long.parseLong(value);
	}

	public float asFloat() {
		return Float.parseFloat(value);
	}

	public double asDouble() {
		return Double.parseDouble(value);
	}
}
