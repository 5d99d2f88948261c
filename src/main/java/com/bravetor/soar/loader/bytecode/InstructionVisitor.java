package com.bravetor.soar.loader.bytecode;

/**
 * Receives decoded instructions, one method per opcode group (see {@link Instruction#dispatch}).
 */
public interface InstructionVisitor
{
	/** nop */
	void visitNop(Instruction p);

	/** aconst_null to sipush */
	void visitConstant(Instruction p);

	/** ldc, ldc_w, ldc2_w */
	void visitLdc(Instruction p);

	/** iload to aload_3 */
	void visitLocalLoad(Instruction p);

	/** iaload to saload */
	void visitArrayLoad(Instruction p);

	/** istore to astore_3 */
	void visitLocalStore(Instruction p);

	/** iastore to sastore */
	void visitArrayStore(Instruction p);

	/** pop to swap */
	void visitStack(Instruction p);

	/** iadd to lxor */
	void visitArithmetic(Instruction p);

	/** iinc */
	void visitIncrement(Instruction p);

	/** i2l to i2s */
	void visitConversion(Instruction p);

	/** lcmp to dcmpg */
	void visitComparison(Instruction p);

	/** conditional jumps: ifeq to if_acmpne, ifnull, ifnonnull */
	void visitConditionalJump(Instruction p);

	/** goto, goto_w */
	void visitGoto(Instruction p);

	/** jsr, ret, jsr_w */
	void visitSubroutine(Instruction p);

	/** tableswitch, lookupswitch */
	void visitSwitch(Instruction p);

	/** ireturn to return */
	void visitReturn(Instruction p);

	/** getstatic, getfield */
	void visitFieldRead(Instruction p);

	/** putstatic, putfield */
	void visitFieldWrite(Instruction p);

	/** invokevirtual to invokeinterface */
	void visitInvoke(Instruction p);

	/** invokedynamic */
	void visitInvokeDynamic(Instruction p);

	/** new */
	void visitNew(Instruction p);

	/** newarray, anewarray */
	void visitNewArray(Instruction p);

	/** arraylength */
	void visitArrayLength(Instruction p);

	/** athrow */
	void visitThrow(Instruction p);

	/** checkcast, instanceof */
	void visitTypeCheck(Instruction p);

	/** monitorenter, monitorexit */
	void visitMonitor(Instruction p);

	/** wide prefix */
	void visitWide(Instruction p);

	/** multianewarray */
	void visitMultiNewArray(Instruction p);
}
