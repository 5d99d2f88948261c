package com.bravetor.soar.loader.code;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.loader.bytecode.Frame;
import com.bravetor.soar.loader.ir.CodeBody;

/**
 * Gives the code of the methods of a class.
 */
public interface CodeProvider {

	/** @return the code of a method, or null when it has none */
	@Nullable
	CodeBody getCode(Frame frame);
}
