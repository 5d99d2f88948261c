/*
 * Ties a context local storage field of the Kernel to the origin that declared it and to an
 * optional initialization method. All three values are fixed at construction. getInitMethod
 * returns null when no initialization method was given.
 */
package com.bravetor.soar.model.kernel;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.Origin;

/**
 * A context local storage field of the Kernel and its optional initialization method.
 */
public class ContextLocalStorage {
	private final Origin origin;
	private final FieldRef field;
	@Nullable
	private final MethodRef initMethod;

	public ContextLocalStorage(Origin origin, FieldRef field, @Nullable MethodRef initMethod) {
		this.origin = origin;
		this.field = field;
		this.initMethod = initMethod;
	}

	public Origin getOrigin() {
		return origin;
	}

	public FieldRef getField() {
		return field;
	}

	@Nullable
	public MethodRef getInitMethod() {
		return initMethod;
	}
}
