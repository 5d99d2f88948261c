/*
 * Supplies the name used to refer to a definition in messages.
 */
package com.bravetor.soar.model;

/**
 * Something defined somewhere, named in messages.
 */
public interface Definition {

	String getName();
}
