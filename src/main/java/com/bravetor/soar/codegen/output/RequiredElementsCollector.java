/*
 * Visits the references that the compiler, the runtime and the Kernel API depend on, and has the
 * compiler keep each one. The loader's field, method and type references are first converted to
 * model references through the compilation unit. Array types are then registered with the
 * compiler, class types are resolved, kept and marked referenced, and members are kept.
 */
package com.bravetor.soar.codegen.output;

import com.bravetor.soar.codegen.AbstractCompiler;
import com.bravetor.soar.loader.require.RefContainer;
import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.SpecialTypeRef;
import com.bravetor.soar.model.ref.TypeRef;
import com.bravetor.soar.model.refs.ArrayTypeRef;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.MemberRef;

/**
 * Keeps what the compiler, the runtime and the Kernel API require.
 */
public class RequiredElementsCollector implements RefContainer.Visitor {
    private final AbstractCompiler compiler;

    public RequiredElementsCollector(AbstractCompiler compiler) {
        this.compiler = compiler;
    }

    public void addArrayType(ArrayTypeRef type) {
        compiler.addArrayType(type);
    }

    /** Keeps the type, named: it must be linked. */
    public void addClassType(ClassTypeRef type) {
        // The order matters: the reference is resolved to a type, the compiler keeps that type,
        // and the kept type is marked referenced.
        compiler.keepType(compiler.resolveType(type)).markReferenced();
    }

    public void addMember(MemberRef member) {
        compiler.keepMember(member);
    }

    @Override
    public void visitField(FieldRef field) {
        // Fields and methods both become plain member references before they are kept.
        addMember(compiler.getUnit().toMemberRef(field));
    }

    @Override
    public void visitMethod(MethodRef method) {
        addMember(compiler.getUnit().toMemberRef(method));
    }

    @Override
    public void visitType(TypeRef type) {
        // Converts the loader's type reference into the model's reference.
        com.bravetor.soar.model.refs.TypeRef t = compiler.getUnit().toTypeRef(type);
        // Anything that is not an array is cast to a class type. Any other kind of type would
        // throw ClassCastException.
        if (t instanceof ArrayTypeRef) addArrayType((ArrayTypeRef) t);
        else addClassType((ClassTypeRef) t);
    }

    @Override
    public void visitSpecialType(SpecialTypeRef type) {
        // Special types follow exactly the same path as ordinary types.
        visitType(type);
    }
}
