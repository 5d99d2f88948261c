package com.bravetor.soar.loader.bytecode;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.LoaderException;

/**
 * Links method bodies: registers the referenced types, replaces constant getter calls by
 * constants and removes assertion code.
 * 
 */
public class MethodLinker extends NodeVisitor implements InstructionVisitor
{

	/**
	 * Context for this loader.
	 */
	private final LoaderContext context;

	/**
	 * Classpath indexer.
	 */
	private final ClasspathIndexer indexer;

	/**
	 * Whether assertion code should be left untouched.
	 */
	private final boolean keepAssertions;

	/**
	 * Visitor applied to the frames that have been rewritten.
	 */
	private final FrameRewriter visitor;

	/**
	 * Name of the field holding the assertion status.
	 */
	private final byte[] assertionsDisabledName;

	/**
	 * Owner of the constant getter methods.
	 */
	private final byte[] constantsOwner;

	/**
	 * Method being processed.
	 */
	@Nullable
	private MethodBody method;

	/**
	 * Frame being processed.
	 */
	@Nullable
	private Frame frame;

	/**
	 * Assertion code being tracked in the current frame.
	 */
	@Nullable
	private PendingCheck pendingCheck;

	/**
	 * <code>true</code> if a rewrite has actually occurred, <code>false</code> otherwise.
	 */
	private boolean hasRewrites;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            context
	 * @param indexer
	 *            classpath indexer
	 */
	public MethodLinker(LoaderContext context, ClasspathIndexer indexer)
	{
		// When keepAssertions is set, every assertion hook below returns
		// early and assertion code stays in place. The names are read once here. All later name
		// tests use ==, so they match only the same pooled arrays that bytePool hands out.
		this.context = context;
		this.indexer = indexer;
		this.keepAssertions = context.getOptions().keepAssertions;
		this.visitor = new FrameRewriter(context, this);
		this.assertionsDisabledName = context.wellKnownNames().assertionsDisabledName;
		this.constantsOwner = context.wellKnownNames().constantsOwner;
	}

	/**
	 * Get the current frame being processed.
	 * 
	 * @return the current frame
	 */
	protected Frame currentFrame()
	{
		// Valid only while a frame is being visited; outside visitFrame the field may be null or
		// still hold the last frame visited.
		Frame current = frame;
		assert current != null;
		return current;
	}

	/**
	 * Get the current method being processed.
	 * 
	 * @return current method
	 */
	protected MethodBody currentMethod()
	{
		MethodBody current = method;
		assert current != null;
		return current;
	}

	@Override
	public void visitClassBody(ClassBody body)
	{
		linkMethod(body);
	}

	@Override
	public void visitInterfaceBody(InterfaceBody body)
	{
		linkMethod(body);
	}

	/**
	 * Link a method body.
	 * 
	 * @param body
	 *            method to be processed.
	 */
	public void linkMethod(MethodBody body)
	{
		// Set before the frames are visited, because currentMethod() and everything built on it
		// read this field.
		this.method = body;

		com.bravetor.soar.common.WellKnownNames env = context.wellKnownNames();
		Code code = body.code;
		// Entries are scanned from the last one down to index 0. Tag 7 is the class file Class
		// entry.
		int i = code.entryCount();
		// register the types referenced by class entries
		while (--i >= 0)
		{
			if (code.hasTag(i, 7))
			{
				// Arrays of primitives unwrap to null and register no type.
				byte[] typeName = unwrapArrayDescriptor(code.entryName(i, env.bytePool()));
				if (typeName != null)
				{
					indexer.addType(new com.bravetor.soar.model.ref.TypeRef(
							typeName,
							new com.bravetor.soar.model.ref.ReferencedBy(body.name)));
				}
			}
		}

		Frame[] frames = body.frames;
		for (Frame frame : frames)
		{
			try
			{
				frame.accept(this);
			} catch (VerificationException e)
			{
				// A verification failure is reported against the frame still current, so the
				// message names the member being linked.
				throw new LoaderException().unsupportedOpcode(e.getInstruction().opcode, describeFrame());
			}
		}
	}

	/**
	 * Unwrap an array descriptor and return a type -- if there is any -- found on it.
	 * <p>
	 * For example, this method will return <code>java/lang/Object</code> from the parameter
	 * <code>[Ljava/lang/Object;</code>.
	 * 
	 * @param name
	 *            the array's constant name
	 * @return a byte array representing its type, or <code>null</code> for an array of
	 *         primitives
	 */
	@Nullable
	private byte[] unwrapArrayDescriptor(byte[] name)
	{
		// A name not starting with '[' is a plain class name and is returned unchanged.
		if (name[0] != '[')
		{
			return name;
		}
		int n = name.length;
		int i = 0;
		while (name[i] == '[')
		{
			i++;
		}
		int j = i;
		// For "[[I" the loop stops at 'I' and null is returned. For "[[Ljava/lang/Object;" j is 2,
		// the index of 'L', and the slice starts right after it.
		if (name[i] != 'L')
		{
			return null;
		}
		// we have an object: return a sub-array
		return context.wellKnownNames().bytePool().intern(name, j+1, n-1);
	}

	/**
	 * Get a Code instance for a methods code in writable form.
	 * @param body method body
	 * @return code data
	 */
	private WritableCode writableCodeOf(MethodBody body)
	{
		Code code = body.code;
		CodeData data = code.data();
		// data() returning the code itself means it is not yet writable. It is wrapped once and
		// stored back into body.code, so later calls get the same copy, and constants added to it
		// accumulate there.
		if (data == code)
		{
			return (WritableCode)(body.code = new WritableCode(data));
		}
		return (WritableCode)code;
	}

	/**
	 * Get a Code instance for the current method's body -- in writable form.
	 * @return code data
	 */
	private WritableCode writableCode()
	{
		return writableCodeOf(currentMethod());
	}

	@Override
	public void visitFrame(Frame frame)
	{
		// Skipped and dead frames return before any state is reset, so frame and pendingCheck keep
		// their previous values.
		if (frame.isSkipped() || frame.isAbstract())
		{
			return;
		}

		this.frame = frame;
		// Tracking is per frame: an assertion started in one frame can never be completed in
		// another.
		this.pendingCheck = null;
		this.hasRewrites = false;

		int size = frame.size;
		// The array is indexed by byte offset from the frame start. Only the first byte of each
		// instruction gets an entry, and operand bytes stay null. Offsets given to
		// relativeInstruction are therefore byte distances.
		Instruction[] instructions = frame.instructions = new Instruction[size];
		byte[] bytes = currentMethod().code.data().bytes;
		int start = frame.start;
		int end = start+size;
		int index = 0;
		while (start < end)
		{
			byte b = bytes[start];
			// 0xc4 is the wide prefix. It gets its own one-byte entry, and the opcode after it is
			// created as a wide instruction.
			boolean wide = b == (byte)0xc4;
			if (wide)
			{
				instructions[index++] = createInstruction(b, start, false);
				start++;
				b = bytes[start];
			}
			Instruction p = createInstruction(b, start, wide);
			instructions[index] = p;
			// Dispatch happens before later entries are filled, so visitors looking backwards only
			// see instructions already decoded.
			p.dispatch(this);
			int s = p.size();
			index += s;
			start += s;
		}

		// The rewriter runs only when a constant getter call was replaced; assertion removal alone
		// does not set hasRewrites.
		if (hasRewrites)
		{
			frame.accept(visitor);
		}
	}

	/**
	 * Create a new instruction.
	 * 
	 * @param b
	 *            opcode
	 * @param pc
	 *            start position of the operands
	 * @param wide
	 *            whether the instruction is a wide one or not
	 * @return the instruction instance
	 */
	private Instruction createInstruction(byte b, int pc, boolean wide)
	{
		return new Instruction(b, currentMethod(), currentFrame(), pc, wide);
	}

	@Override
	public void visitNop(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitConstant(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitLocalLoad(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitArrayLoad(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitLocalStore(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitFieldRead(Instruction p)
	{
		// Starts tracking when the instruction references the assertion status field of the
		// method's own class.
		if (!keepAssertions)
		{
			char index = p.readU2(1);
			Code code = currentMethod().code;
			com.bravetor.soar.common.WellKnownNames env = context.wellKnownNames();
			byte[] owner = code.memberOwner(index, env.bytePool());
			byte[] name = code.memberName(index, env.bytePool());
			if (owner == currentMethod().name.getName() && name == assertionsDisabledName)
			{
				// Nested or overlapping tracked checks in one frame are rejected.
				if (pendingCheck != null)
				{
					throw new LoaderException().unsupportedAssertion(describeFrame());
				}
				pendingCheck = new PendingCheck(p);
			}
		}
	}

	@Override
	public void visitArrayStore(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitConditionalJump(Instruction p)
	{
		PendingCheck check = pendingCheck;
		if (check != null)
		{
			// The field access is 3 bytes. A match means this instruction directly follows it and
			// is recorded as the assertion's jump.
			Instruction previous = relativeInstruction(p, -3);
			if (previous == check.origin)
			{
				check.jump = p;
			}
		}
	}

	/**
	 * Find the closest instruction preceding the given one.
	 * 
	 * @param p
	 *            instruction to work with
	 * @param skipNops
	 *            <code>true</code> if nop instructions should be skipped, <code>false</code>
	 *            otherwise
	 * @return the preceding instruction, or <code>null</code> if there is none
	 */
	@Nullable
	public Instruction findPushedInstruction(Instruction p, boolean skipNops)
	{
		// Null entries are operand bytes and are always skipped. Nops are skipped only when
		// skipNops is true.
		Instruction[] ps = frameInstructions();

		int i = p.index;
		while (--i >= 0)
		{
			Instruction candidate = ps[i];
			if (candidate != null && (candidate.opcode != 0x00 || !skipNops))
			{
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Get instructions associated with a frame.
	 * <p>
	 * This method SHALL NEVER return <code>null</code>.
	 * 
	 * @return instructions
	 */
	protected Instruction[] frameInstructions()
	{
		Instruction[] ps = currentFrame().instructions;
		assert ps != null;
		return ps;
	}

	@Override
	public void visitInvoke(Instruction p)
	{
		// Only invokestatic calls on the constants owner are rewritten.
		if (p.opcode != (byte)0xb8)
		{
			return;
		}

		Code code = currentMethod().code;
		com.bravetor.soar.common.WellKnownNames env = context.wellKnownNames();
		char index = p.readU2(1);
		byte[] owner = code.memberOwner(index, env.bytePool());
		byte[] name = code.memberName(index, env.bytePool());
		byte[] descriptor = code.memberDescriptor(index, env.bytePool());

		if (owner != constantsOwner)
		{
			return;
		}

		Instruction keyLoad;
		char keyIndex;

		// the key must be loaded by an ldc or an ldc_w right before the call
		keyLoad = relativeInstruction(p, -2);
		// An ldc is 2 bytes, so its entry sits 2 bytes before the call. A null there means that
		// byte is an operand, as with a 3-byte ldc_w starting 3 bytes back.
		if (keyLoad == null)
		{
			keyLoad = relativeInstruction(p, -3);
			if (keyLoad == null || keyLoad.opcode != 0x13)
			{
				throw new LoaderException().nonConstantArgument(describeFrame());
			}
			// ldc_w carries a 2-byte pool index, while ldc carries a 1-byte one.
			keyIndex = keyLoad.readU2(1);
		}
		else if (keyLoad.opcode == 0x12)
		{
			keyIndex = keyLoad.readU1(1);
		}
		else
		{
			throw new LoaderException().nonConstantArgument(describeFrame());
		}

		WritableCode writable = writableCode();
		com.bravetor.soar.loader.constants.ConstantLoader constants = constantLoader();

		// key of the property
		char[] key = writable.stringAt(
				keyIndex,
				env.charPool());
		String s;

		// A key absent from the property table fails the load, rather than leaving the call in
		// place.
		com.bravetor.soar.loader.constant.Constant value = constants.get(key);
		if (value == null)
		{
			throw new LoaderException().missingProperty(key, describeFrame());
		}

		Instruction replacement;
		// the key load and the call are replaced by a single constant load
		nopRange(keyLoad, p, true);
		// The key load plus the call span 5 or 6 bytes: 2 or 3 for the load and 3 for
		// invokestatic. Every replacement below is 1 to 3 bytes written at keyLoad.slot, and the
		// remaining bytes stay nops.
		if (name == env.intGetter)
		{
			int i;
			try
			{
				i = value.asInt();
			} catch (NumberFormatException e)
			{
				throw new LoaderException().invalidPropertyValue("int", value, describeFrame());
			}
			replacement = pushIntConstant(writable, keyLoad.slot, i);
		}
		else if (name == env.classGetter)
		{
			s = value.asString();
			byte[] className = context.classNameOf(s);
			// The named class is registered like any other referenced type, so it gets loaded too.
			indexer.addType(new com.bravetor.soar.model.ref.TypeRef(className, new com.bravetor.soar.model.ref.ReferencedBy(currentMethod().name)));
			replacement = pushClassConstant(writable, keyLoad.slot, com.bravetor.soar.common.Names.toJavaName(className));
		}

		else if (name == env.booleanGetter)
		{
			byte b;
			try
			{
				// 0x04 and 0x03 are iconst_1 and iconst_0, which are one byte with no operand.
				b = value.asBoolean() ? (byte)0x04 : (byte)0x03;
			} catch (NumberFormatException e)
			{
				throw new LoaderException().invalidPropertyValue("boolean", value, describeFrame());
			}
			replacement = createInstruction(b, keyLoad.slot, false);
		}
		else if (name == env.stringGetter)
		{
			s = value.asString();
			replacement = pushStringConstant(writable, keyLoad.slot, s);
		}
		else if (name == env.byteGetter)
		{
			byte b;
			try
			{
				b = value.asByte();
			} catch (NumberFormatException e)
			{
				throw new LoaderException().invalidPropertyValue("byte", value, describeFrame());
			}
			// 0x10 is bipush; its single operand byte holds the value.
			replacement = createInstruction((byte)0x10, keyLoad.slot, false);
			writable.writeByte(replacement.slot+1, b);
		}
		else if (name == env.charGetter)
		{
			char charValue;
			try
			{
				charValue = value.asChar();
			} catch (NumberFormatException e)
			{
				throw new LoaderException().invalidPropertyValue("char", value, describeFrame());
			}
			// The char is widened to an int constant, so for example 'A' is pushed as 65.
			replacement = pushIntConstant(writable, keyLoad.slot, charValue);
		}
		else if (name == env.shortGetter)
		{
			short shortValue;
			try
			{
				shortValue = value.asShort();
			} catch (NumberFormatException e)
			{
				throw new LoaderException().invalidPropertyValue("short", value, describeFrame());
			}
			replacement = pushIntConstant(writable, keyLoad.slot, shortValue);
		}
		else if (name == env.longGetter)
		{
			long l;
			try
			{
				l = value.asLong();
			} catch (NumberFormatException e)
			{
				throw new LoaderException().invalidPropertyValue("long", value, describeFrame());
			}
			replacement = pushLongConstant(writable, keyLoad.slot, l);
		}
		else if (name == env.floatGetter)
		{
			float f;
			try
			{
				f = value.asFloat();
			} catch (NumberFormatException e)
			{
				throw new LoaderException().invalidPropertyValue("float", value, describeFrame());
			}
			replacement = pushFloatConstant(writable, keyLoad.slot, f);
		}
		else if (name == env.doubleGetter)
		{
			double d;
			try
			{
				d = value.asDouble();
			} catch (NumberFormatException e)
			{
				throw new LoaderException().invalidPropertyValue("double", value, describeFrame());
			}
			replacement = pushDoubleConstant(writable, keyLoad.slot, d);
		}
		else
		{
			// The call is on the constants owner but names no known getter.
			throw new AssertionError();
		}
		// The replacement takes the entry of the key load, the first byte of the nopped range.
		frameInstructions()[keyLoad.index] = replacement;
		hasRewrites = true;
		indexer.addInlinedConstant(new InlinedConstant(value, owner, name, descriptor, currentFrame().getMethod()));
	}

	/**
	 * Push an int constant.
	 * 
	 * @param code
	 *            code
	 * @param slot
	 *            slot to be used
	 * @param i
	 *            integer constant to be pushed
	 * @return a new instruction performing the work
	 */
	private Instruction pushIntConstant(WritableCode code, int slot, int i)
	{
		// An int always goes through the constant pool as a 3-byte ldc_w, even for small values.
		// The 2-byte index follows the opcode.
		int index = code.addInteger(i);
		Instruction load = createInstruction((byte)0x13, slot, false);
		code.writeShort(slot+1, index);
		return load;
	}

	/**
	 * Push a float constant.
	 * 
	 * @param code
	 *            code
	 * @param slot
	 *            slot to be used
	 * @param f
	 *            float constant to be pushed
	 * @return a new instruction performing the work
	 */
	private Instruction pushFloatConstant(WritableCode code, int slot, float f)
	{
		int index = code.addFloat(f);
		Instruction load = createInstruction((byte)0x13, slot, false);
		code.writeShort(slot+1, index);
		return load;
	}

	/**
	 * Push a long constant.
	 * 
	 * @param code
	 *            code
	 * @param slot
	 *            slot to be used
	 * @param l
	 *            long constant to be pushed
	 * @return a new instruction performing the work
	 */
	private Instruction pushLongConstant(WritableCode code, int slot, long l)
	{
		int index = code.addLong(l);
		// 0x14 is ldc2_w, which is used for both long and double.
		Instruction load = createInstruction((byte)0x14, slot, false);
		code.writeShort(slot+1, index);
		return load;
	}

	/**
	 * Push a double constant.
	 * 
	 * @param code
	 *            code
	 * @param slot
	 *            slot to be used
	 * @param d
	 *            double constant to be pushed
	 * @return a new instruction performing the work
	 */
	private Instruction pushDoubleConstant(WritableCode code, int slot, double d)
	{
		int index = code.addDouble(d);
		Instruction load = createInstruction((byte)0x14, slot, false);
		code.writeShort(slot+1, index);
		return load;
	}

	/**
	 * Push a String constant.
	 * 
	 * @param code
	 *            code
	 * @param slot
	 *            slot to be used
	 * @param s
	 *            String constant to be pushed
	 * @return a new instruction performing the work
	 */
	private Instruction pushStringConstant(WritableCode code, int slot, String s)
	{
		int index = code.addString(s);
		Instruction load = createInstruction((byte)0x13, slot, false);
		code.writeShort(slot+1, index);
		return load;
	}

	/**
	 * Push a Class constant.
	 * 
	 * @param code
	 *            code
	 * @param slot
	 *            slot to be used
	 * @param s
	 *            name of the class to be pushed
	 * @return a new instruction performing the work
	 */
	private Instruction pushClassConstant(WritableCode code, int slot, String s)
	{
		int index = code.addClass(s);
		Instruction load = createInstruction((byte)0x13, slot, false);
		code.writeShort(slot+1, index);
		return load;
	}

	/**
	 * Get a description of the frame being processed.
	 * 
	 * @return description
	 */
	protected String describeFrame()
	{
		Frame current = currentFrame();
		// The owner comes from the method body, while the member name and descriptor come from the
		// frame.
		com.bravetor.soar.model.ref.TypeRef fullName = currentMethod().name;
		return context.getNamePrinter()
				.describeMember(
						fullName.getName(),
						current.node.getName(),
						current.node.getDescriptor());
	}

	/**
	 * Get the current property table.
	 * 
	 * @return the current property table
	 */
	private com.bravetor.soar.loader.constants.ConstantLoader constantLoader()
	{
		return indexer.getConstantLoader();
	}

	@Override
	public void visitArithmetic(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitIncrement(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitConversion(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitComparison(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitGoto(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitSubroutine(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitFieldWrite(Instruction p)
	{
		// Matches a store to the assertion status field of the method's own class, then checks
		// that its initialization sequence ends right at p.
		if (!keepAssertions)
		{
			char index = p.readU2(1);
			Code code = currentMethod().code;
			com.bravetor.soar.common.WellKnownNames env = context.wellKnownNames();
			byte[] owner = code.memberOwner(index, env.bytePool());
			byte[] name = code.memberName(index, env.bytePool());

			if (owner == currentMethod().name.getName() && name == assertionsDisabledName)
			{
				// the status is computed from the class named before the first '$'
				int i = com.fenreren.util.ByteArrays.indexOf(owner, (byte)'$');
				byte[] outer;
				// For example "a/B$C" gives "a/B". A name without '$' is used as is.
				if (i == -1)
				{
					outer = owner;
				}
				else
				{
					outer = context.getInterner().intern(owner, 0, i);
				}

				// pattern (a): ldc, invokevirtual, ifne, iconst_1, goto, iconst_0

				Instruction start = relativeInstruction(p, -12+-1);
				Instruction candidate;
				boolean matches = true;
				matches = matches && isLoadOfBytes(start, 0x12, outer);
				candidate = relativeInstruction(p, -9+-2);
				matches = matches && referencesMember(candidate, (byte)0xb6,	// invokevirtual
						env.classType,
						env.desiredAssertionStatus);
				candidate = relativeInstruction(p, -6+-2);
				matches = matches && isOpcode(candidate, (byte)0x9a);		// ifne
				candidate = relativeInstruction(p, -3+-2);
				matches = matches && isOpcode(candidate, 0x04);		// iconst_1
				candidate = relativeInstruction(p, -2+-2);
				matches = matches && isOpcode(candidate, (byte)0xa7);	// goto
				candidate = relativeInstruction(p, -1);
				matches = matches && isOpcode(candidate, 0x03);	// iconst_0
				if (matches)
				{
					assert start != null;
					// The whole sequence, from the class load through the store itself, becomes
					// nops.
					nopRange(start, p, true);
				}
				else
				{
					// pattern (b): same as (a), starting with ldc_w
					matches = true;
					// ldc_w is 3 bytes, so the sequence starts at -14. All the other offsets are
					// unchanged.
					start = relativeInstruction(p, -12+-2);
					matches = matches && isLoadOfBytes(start, 0x13, outer);
					candidate = relativeInstruction(p, -9+-2);
					matches = matches && referencesMember(candidate, (byte)0xb6,	// invokevirtual
							env.classType,
							env.desiredAssertionStatus);
					candidate = relativeInstruction(p, -6+-2);
					matches = matches && isOpcode(candidate, (byte)0x9a);		// ifne
					candidate = relativeInstruction(p, -3+-2);
					matches = matches && isOpcode(candidate, 0x04);		// iconst_1
					candidate = relativeInstruction(p, -2+-2);
					matches = matches && isOpcode(candidate, (byte)0xa7);	// goto
					candidate = relativeInstruction(p, -1);
					matches = matches && isOpcode(candidate, 0x03);	// iconst_0
					if (matches)
					{
						assert start != null;
						nopRange(start, p, true);
					}
					else
					{
						// Any other initialization of the status field is rejected rather than
						// left partly rewritten.
						throw new LoaderException().unsupportedAssertion(describeFrame());
					}
				}
			}
		}
	}

	@Override
	public void visitSwitch(Instruction p)
	{
		// nothing to do
	}

	/**
	 * Process the instruction that ends a tracked assertion: the assertion code is removed.
	 *  
	 * @param p
	 *            instruction to process.
	 */
	@Override
	public void visitThrow(Instruction p)
	{
		// Called at the end of the error construction. It removes the code tracked since the
		// status field was read.
		if (keepAssertions)
		{
			return;
		}

		PendingCheck check = pendingCheck;
		if (check == null)
		{
			return;
		}
		Instruction origin = check.origin;
		Instruction branch = check.jump;

		com.bravetor.soar.common.WellKnownNames env = context.wellKnownNames();
		// Both the jump after the field read and the creation of the error must have been seen.
		if (!(check.errorCreated && branch != null))
		{
			throw failure();
		}
		// The jump target, as a byte index within the frame.
		int target = endOffset(branch);
		// The constructor call is 3 bytes and must directly precede p.
		Instruction init = relativeInstruction(p, -3);
		boolean matches = true;
		matches = matches && referencesMember(init, (byte)0xb7,	// invokespecial
				env.assertionErrorType,
				env.initName);

		if (!matches)
		{
			throw failure();
		}
		// Cleared before rewriting, so a later assertion in the same frame can be tracked.
		this.pendingCheck = null;

		// When the jump target is not right after p, the code at the target still belongs to the
		// assertion's branch. The code is therefore kept reachable through an unconditional goto.
		if (target != p.index+p.size())
		{
			// keep the code after the jump target, skip the error creation
			nopRange(origin, branch, false);
			// The goto takes the jump's slot, so it reuses the jump's offset operand and still
			// reaches target.
			Instruction jump = createInstruction((byte)0xa7, branch.slot, false);
			frameInstructions()[branch.index] = jump;
			Instruction next = nextInstruction(branch);
			assert next != null;
			nopRange(next, p, true);
		}
		else
		{
			// The target is right after p, so the whole range from the field read through p is
			// dropped.
			nopRange(origin, p, true);
		}
	}

	/**
	 * Throw the exception for unsupported assertion code.
	 * 
	 * @return never returns normally
	 */
	private LoaderException failure()
	{
		// The declared return type lets callers write "throw failure()", which satisfies flow
		// analysis even though this always throws.
		throw new LoaderException().unsupportedAssertion(describeFrame());
	}

	@Override
	public void visitReturn(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitNew(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitNewArray(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitArrayLength(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitTypeCheck(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitMonitor(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitMultiNewArray(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitStack(Instruction p)
	{
		if (!keepAssertions)
		{
			PendingCheck check = pendingCheck;
			// 0x59 is dup. The new instruction is 3 bytes, so "new AssertionError" must sit
			// directly before the dup.
			if (check != null && p.opcode == 0x59)
			{
				Instruction previous = relativeInstruction(p, -3);
				if (isNewOf(previous, context.wellKnownNames().assertionErrorType))
				{
					check.errorCreated = true;
				}
			}
		}
	}

	@Override
	public void visitWide(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitLdc(Instruction p)
	{
		// nothing to do
	}

	@Override
	public void visitInvokeDynamic(Instruction p)
	{
		// nothing to do
	}

	/**
	 * Replace a single instruction with nops.
	 * 
	 * @param p
	 *            instruction to be replaced
	 */
	public void nopInstruction(Instruction p)
	{
		nopRange(p, p, true);
	}

	/**
	 * Replace the instructions between two points with nops.
	 * 
	 * @param first
	 *            first instruction to replace
	 * @param last
	 *            last instruction
	 * @param includeLast
	 *            <code>true</code> if <code>last</code> itself is to be replaced,
	 *            <code>false</code> to stop right before it
	 */
	public void nopRange(Instruction first, Instruction last, boolean includeLast)
	{
		// Every byte position in the range gets a one-byte nop, operand positions included. For
		// example, with first at index 4, last at index 9, last of size 3 and includeLast true, the range holds
		// 8 nops at slots slot to slot+7.
		int index = first.index;
		int slot = first.slot;

		int end = last.index;
		if (includeLast)
		{
			end += last.size();
		}

		Instruction[] ps = frameInstructions();

		final byte nop = (byte)0x00;

		int count = end-index;
		for (int i = 0; i < count; i++)
		{
			ps[index+i] = createInstruction(nop, slot+i, false);
		}
	}

	/**
	 * Returns true if the instruction represents an opcode of a given type.
	 * 
	 * @param p
	 *            instruction
	 * @param opcode
	 *            opcode
	 * @return true if the instruction is of a given opcode, false otherwise
	 */
	private boolean isOpcode(@Nullable Instruction p, int opcode)
	{
		return p != null && p.opcode == opcode;
	}

	/**
	 * Returns true if the instruction loads a constant whose name is bs.
	 * 
	 * @param p
	 *            instruction
	 * @param type
	 *            expected operation type
	 * @param bs
	 *            constant name
	 * @return true if the instruction loads a constant with the name <code>bs</code>
	 */
	private boolean isLoadOfBytes(@Nullable Instruction p, int type, byte[] bs)
	{
		if (p == null || p.opcode != type)
		{
			return false;
		}
		// ldc holds a 1-byte pool index, and any other load holds a 2-byte index.
		char c = type == 0x12 ? p.readU1(1) : p.readU2(1);
		// The name is compared by identity, so bs must come from the same pool.
		return currentMethod().code.entryName(c, context.wellKnownNames().bytePool()) == bs;
	}

	/**
	 * Return true if a candidate instruction references a given member, false otherwise.
	 * 
	 * @param p
	 *            instruction
	 * @param operator
	 *            operator to match
	 * @param owner
	 *            member owner to match
	 * @param name
	 *            member name to match
	 * @return true if the instruction has the given operator and references the given member
	 */
	private boolean referencesMember(@Nullable Instruction p, int operator, byte[] owner, byte[] name)
	{
		if (p == null || p.opcode != operator)
		{
			return false;
		}
		Code code = currentMethod().code;
		com.bravetor.bytes.ByteInterner pool = context.wellKnownNames().bytePool();
		char c = p.readU2(1);
		byte[] actualOwner = code.memberOwner(c, pool);
		byte[] actualName = code.memberName(c, pool);
		// Owner and name are compared by identity. The descriptor is not checked.
		return actualName == name && actualOwner == owner;
	}

	/**
	 * Returns true if the instruction creates an instance of a given type.
	 * 
	 * @param p
	 *            instruction
	 * @param owner
	 *            type to test
	 * @return true if the instruction creates an instance of <code>owner</code>, false
	 *         otherwise
	 */
	private boolean isNewOf(@Nullable Instruction p, byte[] owner)
	{
		if (p == null || p.opcode != (byte)0xbb)
		{
			return false;
		}
		Code code = currentMethod().code;
		com.bravetor.bytes.ByteInterner pool = context.wellKnownNames().bytePool();
		return owner == code.entryName(p.readU2(1), pool);
	}

	/**
	 * Get the instruction at a position relative to another one.
	 * 
	 * @param p
	 *            reference instruction
	 * @param offset
	 *            offset from the reference instruction
	 * @return the instruction, or <code>null</code> if none is there
	 */
	@Nullable
	private Instruction relativeInstruction(Instruction p, int offset)
	{
		Instruction result;
		try
		{
			// Offsets falling before the frame start or past its end give null instead of
			// throwing. Offsets landing on operand bytes give null as well.
			result = frameInstructions()[p.index+offset];
		} catch (ArrayIndexOutOfBoundsException e)
		{
			result = null;
		}
		return result;
	}

	@Nullable
	private Instruction nextInstruction(Instruction p)
	{
		return relativeInstruction(p, p.size());
	}

	/**
	 * Get the end offset of a jump operation.
	 * 
	 * @param p
	 *            instruction to work with
	 * @return jump address
	 */
	private int endOffset(Instruction p)
	{
		// The offset is signed 16-bit and relative to the jump's own index. For example, index 10
		// with offset 7 gives 17, and with offset -4 gives 6.
		short offset = operandOffset(p);
		return p.index+offset;
	}

	/**
	 * Get the operand offset.
	 * 
	 * @param p
	 *            instruction
	 * @return operand offset
	 */
	private short operandOffset(Instruction p)
	{
		return p.readS2(1);
	}

	/**
	 * Assertion code being tracked while processing a frame.
	 * 
	 */
	class PendingCheck
	{
		/**
		 * Instruction reading the assertion status.
		 */
		public Instruction origin;

		/**
		 * Jump instruction.
		 */
		@Nullable
		public Instruction jump;

		/**
		 * <code>true</code> once the error instance creation has been seen, <code>false</code>
		 * otherwise.
		 */
		public boolean errorCreated;

		/**
		 * Constructor.
		 * 
		 * @param p
		 *            instruction to be recorded
		 */
		public PendingCheck(Instruction p)
		{
			this.origin = p;
		}
	}
}
