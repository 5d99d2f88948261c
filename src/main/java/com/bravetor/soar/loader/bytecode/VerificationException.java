/*
 * Carries the instruction whose opcode could not be decoded, so a caller can read it back through
 * getInstruction.
 */
package com.bravetor.soar.loader.bytecode;

/**
 * Thrown when an instruction cannot be decoded (unsupported opcode).
 */
public class VerificationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final Instruction instruction;

	public VerificationException(Instruction instruction)
	{
		// The mask prints the opcode unsigned, so byte -70 shows as 186.
		super("Unsupported opcode " + (instruction.opcode & 0xff));
		this.instruction = instruction;
	}

	public Instruction getInstruction()
	{
		return instruction;
	}
}
