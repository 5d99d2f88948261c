/*
 * Immutable description of one type from image metadata: its identity, kind, supertypes as
 * DebugTypeRef, instance and static sizes, methods, and fields grouped by storage kind. typeFlags
 * is a bit set read through isExported and isSpecial.
 */
package com.fenreren.debug.model;

import SOAR2R.lang.annotation.Nullable;

/**
 * A type of a Kernel image, as its metadata describes it.
 */
public class DebugType {
	/**
	 * Bit masks within typeFlags; both may be set at once.
	 */
	public static final int EXPORTED = 1;
	public static final int SPECIAL = 2;

	/** descriptor name ("Lp/C;"), or the raw name of a special type */
	public final byte[] name;
	/** 1 for a class, 2 for an interface */
	public final int kind;
	public final int modifiers;
	public final int typeFlags;
	/**
	 * May be null, as the annotation marks.
	 */
	@Nullable
	public final DebugTypeRef superclass;
	private final DebugTypeRef[] interfaces;
	public final int instanceSize;
	public final int staticSize;
	private final String sourceFile;
	public final DebugMethod[] methods;
	/** instance, static reference, long, int, short and byte fields */
	private final DebugField[][] fields;

	public DebugType(byte[] name, int kind, int modifiers, int typeFlags, @Nullable DebugTypeRef superclass,
			DebugTypeRef[] interfaces, int instanceSize, int staticSize, String sourceFile, DebugMethod[] methods,
			DebugField[][] fields) {
		this.name = name;
		this.kind = kind;
		this.modifiers = modifiers;
		this.typeFlags = typeFlags;
		this.superclass = superclass;
		this.interfaces = interfaces;
		this.instanceSize = instanceSize;
		this.staticSize = staticSize;
		this.sourceFile = sourceFile;
		this.methods = methods;
		this.fields = fields;
	}

	public boolean isExported() {
		return (typeFlags & EXPORTED) != 0;
	}

	public boolean isSpecial() {
		return (typeFlags & SPECIAL) != 0;
	}

	public DebugTypeRef[] getInterfaces() {
		return interfaces;
	}

	public String getSourceFile() {
		return sourceFile;
	}

	/**
	 * Row 0 of fields holds the instance fields, and rows 1 to 5 hold the static groups in the
	 * order of the getters below; the array needs six rows or the later getters throw.
	 */
	public DebugField[] getInstanceFields() {
		return fields[0];
	}

	public DebugField[] getStaticReferenceFields() {
		return fields[1];
	}

	public DebugField[] getStaticLongFields() {
		return fields[2];
	}

	public DebugField[] getStaticIntFields() {
		return fields[3];
	}

	public DebugField[] getStaticShortFields() {
		return fields[4];
	}

	public DebugField[] getStaticByteFields() {
		return fields[5];
	}
}
