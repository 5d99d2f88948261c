/*
 * Records only a local's reference type: LoadedClass gives an array type for a '[' descriptor and
 * a class type for an 'L' one.
 */
package com.bravetor.soar.loader.ir;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * A local variable of a method; its type is null unless it holds a reference.
 */
public class LocalVariable {
	@Nullable
	public final TypeRef type;

	public LocalVariable(@Nullable TypeRef type) {
		this.type = type;
	}
}
