/*
 * Ties a method reference to its raw body and, after linking, to its decoded instructions, and can
 * rebuild bytecode from them. Start and size are copied from the body at construction.
 * Instructions stays null until the linker fills it. getLinkedCode takes each opcode from its
 * Instruction but takes the operands from the code's current bytes, so a replaced opcode overrides
 * what the bytes hold.
 */
package com.bravetor.soar.loader.bytecode;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.model.ref.MethodRef;

/**
 * One method of a class body: its reference, access flags and code range in the class file.
 * After linking, {@link #instructions} is the authoritative code.
 */
public class Frame extends InstructionNode
{
	/**
	 * Absolute offset of the first bytecode in the class file bytes.
	 */
	public final int start;

	/**
	 * Code length in bytes; 0 when the method has no Code attribute.
	 */
	public final int size;

	/**
	 * Decoded code indexed by byte offset from {@link #start}; operand bytes hold null. Set by
	 * the linker.
	 */
	@Nullable
	public Instruction[] instructions;

	/**
	 * Raw method data: handlers, line numbers, local variables, exceptions, max stack/locals.
	 */
	public final ClasspathIndexer.MethodBody body;

	public Frame(MethodRef method, ClasspathIndexer.MethodBody body)
	{
		super(method, body.accessFlags);
		this.body = body;
		this.start = body.codeOffset;
		this.size = body.codeLength;
	}

	public MethodRef getMethod()
	{
		return (MethodRef) node;
	}

	public boolean isNative()
	{
		return (flags & 0x0100) != 0;
	}

	/**
	 * @return true for a native method, which has no code
	 */
	public boolean isSkipped()
	{
		// A size of 0 also covers an abstract method, whose entry has no Code attribute.
		return isNative() || size == 0;
	}

	/**
	 * @return true for an abstract method, which has no code
	 */
	public boolean isAbstract()
	{
		return (flags & 0x0400) != 0;
	}

	/**
	 * @return the code as linked (each instruction's opcode, then its operand bytes); its pool
	 *         indices refer to the class body's current <code>code</code>. Null before linking or
	 *         without code.
	 */
	@Nullable
	public byte[] getLinkedCode()
	{
		Instruction[] ps = instructions;
		if (ps == null || ps.length == 0)
		{
			return null;
		}
		byte[] src = ps[0].method.code.data().bytes;
		byte[] out = new byte[ps.length];
		// Steps by each instruction's size, so only opcode positions are read and the null operand
		// slots are skipped.
		for (int i = 0; i < ps.length; i += ps[i].size())
		{
			System.arraycopy(src, ps[i].slot, out, i, ps[i].size());
			out[i] = ps[i].opcode;
		}
		return out;
	}

	@Override
	public void accept(NodeVisitor v)
	{
		v.visitFrame(this);
	}
}
