/*
 * Pairs a classpath entry path with the reason it was requested; the path must be non-null for
 * equality and hashing.
 */
package com.bravetor.soar.loader.scan;

import com.bravetor.soar.model.ref.Reason;

/**
 * A request for a classpath entry: its path and why it is needed. Requests are equal when their paths are.
 */
public class EntryRequest {
	private final String path;
	private final Reason reason;

	public EntryRequest(String path, Reason reason) {
		this.path = path;
		this.reason = reason;
	}

	public String getPath() {
		return path;
	}

	public Reason getReason() {
		return reason;
	}

	/**
	 * Only the path counts, so a hash set of requests keeps the first reason given for a path and
	 * ignores later duplicates.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof EntryRequest && ((EntryRequest) other).path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
