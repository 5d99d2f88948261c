package com.bravetor.soar.model;

import com.bravetor.soar.model.ref.TypeRef;

/**
 * A shared interface and its proxy class.
 */
public class SharedInterface {
	/**
	 * Pairs a shared interface with its proxy class as two type references fixed at construction.
	 */
	private final TypeRef iface;
	private final TypeRef proxy;

	public SharedInterface(TypeRef iface, TypeRef proxy) {
		this.iface = iface;
		this.proxy = proxy;
	}

	public TypeRef getInterface() {
		return iface;
	}

	public TypeRef getProxy() {
		return proxy;
	}
}
