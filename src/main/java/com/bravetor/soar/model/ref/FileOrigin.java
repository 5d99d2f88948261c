/*
 * An origin named after a descriptor file; getFileName returns that name as given.
 */
package com.bravetor.soar.model.ref;

/**
 * References read from a descriptor file.
 */
public class FileOrigin extends Origin {
	public FileOrigin(String fileName) {
		super(fileName);
	}

	public String getFileName() {
		return getName();
	}
}
