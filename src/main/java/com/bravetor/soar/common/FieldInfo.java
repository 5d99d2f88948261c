/*
 * Read-only view of a loaded field: its value kind byte and whether it is static.
 */
package com.bravetor.soar.common;

/**
 * A field of a loaded type, with its value kind.
 */
public interface FieldInfo
{
	byte getKind();

	boolean isStatic();
}
