/*
 * Adds the Feature's entry point class reference to the module fields that ModuleDescriptor
 * stores; the constructor passes the four shared values up before it keeps its own.
 */
package com.bravetor.soar.model;

import com.bravetor.soar.model.ref.TypeRef;

/**
 * A Feature module: its descriptor and its entry point class.
 */
public class FeatureModule extends ModuleDescriptor {
	private final TypeRef entryPoint;

	public FeatureModule(ClasspathEntry source, String name, String version, ModuleSignature signature, TypeRef entryPoint) {
		super(source, name, version, signature);
		this.entryPoint = entryPoint;
	}

	public TypeRef getEntryPoint() {
		return entryPoint;
	}
}
