/*
 * Two linear scans over byte arrays.
 */
package com.fenreren.util;

/** Small searches in byte arrays. */
public final class ByteArrays {
	private ByteArrays() {
	}

	/**
	 * An empty prefix always matches, and a prefix longer than a returns false before any byte is
	 * compared.
	 */
	public static boolean startsWith(byte[] a, byte[] prefix) {
		if (prefix.length > a.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (a[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/** Index of the first b in a, or -1. */
	public static int indexOf(byte[] a, byte b) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == b) {
				return i;
			}
		}
		return -1;
	}
}
