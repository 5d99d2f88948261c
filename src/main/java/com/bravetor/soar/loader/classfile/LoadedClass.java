/*
 * Converts a method's decoded instructions into the node tree that code checks walk. getCode maps
 * each instruction through node, keeping their order, and then appends one CatchNode per typed
 * handler. It also types the local variables from their descriptors and wraps everything in a
 * single block. node picks the node kind from ascending opcode ranges; for instructions that name
 * a class, field or method, it reads the constant pool through Code. Every reference made for one
 * method shares the same MethodRefReason.
 */
package com.bravetor.soar.loader.classfile;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.loader.bytecode.Code;
import com.bravetor.soar.loader.bytecode.ExceptionHandler;
import com.bravetor.soar.loader.bytecode.Frame;
import com.bravetor.soar.loader.bytecode.Instruction;
import com.bravetor.soar.loader.bytecode.MethodBody;
import com.bravetor.soar.loader.bytecode.TypeRefs;
import com.bravetor.soar.loader.code.CodeProvider;
import com.bravetor.soar.loader.ir.Block;
import com.bravetor.soar.loader.ir.CodeBody;
import com.bravetor.soar.loader.ir.LocalVariable;
import com.bravetor.soar.loader.ir.constant.ClassConstant;
import com.bravetor.soar.loader.ir.constant.DoubleConstant;
import com.bravetor.soar.loader.ir.constant.FloatConstant;
import com.bravetor.soar.loader.ir.constant.IntConstant;
import com.bravetor.soar.loader.ir.constant.LongConstant;
import com.bravetor.soar.loader.ir.node.*;
import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.MethodRefReason;
import com.bravetor.soar.model.ref.Reason;
import com.bravetor.soar.model.ref.TypeRef;

import java.util.ArrayList;

/**
 * A class being linked, as the code checks see it. The code of a method is built from the
 * instructions the linker decoded (constant getters already rewritten): one block holding a flat
 * list with one node per instruction, then a catch node per typed exception handler. Names are
 * interned in the run's pool.
 */
public class LoadedClass implements CodeProvider {
	/** element descriptor of each newarray type code, from 4 (boolean) to 11 (long) */
	private static final String BASE_TYPES = "ZCFDBSIJ";

	/**
	 * body.code is the constant pool read by every node; pool is passed to TypeRefs too, so
	 * element names of array types land in the same interner.
	 */
	private final MethodBody body;
	private final ByteInterner pool;

	public LoadedClass(MethodBody body, ByteInterner pool) {
		this.body = body;
		this.pool = pool;
	}

	@Override
	@Nullable
	public CodeBody getCode(Frame frame) {
		Instruction[] instructions = frame.instructions;
		// A method with no decoded instructions, or one that is skipped or abstract, gets null,
		// which CodeProvider callers take as no code.
		if (instructions == null || frame.isSkipped() || frame.isAbstract()) {
			return null;
		}
		Reason reason = new MethodRefReason(frame.getMethod());
		ArrayList<Expression> nodes = new ArrayList<>();
		for (Instruction p : instructions) {
			// Null slots and instructions that yield no node add nothing, so the list can be
			// shorter than the instruction array.
			Expression e = p == null ? null : node(p, reason);
			if (e != null) {
				nodes.add(e);
			}
		}
		for (ExceptionHandler h : frame.body.getHandlers()) {
			// A handler with a null type gets no CatchNode, and catch nodes always come after
			// every instruction node.
			if (h.type != null) {
				nodes.add(new CatchNode(h.type));
			}
		}
		com.bravetor.soar.loader.bytecode.LocalVariable[] table = frame.body.localVariables;
		LocalVariable[] locals = new LocalVariable[table == null ? 0 : table.length];
		for (int i = 0; i < locals.length; i++) {
			byte[] d = table[i].descriptor;
			TypeRef type = null;
			// A '[' descriptor becomes an array type and an 'L' one a class type built from the
			// bytes between 'L' and the final ';'; primitive locals keep a null type.
			if (d[0] == '[') {
				type = TypeRefs.createSpecial(d, pool, reason);
			} else if (d[0] == 'L') {
				type = new TypeRef(pool.intern(d, 1, d.length - 1), reason);
			}
			locals[i] = new LocalVariable(type);
		}
		Expression[] list = nodes.toArray(new Expression[nodes.size()]);
		// With no nodes the list is empty and lastIndex is -1; likewise lastLocalIndex is -1 when
		// there is no local table.
		Block block = new Block(new ExpressionListNode(list, list.length - 1), null);
		return new CodeBody(new Block[] { block }, locals, locals.length - 1);
	}

	/** @return the node of an instruction, or null for one that has none (nop, stack, wide...) */
	@Nullable
	private Expression node(Instruction p, Reason r) {
		// The mask turns the signed byte into an opcode from 0 to 255; the branches below test
		// rising upper bounds, so each relies on the earlier ones having taken the lower opcodes,
		// and reordering them changes the mapping.
		int op = p.opcode & 0xff;
		Code code = body.code;
		if (op < 0x02) {
			return null;
		} else if (op <= 0x08 || op == 0x10 || op == 0x11) {
			return new IntConstant();
		} else if (op <= 0x0a) {
			return new LongConstant();
		} else if (op <= 0x0d) {
			return new FloatConstant();
		} else if (op <= 0x0f) {
			return new DoubleConstant();
		} else if (op <= 0x14) {
			// 0x12 reads a one-byte pool index and 0x13 and 0x14 read a two-byte one, each
			// starting right after the opcode.
			int i = op == 0x12 ? p.readU1(1) : p.readU2(1);
			if (code.hasTag(i, 7)) {
				return new ClassConstant(type(code.entryName(i, pool), r));
			}
			// Tags 3 to 6 are the Integer, Float, Long and Double entries that WritableCode
			// writes; any other tag, such as a String entry, gives no node.
			return code.hasTag(i, 3) ? new IntConstant() : code.hasTag(i, 4) ? new FloatConstant()
					: code.hasTag(i, 5) ? new LongConstant() : code.hasTag(i, 6) ? new DoubleConstant() : null;
		} else if (op <= 0x2d) {
			return new LocalLoadNode();
		} else if (op <= 0x35) {
			return new ArrayLoadNode();
		} else if (op <= 0x4e || op == 0x84) {
			return new LocalStoreNode();
		} else if (op <= 0x56) {
			return new ArrayStoreNode();
		} else if (op <= 0x5f) {
			// Opcodes 0x57 to 0x5f, the stack shuffles, give no node.
			return null;
		} else if (op <= 0x73 || (op >= 0x78 && op <= 0x83)) {
			return new BinaryOperationNode();
		} else if (op <= 0x93) {
			return new UnaryOperationNode();
		} else if (op <= 0x98) {
			return new ComparisonNode();
		} else if (op <= 0xa6 || op == 0xc6 || op == 0xc7) {
			return new ConditionalJumpNode();
		} else if (op <= 0xa9 || op == 0xc8 || op == 0xc9) {
			return new GotoNode();
		} else if (op <= 0xab) {
			return new SwitchNode();
		} else if (op <= 0xb1) {
			return new ReturnNode();
		} else if (op <= 0xb9) {
			// Opcodes 0xb2 to 0xb9 all carry a two-byte member entry index; from 0xb6 on they are
			// invokes, and below that they are field accesses in the order getstatic, putstatic,
			// getfield, putfield.
			int i = p.readU2(1);
			TypeRef owner = type(code.memberOwner(i, pool), r);
			byte[] name = code.memberName(i, pool);
			byte[] descriptor = code.memberDescriptor(i, pool);
			if (op >= 0xb6) {
				return new InvokeNode(new MethodRef(owner, name, descriptor, r));
			}
			FieldRef field = new FieldRef(owner, name, descriptor, r);
			return op == 0xb2 ? new StaticFieldReadNode(field) : op == 0xb3 ? new StaticFieldWriteNode(field)
					: op == 0xb4 ? new FieldReadNode(field) : new FieldWriteNode(field);
		}
		switch (op) {
		case 0xbb:
			return new NewInstanceNode(type(code.entryName(p.readU2(1), pool), r));
		case 0xbc:
			// The type code indexes BASE_TYPES from 4, so code 10 picks 'I' and gives "[I"; a code
			// outside 4 to 11 makes charAt throw.
			byte[] d = { '[', (byte) BASE_TYPES.charAt(p.readU1(1) - 4) };
			return new NewArrayNode(TypeRefs.createSpecial(pool.intern(d), pool, r));
		case 0xbd:
			byte[] element = code.entryName(p.readU2(1), pool);
			// A class name "a/B" (3 bytes) becomes "[La/B;" (6 bytes), while an array name such as
			// "[I" only gains one '[' and becomes "[[I".
			byte[] descriptor = new byte[element[0] == '[' ? element.length + 1 : element.length + 3];
			descriptor[0] = '[';
			if (element[0] == '[') {
				System.arraycopy(element, 0, descriptor, 1, element.length);
			} else {
				descriptor[1] = 'L';
				System.arraycopy(element, 0, descriptor, 2, element.length);
				descriptor[descriptor.length - 1] = ';';
			}
			return new NewArrayNode(TypeRefs.createSpecial(pool.intern(descriptor), pool, r));
		case 0xc5:
			// This entry already names the full array type, so it goes through type unchanged.
			return new NewArrayNode(type(code.entryName(p.readU2(1), pool), r));
		case 0xbe:
			return new ArrayLengthNode();
		case 0xbf:
			return new ThrowNode();
		case 0xc0:
			return new CheckCastNode(type(code.entryName(p.readU2(1), pool), r));
		case 0xc1:
			return new InstanceOfNode(type(code.entryName(p.readU2(1), pool), r));
		case 0xc2:
		case 0xc3:
			return new MonitorNode();
		default:
			return null; // wide prefix, invokedynamic, breakpoint
		}
	}

	/** @return the type a class entry names: an array type for an array descriptor */
	private TypeRef type(byte[] name, Reason r) {
		// Class entries hold either an internal name or, for arrays, a descriptor starting with
		// '['; only the latter goes through TypeRefs.
		return name[0] == '[' ? TypeRefs.createSpecial(name, pool, r) : new TypeRef(name, r);
	}
}
