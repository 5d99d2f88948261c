/*
 * Represents a loaded interface, passing every part to LinkedType unchanged. It reports itself as
 * abstract and as an interface without reading the access flags, and routes visitors to
 * visitInterfaceBody.
 */
package com.bravetor.soar.loader.bytecode;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.model.LinkedType;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * The body of a loaded interface.
 */
public class InterfaceBody extends LinkedType
{
	public InterfaceBody(TypeRef name, Code code, @Nullable TypeRef superName, TypeRef[] interfaces, Frame[] methods,
			SizedValue[] instanceFields, SizedValue[] staticFields)
	{
		super(name, code, superName, interfaces, methods, instanceFields, staticFields);
	}

	@Override
	public boolean isAbstract()
	{
		return true;
	}

	@Override
	public boolean isInterface()
	{
		return true;
	}

	@Override
	public void accept(NodeVisitor v)
	{
		v.visitInterfaceBody(this);
	}
}
