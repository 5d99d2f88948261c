/*
 * Represents a call to the held method reference; accept calls the visitor overload that takes
 * this class.
 */
package com.bravetor.soar.loader.ir.node;

import com.bravetor.soar.loader.ir.NodeVisitor;
import com.bravetor.soar.model.ref.MethodRef;

/**
 * An instruction that invokes a method.
 */
public class InvokeNode extends Expression {
	public final MethodRef method;

	public InvokeNode(MethodRef method) {
		this.method = method;
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
}
