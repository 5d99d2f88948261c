/*
 * Holds one name and value pair of the image with the classpath entry that listed it, or null when
 * it came from the build options. Instances never change, and toString gives the name=value form,
 * for example foo=bar.
 */
package com.bravetor.soar.model;

import SOAR2R.lang.annotation.Nullable;

/** A system property of the image, with the classpath entry whose list defined it. */
public class SystemProperty {
	private final String name;
	private final String value;
	private final @Nullable ClasspathEntry source;

	/** A null source means the property came from the build options. */
	public SystemProperty(String name, String value, @Nullable ClasspathEntry source) {
		this.name = name;
		this.value = value;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public @Nullable ClasspathEntry getSource() {
		return source;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
