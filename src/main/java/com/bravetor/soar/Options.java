/*
 * Mutable option holder with public fields and plain setters. The list setters turn a comma string
 * into an array through ModuleLoader.splitTrimmed. A null kernel file means a standalone build,
 * and Soar.run picks its linker from that field.
 */
package com.bravetor.soar;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.loader.descriptor.ModuleLoader;
import com.bravetor.soar.util.PropertyDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Options read by the linker. Lists are comma separated, trimmed, empty entries dropped.
 */
public class Options {

	/** Classpath, elements separated by the platform path separator. */
	public String classpath = "";
	/** Kernel image read by a Feature build, or null for a standalone build. */
	@Nullable public String kernelFilename;
	/**
	 * Empty by default, so an option that was never set iterates as nothing.
	 */
	public String[] rootTypes = {};
	public String[] rootResources = {};
	public String[] rootImmutables = {};
	/** True to leave the assertion code in place. */
	public boolean keepAssertions;
	/** User properties; a later one replaces an earlier one with the same key. */
	public List<PropertyDefinition> systemProperties = new ArrayList<>();
	/**
	 * With the defaults, the image is written to a file in the current directory.
	 */
	public String outputDir = ".";
	public String outputName = "soar";

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	public void setKernelFilename(@Nullable String kernelFilename) {
		this.kernelFilename = kernelFilename;
	}

	public void setRootTypes(String s) {
		rootTypes = split(s);
	}

	public void setRootResources(String s) {
		rootResources = split(s);
	}

	public void setRootImmutables(String s) {
		rootImmutables = split(s);
	}

	/**
	 * The setter's name differs from the field it sets: execute assertions maps to keepAssertions.
	 */
	public void setExecuteAssertions(boolean value) {
		keepAssertions = value;
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	/**
	 * s must not be null, since String.split is called on it directly.
	 */
	protected static String[] split(String s) {
		return ModuleLoader.splitTrimmed(s.split(","));
	}
}
