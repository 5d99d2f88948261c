/*
 * Lets a holder of field, method, type and special-type references walk them with a visitor, using
 * one callback per reference kind.
 */
package com.bravetor.soar.loader.require;

import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.SpecialTypeRef;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * A set of references that can be visited.
 */
public interface RefContainer {

	void accept(Visitor visitor);

	/**
	 * A visitor must implement all four callbacks; ResolutionUnit uses only visitType and leaves
	 * the other three empty.
	 */
	interface Visitor {
		void visitField(FieldRef field);

		void visitMethod(MethodRef method);

		void visitType(TypeRef type);

		void visitSpecialType(SpecialTypeRef type);
	}
}
