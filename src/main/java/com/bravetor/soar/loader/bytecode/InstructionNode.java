package com.bravetor.soar.loader.bytecode;

/**
 * Abstract node in the chain. 
 * 
 */
public abstract class InstructionNode extends Node
{

	/**
	 * Referenced member.
	 */
	public final com.bravetor.soar.model.ref.MemberRef node;

	/**
	 * Access flags.
	 */
	public int flags;

	/**
	 * Constructor.
	 * 
	 * @param member
	 *            referenced member
	 * @param flags
	 *            flags to be set
	 */
	public InstructionNode(com.bravetor.soar.model.ref.MemberRef member, int flags)
	{
		this.node = member;
		this.flags = flags;
	}

	/**
	 * Return true if the node has private access, false otherwise.
	 * 
	 * @return true if the node has private access, false otherwise
	 */
	public boolean isPrivate()
	{
		// Each access test reads a single bit of flags: 2, 4 and 1 here and below.
		return (flags & 2) != 0;
	}

	/**
	 * Return true if the node has protected access, false otherwise.
	 * 
	 * @return true if the node has protected access, false otherwise
	 */
	public boolean isProtected()
	{
		return (flags & 4) != 0;
	}

	/**
	 * Return true if the node has public access, false otherwise.
	 * 
	 * @return true if the node has public access, false otherwise
	 */
	public boolean isPublic()
	{
		return (flags & 1) != 0;
	}

	/**
	 * Return true if the node is artificially mandated, false otherwise.
	 * 
	 * @return true if the node is artificially mandated, false otherwise
	 */
	public boolean isMandated()
	{
		// Bit 0x8000 marks mandated members, and bit 0x2000 marks synthetic ones.
		return (flags & 0x8000) != 0;
	}

	/**
	 * Return true if the node is synthetic, false otherwise.
	 * 
	 * @return true if the node is synthetic, false otherwise
	 */
	public boolean isSynthetic()
	{
		return (flags & 0x2000) != 0;
	}

	/**
	 * Return true if the member has package private access, false otherwise.
	 * 
	 * @return true if the member has package private access, false otherwise
	 */
	public boolean isPackagePrivate()
	{
		// Package private means none of bits 1, 2 or 4 is set. Flags of 0 therefore count as package private.
		if (isPublic())
		{
			return false;
		}
		if (isPrivate())
		{
			return false;
		}
		if (isProtected())
		{
			return false;
		}
		return true;
	}

	/**
	 * Return <code>true</code> if the node is static, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the node is static, <code>false</code> otherwise
	 */
	public boolean isStaticMember()
	{
		return (flags & 8) != 0;
	}

	/**
	 * Return <code>true</code> if the value is final, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the node is final, <code>false</code> otherwise
	 */
	public boolean isFinal()
	{
		return (flags & 0x10) != 0;
	}

	/**
	 * Mark the node as final.
	 */
	public void markFinal()
	{
		// flags is mutable, so this changes what isFinal() reports for every holder of this node.
		flags |= 0x10;
	}

	/**
	 * Get the owner.
	 * 
	 * @return the owner
	 */
	public com.bravetor.soar.model.ref.TypeRef getOwner()
	{
		return node.getOwner();
	}
}
