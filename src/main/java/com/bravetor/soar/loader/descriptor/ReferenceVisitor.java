/*
 * Walks one class and reports an error for each reference it makes to a type that is assignable to
 * the root class but is neither the root class nor the marker class. `link` stores the class in
 * `program`, reports its interfaces, then handles each frame in turn. For each frame it reports
 * the method's owner and the class names in its descriptor, visits the method's code body if the
 * provider has one, and reports native methods. The node visitors send field owners, invoked
 * methods, instantiated, cast, tested and caught types, class constants and local variable types
 * through `emitReference`. `emitReference` reads `program`, so `link` must run before any visit.
 */
package com.bravetor.soar.loader.descriptor;

import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.util.DescriptorParser;
import com.bravetor.soar.common.WellKnownNames;
import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.bytecode.MethodBody;
import com.bravetor.soar.loader.bytecode.Frame;
import com.bravetor.soar.loader.code.CodeProvider;
import com.bravetor.soar.loader.ir.Block;
import com.bravetor.soar.loader.ir.CodeBody;
import com.bravetor.soar.loader.ir.LocalVariable;
import com.bravetor.soar.loader.ir.NodeVisitor;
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
import com.bravetor.soar.loader.ir.node.Expression;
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
import com.bravetor.soar.model.ref.SpecialTypeRef;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.RefFlags;
import com.bravetor.soar.model.ref.TypeRef;

/**
 * Visits a class, its interfaces and the code of its methods, and reports each type reference
 * selected by {@link #needsEmit} as well as each method for which {@link Frame#isNative()}
 * holds.
 */
public class ReferenceVisitor extends NodeVisitor {
	/** class being visited */
	@SOAR2R.lang.annotation.Nullable protected MethodBody program;
	
	/** loader context */
	protected LoaderContext context;
	
	/**
	 * Handed to each `ByteCollector` that parses a method descriptor.
	 */
	private final ByteInterner interner;
	
	/**
	 * Supplies the root and marker class names that `needsEmit` and `isSentinel` compare against.
	 */
	private final WellKnownNames wellKnownNames;
	
	/** reference to the root class; only kinds of it are reported */
	private final TypeRef rootClass;
	
	/**
	 * The root class reference gets default flags and serves only as the target of the
	 * assignability check in `needsEmit`.
	 */
	public ReferenceVisitor(LoaderContext context) {
		this.context = context;
		interner = context.getInterner();
		wellKnownNames = context.wellKnownNames();
		rootClass = new TypeRef(wellKnownNames.rootClassName, RefFlags.DEFAULT);
	}
	
	/**
	 * Launch the pass.
	 * @param codeProvider provides the code of each method
	 * @param program      class to visit
	 */
	public void link(CodeProvider codeProvider, MethodBody program) {
		// Must be set before any node is visited, because `emitReference` prints this class's name
		// in every report.
		this.program = program;
		
		// references to the implemented interfaces
		TypeRef[] interfaces = program.interfaces;
		for (TypeRef interfaceType : interfaces) {
			this.emitReference(interfaceType);
		}
		
		// Per frame, the method's own types are reported first, then its body, then the native
		// check; a null body just skips the visit.
		for (Frame frame : program.frames) {
			this.linkDependency(frame);
			CodeBody body = codeProvider.getCode(frame);
			if (body != null) {
				body.accept(this);
			}
			
			if (frame.isNative()) {
				byte[] methodName = frame.node.getName();
				byte[] descriptor = frame.node.getDescriptor();
				// The entry name combines the owning class name, the method name and its
				// descriptor as printed by the name printer.
				String entryName = new String(context.getNamePrinter().describeMember(program.name.getName(), methodName, descriptor));
				context.getErrorHandler().report(new LoaderError().featureNativeMethod(entryName));
			}
			
		}
	}
	
	private MethodBody getProgram() {
		assert program != null;
		return program;
	}
	
	/**
	 * Returns true only when a report was made; the callers in this class ignore the result.
	 * Example: an array whose element class C is assignable to the root passes `needsEmit` and is
	 * reported under C's name. An array of a primitive has no referenced type and is never
	 * reported.
	 */
	private boolean emitReference(TypeRef type) {
		if (isSentinel(type))
			return false;
		
		if (!needsEmit(type))
			return false;
		
		// Prints the class being visited, not the referenced type, so every report names the class
		// that makes the access.
		String programName = new String(context.getNamePrinter().printType(getProgram().name));
		
		TypeRef reported;
		// needsEmit has already ensured an array has a class element, so this cast and
		// getReferencedType always get a class; arrays are reported under their element class name.
		if (type.isArray())
			reported = ((SpecialTypeRef) type).getReferencedType();
		else
			reported = type;
		
		String reportedName = new String(context.getNamePrinter().printName(reported.getName()));
		context.getErrorHandler().report(new LoaderError().reservedTypeAccess(programName, reportedName));
		
		return true;
	}
	
	/**
	 * An array qualifies only if it has a referenced type and that type qualifies by the same
	 * rule. Any other type must be assignable to the root class and must not be the marker or the
	 * root class itself.
	 */
	private boolean needsEmit(TypeRef type) {
		if (type.isArray()) {
			SpecialTypeRef array = (SpecialTypeRef) type;
			return (array.hasReferencedType()) && needsEmit(array.getReferencedType());
		}
		byte[] name = type.getName();
		// names are shared arrays, so they are compared by identity
		return context.getModel().isAssignable(type, rootClass) && (name != wellKnownNames.markerClassName) && (name != wellKnownNames.rootClassName);
	}
	
	/**
	 * Arrays are never sentinels; any other type is a sentinel only when its name is the very
	 * array held as the marker name.
	 */
	public boolean isSentinel(TypeRef type) {
		return type.isArray() ? false : (type.getName() == wellKnownNames.markerClassName);
	}
	
	/**
	 * Visits the blocks of the body and reports the types of its local variables.
	 * @param body code of a method
	 */
	@Override
	public void visit(final CodeBody body) {
		// Blocks are visited from last to first, which affects only the order in which reports
		// appear.
		Block[] blocks = body.blocks;
		int i = blocks.length;
		while (--i >= 0)
			blocks[i].accept(this);
		
		LocalVariable[] locals = body.locals;
		// Starting at `lastLocalIndex + 1` with a pre-decrement covers slots `lastLocalIndex` down
		// to 0; slots past `lastLocalIndex` are never read.
		i = body.lastLocalIndex + 1;
		while (--i >= 0) {
			TypeRef reference = locals[i].type;
			// Locals without a recorded type give nothing to report.
			if (reference != null) {
				emitReference(reference);
			}
		}
		
	}
	
	@Override
	public void visit(Block block) {
		// Every block has a head; the tail is optional and visited only when present.
		block.head.accept(this);
		if (block.tail != null) {
			block.tail.accept(this);
		}
	}
	
	@Override
	public void visit(LocalLoadNode node) {
		// no references
	}
	
	@Override
	public void visit(LocalStoreNode node) {
		// no references
	}
	
	/**
	 * Reports only what the wrapped expression references; the statement adds no type of its own.
	 */
	@Override
	public void visit(ExpressionStatementNode node) {
		node.expression.accept(this);
	}
	
	@Override
	public void visit(ArrayLoadNode node) {
		// no references
	}
	
	@Override
	public void visit(ArrayStoreNode node) {
		// no references
	}
	
	@Override
	public void visit(NewArrayNode node) {
		// The array type goes through `emitReference`, which reports it under its element class.
		emitReference(node.type);
	}
	
	@Override
	public void visit(BinaryOperationNode node) {
	}
	
	@Override
	public void visit(FieldReadNode node) {
		// The field's owner class is the reference checked, not the field's own type.
		emitReference(node.field.getOwner());
	}
	
	@Override
	public void visit(FieldWriteNode node) {
		emitReference(node.field.getOwner());
	}
	
	@Override
	public void visit(NewInstanceNode node) {
		emitReference(node.type);
	}
	
	@Override
	public void visit(InvokeNode node) {
		emitMethodReference(node.method);
	}
	
	/**
	 * Checks the method a frame belongs to just as if it were invoked from code.
	 */
	private void linkDependency(Frame frame) {
		emitMethodReference(frame.getMethod());
	}
	
	/**
	 * The owner is checked first. The descriptor's class names then reach `emitReference` through
	 * the collector's callbacks.
	 */
	private void emitMethodReference(MethodRef ref) {
		emitReference(ref.getOwner());
		// A new collector is made per method reference; each name chunk found in the descriptor
		// becomes a TypeRef and goes through emitReference.
		final ByteCollector collector = new ByteCollector(interner);
		collector.parseMethodDescriptor(ref.getDescriptor());
	}
	
	@Override
	public void visit(UnaryOperationNode node) {
	}
	
	@Override
	public void visit(ComparisonNode node) {
	}
	
	@Override
	public void visit(CatchNode node) {
		emitReference(node.type);
	}
	
	@Override
	public void visit(CheckCastNode node) {
		emitReference(node.type);
	}
	
	@Override
	public void visit(InstanceOfNode node) {
		emitReference(node.type);
	}
	
	@Override
	public void visit(ConditionalJumpNode node) {
	}
	
	@Override
	public void visit(StaticFieldReadNode node) {
		emitReference(node.field.getOwner());
	}
	
	@Override
	public void visit(StaticFieldWriteNode node) {
		emitReference(node.field.getOwner());
	}
	
	@Override
	public void visit(GotoNode node) {
	}
	
	@Override
	public void visit(ExpressionListNode node) {
		// Runs forward over indices 0 to `lastIndex` inclusive; array slots past `lastIndex` are
		// not visited.
		Expression[] expressions = node.expressions;
		int lastIndex = node.lastIndex;
		int i = -1;
		while (++i <= lastIndex) {
			expressions[i].accept(this);
		}
	}
	
	@Override
	public void visit(ReturnNode node) {
	}
	
	@Override
	public void visit(ThrowNode node) {
	}
	
	@Override
	public void visit(IntConstant constant) {
	}
	
	@Override
	public void visit(LongConstant constant) {
	}
	
	@Override
	public void visit(FloatConstant constant) {
	}
	
	@Override
	public void visit(DoubleConstant constant) {
	}
	
	@Override
	public void visit(SwitchNode node) {
	}
	
	@Override
	public void visit(MonitorNode node) {
	}
	
	@Override
	public void visit(ArrayLengthNode node) {
	}
	
	@Override
	public void visit(ClassConstant constant) {
		emitReference(constant.type);
	}
	
	/**
	 * Reports the class names found in a method descriptor.
	 */
	class ByteCollector extends DescriptorParser<byte[]> {
		/**
		 * A non-static inner class, so its callbacks can call the enclosing visitor's
		 * `emitReference`.
		 */
		public ByteCollector(ByteInterner interner) {
			super(interner);
		}
		@Override
		protected void onBaseType(int baseChar) {
		}
		@Override
		protected void onArrayOfClassType(int dims, byte[] chunk) {
			// The dims argument is not used; the whole chunk is taken as one class name.
			onClassType(chunk);
		}
		@Override
		protected void onArrayOfBaseType(int dims, int baseChar) {
		}
		@Override
		protected void onEnd() {
		}
		@Override
		protected void onStart() {
		}
		@Override
		protected void onClassType(byte[] bytes) {
			// Each class name found in the descriptor is wrapped in a reference with default flags
			// and checked like any other type.
			emitReference(new TypeRef(bytes, RefFlags.DEFAULT));
		}
	}
}
