/*
 * Scans the current frame for a single-operand int test or null test whose operand comes from a
 * constant load that does not sit directly before it. When the constant decides the test, the load
 * becomes a nop and the test becomes a goto or a nop. If a jump lands between the load and the
 * test, linking fails instead. The jump-target table is built only when the first test is decided.
 */
package com.bravetor.soar.loader.bytecode;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.LoaderContext;

/**
 * Folds the conditional jumps that test a constant put in place of a constant getter call: a jump
 * always taken becomes a goto, a jump never taken becomes nops, and the constant load is nopped.
 * A rewritten constant is recognised by the nops the rewrite leaves between it and its user.
 */
public class FrameRewriter extends NodeVisitor
{
	private final MethodLinker linker;

	public FrameRewriter(LoaderContext context, MethodLinker linker)
	{
		this.linker = linker;
	}

	@Override
	public void visitFrame(Frame frame)
	{
		Instruction[] ps = linker.frameInstructions();
		boolean[] targets = null;
		for (int i = 0; i < ps.length; i += ps[i].size())
		{
			Instruction p = ps[i];
			int op = p.opcode & 0xff;
			// 0x99 to 0x9e are ifeq to ifle; 0xc6 and 0xc7 are ifnull and ifnonnull.
			if (!(op >= 0x99 && op <= 0x9e) && op != 0xc6 && op != 0xc7)
			{
				continue;
			}
			Instruction load = linker.findPushedInstruction(p, true);
			if (load == null || load.index + load.size() == p.index)
			{
				continue; // not a rewritten constant
			}
			Boolean taken = decide(load, op);
			if (taken == null)
			{
				continue;
			}
			if (targets == null)
			{
				targets = jumpTargets(ps);
			}
			// Checks every byte after the load, up to and including the test itself.
			for (int k = load.index + 1; k <= p.index; k++)
			{
				// Another path reaches the test with its own value: the test cannot be dropped.
				if (targets[k])
				{
					throw new LoaderError().unremovableConstantIf(linker.describeFrame().toCharArray());
				}
			}
			linker.nopInstruction(load);
			if (taken)
			{
				// The goto keeps the jump's offset operand.
				ps[p.index] = new Instruction((byte) 0xa7, p.method, p.frame, p.slot, false);
			}
			else
			{
				linker.nopInstruction(p);
			}
		}
	}

	/**
	 * Decides a jump on the constant pushed by load.
	 *
	 * @return whether the jump is taken, or null when load pushes no known constant
	 */
	@Nullable
	private static Boolean decide(Instruction load, int op)
	{
		int loadOp = load.opcode & 0xff;
		Code code = load.method.code;
		if (op == 0xc6 || op == 0xc7)
		{
			// A String or Class constant is never null.
			boolean ref = loadOp == 0x13 && (code.hasTag(load.readU2(1), 8) || code.hasTag(load.readU2(1), 7));
			// Only an ldc_w (0x13) of a String or Class counts here, and the jump is taken only
			// for ifnonnull.
			return ref ? Boolean.valueOf(op == 0xc7) : null;
		}
		int v;
		if (loadOp >= 0x02 && loadOp <= 0x08)
		{
			// iconst_m1 to iconst_5 are 0x02 to 0x08, so subtracting 3 gives -1 to 5.
			v = loadOp - 0x03;
		}
		else if (loadOp == 0x10)
		{
			v = (byte) load.readU1(1);
		}
		else if (loadOp == 0x11)
		{
			v = load.readS2(1);
		}
		else if (loadOp == 0x13 && code.hasTag(load.readU2(1), 3))
		{
			v = code.intAt(load.readU2(1));
		}
		else
		{
			return null;
		}
		switch (op)
		{
			case 0x99: return v == 0;
			case 0x9a: return v != 0;
			case 0x9b: return v < 0;
			case 0x9c: return v >= 0;
			case 0x9d: return v > 0;
			// The default case is ifle, the only opcode the filter in visitFrame leaves unhandled.
			default: return v <= 0;
		}
	}

	/**
	 * @return for each byte index of the frame, whether a jump or switch targets it
	 */
	private static boolean[] jumpTargets(Instruction[] ps)
	{
		// The extra slot lets a target one byte past the last instruction be marked.
		boolean[] t = new boolean[ps.length + 1];
		for (int i = 0; i < ps.length; i += ps[i].size())
		{
			Instruction p = ps[i];
			int op = p.opcode & 0xff;
			// This range covers the two-operand compares, goto and jsr, all of which carry a
			// signed 2-byte offset relative to the instruction.
			if (op >= 0x99 && op <= 0xa8 || op == 0xc6 || op == 0xc7)
			{
				mark(t, i + p.readS2(1));
			}
			else if (op == 0xc8 || op == 0xc9)
			{
				mark(t, i + p.readS4(1));
			}
			else if (op == 0xaa || op == 0xab)
			{
				int b = p.switchBase();
				mark(t, i + p.readS4(b));
				// tableswitch stores default, low and high, then high - low + 1 offsets.
				// lookupswitch stores default and a pair count, then match-offset pairs, so each
				// offset sits at b + 12 + 8k.
				int n = op == 0xaa ? p.readS4(b + 8) - p.readS4(b + 4) + 1 : p.readS4(b + 4);
				for (int k = 0; k < n; k++)
				{
					mark(t, i + p.readS4(op == 0xaa ? b + 12 + 4 * k : b + 12 + 8 * k));
				}
			}
		}
		return t;
	}

	private static void mark(boolean[] t, int target)
	{
		if (target >= 0 && target < t.length)
		{
			t[target] = true;
		}
	}
}
