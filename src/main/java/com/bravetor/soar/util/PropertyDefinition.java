/*
 * Immutable key and value pair; both are kept as given, null included.
 */
package com.bravetor.soar.util;

/**
 * A property key and its value.
 */
public class PropertyDefinition
{
	private final String key;
	private final String value;

	public PropertyDefinition(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}
}
