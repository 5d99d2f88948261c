/*
 * Records a constant getter call that the linker replaced. It keeps the constant, a new reference
 * to the called getter, and the calling method.
 */
package com.bravetor.soar.loader.bytecode;

import com.bravetor.soar.loader.constant.Constant;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.ReferencedBy;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * A constant getter call that the linker replaced by its constant: the source of the compiler's
 * inline declarations.
 */
public class InlinedConstant
{
	/**
	 * The constant: its key, value and the list file that defines it.
	 */
	public final Constant constant;

	/**
	 * The getter called; its name gives the constant's type.
	 */
	public final MethodRef getter;

	/**
	 * The method holding the call.
	 */
	public final MethodRef member;

	public InlinedConstant(Constant constant, byte[] owner, byte[] name, byte[] descriptor, MethodRef member)
	{
		this.constant = constant;
		// The getter's owner type is marked as referenced by the class that owns the calling
		// method, and the reference reuses that method's reason.
		this.getter = new MethodRef(new TypeRef(owner, new ReferencedBy(member.getOwner())), name, descriptor, member.reason);
		this.member = member;
	}
}
