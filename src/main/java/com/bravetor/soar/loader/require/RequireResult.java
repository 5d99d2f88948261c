/*
 * Holds the four ref arrays produced by a require file. accept visits them in a fixed order:
 * types, special types, methods, then fields. emitTo uses accept to register required types with
 * the indexer: each plain type, the owner of each method and field, and the referenced type of a
 * special type when it has one.
 */
package com.bravetor.soar.loader.require;

import com.bravetor.soar.loader.bytecode.ClasspathIndexer;
import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.SpecialTypeRef;
import com.bravetor.soar.model.ref.TypeRef;

public class RequireResult implements RefContainer{
	public TypeRef[] types;
	public SpecialTypeRef[] specialTypes;
	public MethodRef[] methods;
	public FieldRef[] fields;

	public RequireResult(final TypeRef[] types, final SpecialTypeRef[] specialTypes, final MethodRef[]methods, final FieldRef[] fields) {
		this.types = types;
		this.specialTypes = specialTypes;
		this.methods = methods;
		this.fields = fields;
	}

	public void emitTo( final ClasspathIndexer indexer) {
		accept(new RefContainer.Visitor() {

			@Override
			public void visitField(FieldRef field) {
				indexer.addRequiredType(field.getOwner());
			}

			@Override
			public void visitMethod(MethodRef method) {
				indexer.addRequiredType(method.getOwner());
			}

			@Override
			public void visitType(TypeRef type) {
				indexer.addRequiredType(type);
			}

			@Override
			public void visitSpecialType(SpecialTypeRef type) {
				// A special type without a referenced type adds nothing to the indexer.
				if (type.hasReferencedType()) {
					indexer.addRequiredType(type.getReferencedType());
				}
			}
		});
	}

	@Override
	public void accept(final RefContainer.Visitor visitor) {
		for (TypeRef type : types) {
			visitor.visitType(type);
		}
		for (SpecialTypeRef type : specialTypes) {
			visitor.visitSpecialType(type);
		}
		for (MethodRef method : methods) {
			visitor.visitMethod(method);
		}
		for (FieldRef field : fields) {
			visitor.visitField(field);
		}
	}
}
