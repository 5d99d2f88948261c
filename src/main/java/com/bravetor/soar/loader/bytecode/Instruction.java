/*
 * Pairs an opcode with its position and reads its operands big-endian at slot plus an offset,
 * where offset 1 is the first byte after the opcode. size() works out the length from the opcode,
 * the wide flag and, for switches, the padding and the counts read from the bytes. Callers walk a
 * frame by adding size() to the index.
 */
package com.bravetor.soar.loader.bytecode;

/**
 * One decoded JVM instruction of a frame. The opcode is the one given at construction (a
 * replacement keeps it even where the bytes still hold the old one); operands are read from the
 * current bytes of the method's code at call time.
 */
public class Instruction
{
	public final byte opcode;

	/**
	 * Byte offset from the start of the frame's code.
	 */
	public final int index;

	/**
	 * Absolute position of the opcode byte in the code bytes.
	 */
	public final int slot;

	/**
	 * True when the instruction follows a wide prefix.
	 */
	public final boolean wide;

	final MethodBody method;
	final Frame frame;

	public Instruction(byte opcode, MethodBody method, Frame frame, int slot, boolean wide)
	{
		this.opcode = opcode;
		this.method = method;
		this.frame = frame;
		this.slot = slot;
		// Slot 120 in a frame starting at 100 gives index 20.
		this.index = slot - frame.start;
		this.wide = wide;
	}

	public char readU1(int off)
	{
		return (char) method.code.data().readU1(slot + off);
	}

	public char readU2(int off)
	{
		return (char) method.code.data().readU2(slot + off);
	}

	public short readS2(int off)
	{
		// The cast reinterprets the unsigned value, so 0xFFFE becomes -2.
		return (short) readU2(off);
	}

	public int readS4(int off)
	{
		return (readU2(off) << 16) | readU2(off + 2);
	}

	/**
	 * @return the offset of the first 4-byte operand of a switch, after the padding
	 */
	int switchBase()
	{
		// Switch operands are 4-byte aligned from the start of the code. At index 5, two padding
		// bytes follow, so the base is 3 and the operands start at index 8.
		return 1 + (3 - (index & 3));
	}

	/**
	 * @return the length in bytes of the instruction with its operands (the wide prefix is its
	 *         own instruction of size 1)
	 */
	public int size()
	{
		int op = opcode & 0xff;
		if (wide)
		{
			// A wide iinc carries a u2 index and an s2 constant; other wide instructions carry
			// only a u2 index.
			return op == 0x84 ? 5 : 3;
		}
		switch (op)
		{
			case 0x10: case 0x12: case 0x15: case 0x16: case 0x17: case 0x18: case 0x19:
			case 0x36: case 0x37: case 0x38: case 0x39: case 0x3a: case 0xa9: case 0xbc:
				return 2;
			case 0x11: case 0x13: case 0x14: case 0x84: case 0xb2: case 0xb3: case 0xb4: case 0xb5:
			case 0xb6: case 0xb7: case 0xb8: case 0xbb: case 0xbd: case 0xc0: case 0xc1: case 0xc6:
			case 0xc7:
				return 3;
			case 0xc5:
				return 4;
			case 0xb9: case 0xba: case 0xc8: case 0xc9:
				return 5;
			case 0xaa:
			{
				int b = switchBase();
				// At index 0 with low 0 and high 2, the base is 4, so the size is 4 + 12 + 3 * 4 =
				// 28 bytes.
				return b + 12 + 4 * (readS4(b + 8) - readS4(b + 4) + 1);
			}
			case 0xab:
			{
				int b = switchBase();
				return b + 8 + 8 * readS4(b + 4);
			}
			default:
				// The unlisted branches 0x99 to 0xa8 carry a 2-byte offset; every other unlisted
				// opcode has no operand.
				return op >= 0x99 && op <= 0xa8 ? 3 : 1;
		}
	}

	/**
	 * Calls the visitor method of this opcode's group.
	 *
	 * @throws VerificationException for an opcode that is not a JVM instruction
	 */
	public void dispatch(InstructionVisitor v)
	{
		int op = opcode & 0xff;
		// The chain depends on its order, because each <= test sees only opcodes above the
		// previous branch. ifnull, ifnonnull, goto_w and jsr_w lie past monitorexit, so earlier
		// branches must catch them, and anything from 0xca up throws.
		if (op == 0x00) v.visitNop(this);
		else if (op <= 0x11) v.visitConstant(this);
		else if (op <= 0x14) v.visitLdc(this);
		else if (op <= 0x2d) v.visitLocalLoad(this);
		else if (op <= 0x35) v.visitArrayLoad(this);
		else if (op <= 0x4e) v.visitLocalStore(this);
		else if (op <= 0x56) v.visitArrayStore(this);
		else if (op <= 0x5f) v.visitStack(this);
		else if (op <= 0x83) v.visitArithmetic(this);
		else if (op == 0x84) v.visitIncrement(this);
		else if (op <= 0x93) v.visitConversion(this);
		else if (op <= 0x98) v.visitComparison(this);
		else if (op <= 0xa6 || op == 0xc6 || op == 0xc7) v.visitConditionalJump(this);
		else if (op == 0xa7 || op == 0xc8) v.visitGoto(this);
		else if (op <= 0xa9 || op == 0xc9) v.visitSubroutine(this);
		else if (op <= 0xab) v.visitSwitch(this);
		else if (op <= 0xb1) v.visitReturn(this);
		else if (op == 0xb2 || op == 0xb4) v.visitFieldRead(this);
		else if (op <= 0xb5) v.visitFieldWrite(this);
		else if (op <= 0xb9) v.visitInvoke(this);
		else if (op == 0xba) v.visitInvokeDynamic(this);
		else if (op == 0xbb) v.visitNew(this);
		else if (op <= 0xbd) v.visitNewArray(this);
		else if (op == 0xbe) v.visitArrayLength(this);
		else if (op == 0xbf) v.visitThrow(this);
		else if (op <= 0xc1) v.visitTypeCheck(this);
		else if (op <= 0xc3) v.visitMonitor(this);
		else if (op == 0xc4) v.visitWide(this);
		else if (op == 0xc5) v.visitMultiNewArray(this);
		else throw new VerificationException(this);
	}

	@Override
	public String toString()
	{
		return index + ": " + BytecodeNames.names[opcode & 0xff];
	}
}
