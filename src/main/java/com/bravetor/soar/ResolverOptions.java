/*
 * Adds compiler and image options on top of Options, as public fields with setters that store
 * values without checking them. Only endianness has a check, isValidEndianness, which the setter
 * does not call. Soar.run reports an error when mainClass is still null, and copies extern
 * resources only when externalResourcesDir is set.
 */
package com.bravetor.soar;

import SOAR2R.lang.annotation.Nullable;

/**
 * Options of the compiler and of the image, on top of the linker's.
 */
public class ResolverOptions extends Options {

	@Nullable public String mainClass;
	/** "little" or "big" (case ignored). */
	public String endianness = "little";
	/** Directory receiving the extern resources, or null to not copy them. */
	@Nullable public String externalResourcesDir;
	@Nullable public String niFiles;
	@Nullable public String floatingRepresentation;
	/**
	 * On by default, unlike the other boolean options here.
	 */
	public boolean stringCompaction = true;
	public String symbolPrefix = "_java_";
	public boolean is13Compliance;
	public boolean generateAllClassnames;
	public boolean generateDebugLines;

	/** @return true for a valid endianness value */
	public boolean isValidEndianness() {
		// The literal is the receiver, so a null endianness yields false instead of throwing;
		// mixed case such as BIG or Little passes.
		return "little".equalsIgnoreCase(endianness) || "big".equalsIgnoreCase(endianness);
	}

	public void setMainClass(@Nullable String mainClass) {
		this.mainClass = mainClass;
	}

	/**
	 * Stored as given; an invalid value is caught only where isValidEndianness is called.
	 */
	public void setEndianness(String endianness) {
		this.endianness = endianness;
	}

	public void setExternalResourcesDir(@Nullable String dir) {
		this.externalResourcesDir = dir;
	}

	public void setNIFiles(@Nullable String niFiles) {
		this.niFiles = niFiles;
	}

	public void setFloatingRepresentation(@Nullable String floatingRepresentation) {
		this.floatingRepresentation = floatingRepresentation;
	}

	public void setStringCompaction(boolean stringCompaction) {
		this.stringCompaction = stringCompaction;
	}

	public void setSymbolPrefix(String symbolPrefix) {
		this.symbolPrefix = symbolPrefix;
	}

	public void setIs13Compliance(boolean is13Compliance) {
		this.is13Compliance = is13Compliance;
	}

	public void setGenerateAllClassnames(boolean generateAllClassnames) {
		this.generateAllClassnames = generateAllClassnames;
	}

	public void setGenerateDebugLines(boolean generateDebugLines) {
		this.generateDebugLines = generateDebugLines;
	}
}
