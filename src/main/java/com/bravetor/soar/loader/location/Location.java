/*
 * Mutable holder of three strings describing where a value comes from; the fields are public and
 * can be reassigned after construction.
 */
package com.bravetor.soar.loader.location;

/**
 * Where a value comes from: its name (e.g. a constant key), the value and the source (the file that
 * defines it).
 */
public class Location {

	public String name;
	public String value;
	public String source;

	public Location(String name, String value, String source) {
		this.name = name;
		this.value = value;
		this.source = source;
	}
}
