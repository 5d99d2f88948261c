/*
 * Common base of the Kernel and Feature module classes. It stores the source classpath entry,
 * name, version and certificate identity as given, and its protected constructor is the only way
 * to build one.
 */
package com.bravetor.soar.model;

/**
 * A module (Kernel or Feature) described by a ".kf" file and its certificate.
 */
public abstract class ModuleDescriptor {
	private final ClasspathEntry source;
	private final String name;
	private final String version;
	private final ModuleSignature signature;

	protected ModuleDescriptor(ClasspathEntry source, String name, String version, ModuleSignature signature) {
		this.source = source;
		this.name = name;
		this.version = version;
		this.signature = signature;
	}

	public ClasspathEntry getSource() {
		return source;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public ModuleSignature getSignature() {
		return signature;
	}
}
