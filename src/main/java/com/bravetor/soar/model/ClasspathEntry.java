/*
 * Names one path inside a classpath root and renders it as a printable location.
 */
package com.bravetor.soar.model;

import com.fenreren.classpath.ClasspathRoot;

/**
 * An entry of a classpath root: the root and the entry's path in it.
 */
public class ClasspathEntry implements Definition {
	private final ClasspathRoot root;
	private final String path;

	public ClasspathEntry(ClasspathRoot root, String path) {
		this.root = root;
		this.path = path;
	}

	public ClasspathRoot getRoot() {
		return root;
	}

	public String getPath() {
		return path;
	}

	/** @return the printable location of the entry */
	public String getLocation() {
		return root.getFullName(path);
	}

	/**
	 * getName and toString both return the location, so messages and string conversion show the
	 * same text, computed by the root on each call.
	 */
	@Override
	public String getName() {
		return getLocation();
	}

	@Override
	public String toString() {
		return getLocation();
	}
}
