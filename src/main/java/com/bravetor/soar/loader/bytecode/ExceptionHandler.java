/*
 * Stores one entry of a method's exception table as final values, set once by the constructor with
 * no checks on the range or offsets.
 */
package com.bravetor.soar.loader.bytecode;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * An entry of a method's exception table; a null type catches everything.
 */
public class ExceptionHandler
{
	public final int start;
	public final int end;
	public final int handler;
	@Nullable
	public final TypeRef type;

	public ExceptionHandler(int start, int end, int handler, @Nullable TypeRef type)
	{
		this.start = start;
		this.end = end;
		this.handler = handler;
		this.type = type;
	}
}
