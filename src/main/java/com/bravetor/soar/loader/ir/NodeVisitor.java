/*
 * Dispatches over the node tree in two steps. Each node's accept calls visit(this), and the
 * overload is picked by the node's own class, so every node class must override accept. A new node
 * kind therefore needs a new abstract method here, which every visitor must then implement. accept
 * never descends into children: a visitor handling CodeBody, Block or ExpressionListNode must call
 * accept on the parts it wants to reach.
 */
package com.bravetor.soar.loader.ir;

import com.bravetor.soar.loader.ir.constant.ClassConstant;
import com.bravetor.soar.loader.ir.constant.DoubleConstant;
import com.bravetor.soar.loader.ir.constant.FloatConstant;
import com.bravetor.soar.loader.ir.constant.IntConstant;
import com.bravetor.soar.loader.ir.constant.LongConstant;
import com.bravetor.soar.loader.ir.node.ArrayLengthNode;
import com.bravetor.soar.loader.ir.node.ArrayLoadNode;
import com.bravetor.soar.loader.ir.node.ArrayStoreNode;
import com.bravetor.soar.loader.ir.node.BinaryOperationNode;
import com.bravetor.soar.loader.ir.node.CatchNode;
import com.bravetor.soar.loader.ir.node.CheckCastNode;
import com.bravetor.soar.loader.ir.node.ComparisonNode;
import com.bravetor.soar.loader.ir.node.ConditionalJumpNode;
import com.bravetor.soar.loader.ir.node.ExpressionListNode;
import com.bravetor.soar.loader.ir.node.ExpressionStatementNode;
import com.bravetor.soar.loader.ir.node.FieldReadNode;
import com.bravetor.soar.loader.ir.node.FieldWriteNode;
import com.bravetor.soar.loader.ir.node.GotoNode;
import com.bravetor.soar.loader.ir.node.InstanceOfNode;
import com.bravetor.soar.loader.ir.node.InvokeNode;
import com.bravetor.soar.loader.ir.node.LocalLoadNode;
import com.bravetor.soar.loader.ir.node.LocalStoreNode;
import com.bravetor.soar.loader.ir.node.MonitorNode;
import com.bravetor.soar.loader.ir.node.NewArrayNode;
import com.bravetor.soar.loader.ir.node.NewInstanceNode;
import com.bravetor.soar.loader.ir.node.ReturnNode;
import com.bravetor.soar.loader.ir.node.StaticFieldReadNode;
import com.bravetor.soar.loader.ir.node.StaticFieldWriteNode;
import com.bravetor.soar.loader.ir.node.SwitchNode;
import com.bravetor.soar.loader.ir.node.ThrowNode;
import com.bravetor.soar.loader.ir.node.UnaryOperationNode;

/**
 * Visits the code of a method: one method for each kind of node.
 */
public abstract class NodeVisitor {

	/**
	 * Entry point for a method body as LoadedClass returns it.
	 */
	public abstract void visit(CodeBody n);

	public abstract void visit(Block n);

	public abstract void visit(LocalLoadNode n);

	/**
	 * Also reached for 0x84, which LoadedClass maps to a local store.
	 */
	public abstract void visit(LocalStoreNode n);

	public abstract void visit(ExpressionStatementNode n);

	public abstract void visit(ArrayLoadNode n);

	public abstract void visit(ArrayStoreNode n);

	/**
	 * Serves newarray, anewarray and multianewarray alike; only the node's type tells them apart.
	 */
	public abstract void visit(NewArrayNode n);

	public abstract void visit(BinaryOperationNode n);

	public abstract void visit(FieldReadNode n);

	public abstract void visit(FieldWriteNode n);

	public abstract void visit(NewInstanceNode n);

	public abstract void visit(InvokeNode n);

	public abstract void visit(UnaryOperationNode n);

	public abstract void visit(ComparisonNode n);

	/**
	 * LoadedClass adds one of these per typed exception handler, after all the instruction nodes.
	 */
	public abstract void visit(CatchNode n);

	public abstract void visit(CheckCastNode n);

	public abstract void visit(InstanceOfNode n);

	public abstract void visit(ConditionalJumpNode n);

	public abstract void visit(StaticFieldReadNode n);

	public abstract void visit(StaticFieldWriteNode n);

	/**
	 * Also receives 0xa8, 0xa9 and the wide goto forms.
	 */
	public abstract void visit(GotoNode n);

	/**
	 * Only expressions up to lastIndex are meant to be visited, and -1 means none.
	 */
	public abstract void visit(ExpressionListNode n);

	public abstract void visit(ReturnNode n);

	public abstract void visit(ThrowNode n);

	/**
	 * Receives nodes from iconst, bipush, sipush and the ldc of an Integer entry; the node carries
	 * no value.
	 */
	public abstract void visit(IntConstant n);

	public abstract void visit(LongConstant n);

	public abstract void visit(FloatConstant n);

	public abstract void visit(DoubleConstant n);

	public abstract void visit(SwitchNode n);

	public abstract void visit(MonitorNode n);

	public abstract void visit(ArrayLengthNode n);

	/**
	 * Comes from the ldc of a Class entry and carries its type, which is an array type for array
	 * names.
	 */
	public abstract void visit(ClassConstant n);
}
