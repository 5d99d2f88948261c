/*
 * Represents a loaded class in the linked model. It passes every part to LinkedType unchanged and
 * routes visitors to visitClassBody.
 */
package com.bravetor.soar.loader.bytecode;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.model.LinkedType;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * The body of a loaded class.
 */
public class ClassBody extends LinkedType
{
	public ClassBody(TypeRef name, Code code, @Nullable TypeRef superName, TypeRef[] interfaces, Frame[] methods,
			SizedValue[] instanceFields, SizedValue[] staticFields)
	{
		super(name, code, superName, interfaces, methods, instanceFields, staticFields);
	}

	@Override
	public boolean isAbstract()
	{
		// 0x0400 is the class file's ACC_ABSTRACT flag.
		return (accessFlags & 0x0400) != 0;
	}

	@Override
	public void accept(NodeVisitor v)
	{
		v.visitClassBody(this);
	}
}
