/*
 * Wraps a MethodBody as a linked type and derives its kind, root status and run-time naming from
 * the stored name reference and its reason.
 */
package com.bravetor.soar.model;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.loader.bytecode.Code;
import com.bravetor.soar.loader.bytecode.Frame;
import com.bravetor.soar.loader.bytecode.MethodBody;
import com.bravetor.soar.loader.bytecode.SizedValue;
import com.bravetor.soar.model.ref.Origin;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * A type loaded from a class file and linked: the class body, seen by the link result and the map
 * file. Its methods are the inherited <code>frames</code>, its fields the inherited
 * <code>instanceFields</code> and <code>staticFields</code>.
 */
public abstract class LinkedType extends MethodBody
{
	/**
	 * Kind of a linked type, as written in the map file.
	 */
	public enum Kind
	{
		CLASS, INTERFACE
	}

	public LinkedType(TypeRef name, Code code, @Nullable TypeRef superName, TypeRef[] interfaces, Frame[] methods,
			SizedValue[] instanceFields, SizedValue[] staticFields)
	{
		super(name, code, superName, interfaces, methods, instanceFields, staticFields);
	}

	/**
	 * @return the type reference, which carries why the type was loaded
	 */
	public TypeRef getDescriptor()
	{
		return name;
	}

	/**
	 * isInterface returns false in this class, so getKind gives CLASS unless a subclass overrides
	 * isInterface.
	 */
	public Kind getKind()
	{
		return isInterface() ? Kind.INTERFACE : Kind.CLASS;
	}

	/**
	 * @return true when the type was named by an option or a list file rather than referenced
	 */
	public boolean isRoot()
	{
		// A root is a type whose reference reason is an Origin; ResolutionUnit collects these
		// types into its roots list.
		return name.reason instanceof Origin;
	}

	/**
	 * @return true when the type can be looked up by name at run time: the roots
	 */
	public boolean hasRuntimeName()
	{
		// Delegates to isRoot, so any change to the root rule also changes which types keep a
		// run-time name.
		return isRoot();
	}

	/**
	 * @return true: every linked type comes from a class file
	 */
	public boolean isClassOrInterface()
	{
		return true;
	}

	public boolean isInterface()
	{
		return false;
	}
}
