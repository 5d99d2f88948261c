/*
 * Holds the subject fields and the key bytes; the getters return the stored arrays themselves, so
 * a change by one caller shows for all callers.
 */
package com.bravetor.soar.model;

/**
 * Identity of a module taken from its certificate: six subject fields (CN, OU, O, L, ST, C) and
 * the encoded public key.
 */
public class ModuleSignature {
	private final String[] fields;
	private final byte[] data;

	public ModuleSignature(String[] fields, byte[] data) {
		this.fields = fields;
		this.data = data;
	}

	public String[] getFields() {
		return fields;
	}

	public byte[] getData() {
		return data;
	}
}
