/*
 * Describes a Kernel type as laid out in the Kernel image: its kind, name, supertypes, methods
 * split into static, virtual and abstract arrays, instance and static fields, sizes and flags.
 * Most parts are public final fields stored as given, and only the name and super type go through
 * getters. The constructor does not set method owners, so attachMethods must be called for each
 * method array that should point back at this type.
 */
package com.bravetor.soar.model;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * A type of the Kernel with its members, as the Kernel image laid it out.
 */
public class TypeDefinition {
	public enum Kind {
		CLASS, INTERFACE
	}

	public final ClasspathEntry source;
	public final Kind kind;
	private final TypeRef name;
	public final int modifiers;
	@Nullable
	private final TypeRef superType;
	public final TypeRef[] interfaces;
	public final MethodDefinition[] staticMethods;
	public final MethodDefinition[] virtualMethods;
	public final MethodDefinition[] abstractMethods;
	public final FieldDefinition[] fields;
	public final StaticFieldDefinition[] staticFields;
	/** true for a type the Kernel build generated itself */
	public final boolean synthetic;
	public final int instanceSize;
	public final int staticSize;
	public final int typeFlags;

	public TypeDefinition(ClasspathEntry source, Kind kind, TypeRef name, int modifiers, @Nullable TypeRef superType,
			TypeRef[] interfaces, MethodDefinition[] staticMethods, MethodDefinition[] virtualMethods,
			MethodDefinition[] abstractMethods, FieldDefinition[] fields, StaticFieldDefinition[] staticFields,
			boolean synthetic, int instanceSize, int staticSize, int typeFlags) {
		this.source = source;
		this.kind = kind;
		this.name = name;
		this.modifiers = modifiers;
		this.superType = superType;
		this.interfaces = interfaces;
		this.staticMethods = staticMethods;
		this.virtualMethods = virtualMethods;
		this.abstractMethods = abstractMethods;
		this.fields = fields;
		this.staticFields = staticFields;
		this.synthetic = synthetic;
		this.instanceSize = instanceSize;
		this.staticSize = staticSize;
		this.typeFlags = typeFlags;
	}

	/** Links each method back to this type. */
	public void attachMethods(MethodDefinition[] methods) {
		// Overwrites owner on every method in the array, even one already attached to another
		// type. An empty array does nothing.
		for (MethodDefinition m : methods) {
			m.owner = this;
		}
	}

	public TypeRef getName() {
		return name;
	}

	@Nullable
	public TypeRef getSuperType() {
		return superType;
	}
}
