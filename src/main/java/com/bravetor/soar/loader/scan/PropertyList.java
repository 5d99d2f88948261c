/*
 * Holds a group of property definitions together with the entry that defined them; the array is
 * stored and returned as passed, not copied.
 */
package com.bravetor.soar.loader.scan;

import com.bravetor.soar.model.ClasspathEntry;
import com.bravetor.soar.util.PropertyDefinition;

/**
 * Properties defined together, with the entry that defines them (null for properties given as options).
 */
public class PropertyList {
	private final ClasspathEntry source;
	private final PropertyDefinition[] properties;

	public PropertyList(@SOAR2R.lang.annotation.Nullable ClasspathEntry source, PropertyDefinition[] properties) {
		this.source = source;
		this.properties = properties;
	}

	public PropertyDefinition[] getProperties() {
		return properties;
	}

	/**
	 * Callers must handle null here before asking the entry for its location or root.
	 */
	@SOAR2R.lang.annotation.Nullable
	public ClasspathEntry getSource() {
		return source;
	}
}
