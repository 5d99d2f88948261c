package com.bravetor.soar.loader.bytecode;

import SOAR2R.lang.annotation.Nullable;

/**
 * Bytecode-aware method body.
 * 
 */
public abstract class MethodBody extends Node
{

	/**
	 * Name of the method.
	 */
	public com.bravetor.soar.model.ref.TypeRef name;

	/**
	 * Internal code.
	 */
	public Code code;

	/**
	 * Name of the super type, or <code>null</code>.
	 */
	@Nullable
	public final com.bravetor.soar.model.ref.TypeRef superName;

	/**
	 * Names of the interfaces.
	 */
	public final com.bravetor.soar.model.ref.TypeRef[] interfaces;

	/**
	 * Frames defined in the method, if any.
	 */
	public Frame[] frames;
	/**
	 * The field arrays are stored as given, without copying.
	 */
	public SizedValue[] instanceFields;
	public SizedValue[] staticFields; 

	/**
	 * Access flags read from the code.
	 */
	public final int accessFlags;
	
	/**
	 * Name of the source file, or <code>null</code> if there is none.
	 */
	@Nullable 
	public byte[] sourceFile;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name of the method
	 * @param code
	 *            original code
	 * @param superName
	 *            name of the super type, or <code>null</code>
	 * @param interfaces
	 *            names of the interfaces
	 * @param frames
	 *            block of the method
	 * @param instanceFields
	 *            instance fields
	 * @param staticFields
	 *            static fields
	 */
	public MethodBody(com.bravetor.soar.model.ref.TypeRef name, Code code,
			@Nullable com.bravetor.soar.model.ref.TypeRef superName,
			com.bravetor.soar.model.ref.TypeRef[] interfaces,
			Frame[] frames, SizedValue[] instanceFields, SizedValue[] staticFields)
	{
		this.name = name;
		this.code = code;
		this.superName = superName;
		this.interfaces = interfaces;
		this.frames = frames;
		this.instanceFields = instanceFields;
		this.staticFields = staticFields;
		// The access flags are captured once. Replacing code later does not change them.
		this.accessFlags = code.accessFlags();
	}

	/**
	 * Indicate whether the method body is static of not.
	 * @return <code>true</code> if the method body is static,
	 * <code>false</code> otherwise
	 */
	public boolean isStaticBody()
	{
		return (accessFlags & 0x0008) != 0;
	}

	/**
	 * Return true if this body is native.
	 * @return true if the method is native, 
	 * false otherwise
	 */
	public boolean isNative()
	{
		return false;
	}

	/** 
	 * Return true if this body is abstract.
	 * @return true if the method is abstract,
	 * false otherwise
	 */
	public boolean isAbstract()
	{
		return false;
	}

	/**
	 * Return true if this body is a constructor
	 * @return true if the method is a constructor, 
	 * false otherwise
	 */
	public boolean isConstructor()
	{
		return false;
	}

	/**
	 * Indicate whether the method body is synchronized or not.
	 * @return <code>true</code> if the method body is synchronized,
	 * <code>false</code> otherwise
	 */
	public boolean isSynchronized()
	{
		return (short) (accessFlags & 0x0020) != 0;
	}

	/**  
	 * Indicate whether the method body is final or not.
	 * @return <code>true</code> if the method body is final,
	 * <code>false</code> otherwise
	 */
	public boolean isFinalBody()
	{
		return (short) (accessFlags & 0x10) != 0;
	}

	/**
	 * Indicate whether the method is synthetic or not
	 * @return true if the method is synthetic, 
	 * false otherwise
	 */
	public boolean isSynthetic()
	{
		return (accessFlags & 0x2000) != 0;
	}

	@Override
	public String toString()
	{
		return com.bravetor.soar.common.Names.toJavaName(name.getName());
	}

	public int argumentCount()
	{
		return 0;
	}
	
	/** 
	 * @return true if the method body has a source file name
	 */
	public boolean hasSourceFile()
	{
		// sourceFile is the only state these checks read.
		return sourceFile!=null;
	}

	/** 
	 * returns the source file name
	 * @return the source file name if it has one AND if it is not the default one
	 */
	@Nullable
	public byte[] getSourceFile()
	{
		// Returns null both when there are no stored bytes and when isDefaultSourceFile() reports true.
		if (!hasSourceFile()) {
			return null;
		} else if (isDefaultSourceFile()) {
			return null;
		}
		return sourceFile;
	}

	/**
	 * @return true if the stored bytes are the name followed by a five-byte suffix matching
	 *         <code>.java</code>
	 */
	public boolean isDefaultSourceFile()
	{
		// Precondition: sourceFile is non-null. Callers must check hasSourceFile() first.
		byte[] bytes = sourceFile; 
		assert bytes!=null;
		byte[] nameBytes = name.baseName();
		final int suffixLength = 5;
		int nameLength = nameBytes.length;
		// The total length must be the base name length plus 5. A base name "Foo" (3 bytes) needs
		// exactly 8 stored bytes.
		if (bytes.length==nameLength+suffixLength)
		{
			int index = nameLength;
			if (com.fenreren.util.ByteArrays.startsWith(bytes, nameBytes))
			{
				if (bytes[index++] == '.' && bytes[index++] == 'j' && bytes[index++] == 'a' && bytes[index++] == 'v' && bytes[index++] == 'a') {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Add frames to the method
	 * @param frame the frame to add
	 */
	public void addFrame(Frame frame)
	{
		// Each add copies the whole array, which costs O(n) per frame. Holders of the old array do
		// not see the new frame.
		Frame[] current = frames;
		int n = current.length;
		Frame[] extended = new Frame[n+1];
		System.arraycopy(current, 0, extended, 0, n);
		extended[n] = frame;
		this.frames = extended;
	}
}
