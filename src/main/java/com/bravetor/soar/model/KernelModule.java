/*
 * Adds nothing to ModuleDescriptor; the separate class lets callers tell a Kernel module apart
 * from a Feature module.
 */
package com.bravetor.soar.model;

/**
 * The Kernel module, described by "kernel.kf".
 */
public class KernelModule extends ModuleDescriptor {

	public KernelModule(ClasspathEntry source, String name, String version, ModuleSignature signature) {
		super(source, name, version, signature);
	}
}
