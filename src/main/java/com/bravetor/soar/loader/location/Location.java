package com.bravetor.soar.loader.location;

/**
 * Where a value comes from: the owner (e.g. a constant key), the member (its value) and the signature (the
 * file that defines it).
 */
public class Location {

	public String owner;
	public String member;
	public String signature;

	public Location(String owner, String member, String signature) {
		this.owner = owner;
		this.member = member;
		this.signature = signature;
	}
}
