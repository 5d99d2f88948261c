/*
 * An origin whose name is the location of a classpath list file, returned unchanged by
 * getLocation.
 */
package com.bravetor.soar.model.ref;

/**
 * Entries named in a list file of the classpath.
 */
public class ListFileReason extends Origin {
	public ListFileReason(String location) {
		super(location);
	}

	/** @return the location of the list file */
	public String getLocation() {
		return getName();
	}
}
