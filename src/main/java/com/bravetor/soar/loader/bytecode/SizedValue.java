package com.bravetor.soar.loader.bytecode;

/**
 * A {@link com.bravetor.soar.model.ref.FieldRef} which knows about the size of its value.
 * 
 */
public class SizedValue extends InstructionNode implements com.bravetor.soar.common.FieldInfo
{

	/**
	 * Size of the value, in bytes.
	 */
	public final int slotSize;

	/**
	 * Non-zero if the field is static, <code>0</code> otherwise.
	 */
	private final int isStaticFlag;

	/**
	 * Constructor.
	 * 
	 * @param node
	 *            the object to take the information from
	 * @param flags
	 *            access flags
	 * @param isStaticFlag
	 *            non-zero if the field is static, <code>0</code> otherwise
	 */
	public SizedValue(com.bravetor.soar.model.ref.FieldRef node, int flags, int isStaticFlag)
	{
		super(node, flags);
		this.isStaticFlag = isStaticFlag;
		// Computed once, after super has set node, because the descriptor is read from it.
		this.slotSize = computeSlotSize();
	}

	/**
	 * Compute the size of this value from its descriptor.
	 * 
	 * @return size in bytes
	 */
	private int computeSlotSize()
	{
		// Only the first descriptor character counts. "J" gives 8, while "[J" and
		// "Ljava/lang/String;" give 4, since references take 4. Any other character, such as 'V',
		// throws AssertionError.
		switch (node.getDescriptor()[0])
		{
			case 'B':
			case 'Z':
				return 1;
			case 'S':
				return 2;
			case 'C':
				return 2;
			case 'I':
				return 4;
			case 'F':
				return 4;
			case 'J':
				return 8;
			case 'D':
				return 8;
			case 'L':
			case '[':
				return 4;
			default:
				throw new AssertionError();
		}
	}

	@Override
	public void accept(NodeVisitor v)
	{
		v.visitSizedValue(this);
	}

	/**
	 * Get the type code of the field.
	 * @return the type of the field
	 */
	public byte getKind()
	{
		return TypeCodes.fromDescriptor(node.getDescriptor());
	}

	/**
	 * Get the inner pool entry.
	 * 
	 * @return the entry
	 */
	public com.bravetor.soar.model.ref.FieldRef getPoolEntry()
	{
		return (com.bravetor.soar.model.ref.FieldRef)node;
	}

	/**
	 * Return true if the inner entry corresponds to a static field
	 * @return true if the entry is static, false otherwise
	 */
	public boolean isStatic()
	{
		// This is kept apart from flags. It does not consult isStaticMember().
		return isStaticFlag != 0;
	}
}
