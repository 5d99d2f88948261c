/*
 * Builds a ClassMap from a kernel's debug info by loading it through the inherited loadDebugInfo,
 * checking that it is marked as a kernel, and converting each exported debug type. Special types
 * become SpecialTypeRefs; every other exported type is built by buildType into a TypeDefinition.
 * buildType resolves the supertype and interfaces through the same DebugInfo, sorts the methods
 * into static, abstract and virtual arrays, and reads the instance and static fields. The three
 * error-factory overrides give the base loader kernel-specific LoaderErrors to report.
 */
package com.bravetor.soar.loader.descriptor;

import com.fenreren.classpath.ArchiveRoot;
import com.fenreren.debug.model.DebugField;
import com.fenreren.debug.model.DebugInfo;
import com.fenreren.debug.model.DebugMethod;
import com.fenreren.debug.model.DebugType;
import com.fenreren.debug.model.DebugTypeRef;
import com.fenreren.product.error.ErrorHandler;
import com.fenreren.product.error.ProductError;
import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.debug.DebugLoader;
import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.bytecode.TypeRefs;
import com.bravetor.soar.model.ClassMap;
import com.bravetor.soar.model.ClasspathEntry;
import com.bravetor.soar.model.FieldDefinition;
import com.bravetor.soar.model.MethodDefinition;
import com.bravetor.soar.model.StaticFieldDefinition;
import com.bravetor.soar.model.TypeDefinition;
import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.RefFlags;
import com.bravetor.soar.model.ref.SpecialTypeRef;
import com.bravetor.soar.model.ref.TypeRef;
import com.bravetor.soar.support.Names;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds a ClassMap from a kernel's debug info, keeping only exported types.
 */
public class KernelLoader extends DebugLoader {
	/**
	 * Supplies the options, interner, error handler and string-to-bytes conversion used below; the
	 * classpath, interner and error handler are also handed to the base loader.
	 */
	final LoaderContext loaderContext;

	public KernelLoader(final LoaderContext loaderContext) {
		super(loaderContext.getClasspath(), loaderContext.getInterner(), loaderContext.getErrorHandler());
		this.loaderContext = loaderContext;
	}

	/**
	 * These factories are how the inherited loading reports a missing, unreadable or malformed
	 * kernel file with kernel-specific LoaderErrors.
	 */
	@Override
	protected ProductError missingFileError(final String name) {
		return new LoaderError().missingKernelMetadata(name);
	}

	@Override
	protected ProductError invalidFileError(final String name) {
		return new LoaderError().fileNotLoaded(name);
	}

	@Override
	protected ProductError formatError(final String name, final String reason) {
		return new LoaderError().invalidKernelFile(name, reason);
	}

	/**
	 * Returns null on failure: a null from loadDebugInfo is passed straight on, and a debug file
	 * without the kernel flag is reported before returning null. The kernel file name must already
	 * be set in the options, as the assert requires.
	 */
	@SOAR2R.annotation.meta.Keep
	public ClassMap loadKernel() {
		String kernelName = loaderContext.getOptions().kernelFilename;
		assert (kernelName != null);

		final DebugInfo debugData = loadDebugInfo(kernelName);
		if (debugData == null) {
			return null;
		}
		final ErrorHandler errors = loaderContext.getErrorHandler();

		// A zero kernelFlag means the debug file is not a kernel, so nothing is built from it.
		if (debugData.kernelFlag == 0) {
			errors.report(new LoaderError().invalidKernelFile(kernelName, "Not a Kernel"));
			return null;
		}

		final ArrayList<TypeDefinition> typeItems = new ArrayList<>();
		final ArrayList<SpecialTypeRef> specials = new ArrayList<>();
		final DebugType[] debugTypes = debugData.getTypes();
		// Non-exported types are skipped. Both result lists keep the order of getTypes().
		for (final DebugType debugType : debugTypes) {
			if (debugType.isExported()) {
				if (debugType.isSpecial()) {
					specials.add(toSpecialType(debugType));
				} else {
					typeItems.add(buildType(debugData, debugType));
				}
			}
		}
		final TypeDefinition[] types = typeItems.toArray(new TypeDefinition[typeItems.size()]);
		final SpecialTypeRef[] specialTypes = specials.toArray(new SpecialTypeRef[specials.size()]);
		// The hash and flags are passed from the debug data into the map unchanged.
		return new ClassMap(types, specialTypes, debugData.getHash(), debugData.flags);
	}

	/**
	 * The superclass and interface refs must resolve through debugInfo.lookup, as the asserts
	 * expect. Their TypeRefs are then made from the looked-up entries' own names.
	 */
	public TypeDefinition buildType(final DebugInfo debugInfo, final DebugType debugType) {
		loaderContext.getInterner();

		final TypeRef declaringType = toTypeRef(debugType);
		TypeRef superType = null;
		// A type with no superclass ref keeps a null superType.
		if (debugType.superclass != null) {
			final DebugTypeRef superTypeRef = debugType.superclass;
			final DebugType superClass = debugInfo.lookup(superTypeRef);
			assert (superClass != null);
			superType = toTypeRef(superClass);
		}
		final DebugTypeRef[] interfaces = debugType.getInterfaces();
		final TypeRef interfaceTypes[] = new TypeRef[interfaces.length];
		int i = interfaces.length;
		// Fills from the end but by index, so interfaceTypes keeps the declared interface order.
		while (--i >= 0) {
			final DebugTypeRef interfaceRef = interfaces[i];
			final DebugType iface = debugInfo.lookup(interfaceRef);
			assert (iface != null);
			interfaceTypes[i] = toTypeRef(iface);
		}
		final TypeDefinition.Kind category;
		// Kind 1 maps to CLASS and kind 2 to INTERFACE. Any other value throws AssertionError
		// whether or not assertions are enabled.
		switch (debugType.kind) {
		case 1:
			category = TypeDefinition.Kind.CLASS;
			break;
		case 2:
			category = TypeDefinition.Kind.INTERFACE;
			break;
		default:
			throw new AssertionError();
		}
		final ArrayList<MethodDefinition> staticMethodContainer = new ArrayList<>();
		final ArrayList<MethodDefinition> virtualMethodContainer = new ArrayList<>();
		final ArrayList<MethodDefinition> abstractMethodContainer = new ArrayList<>();
		final DebugMethod[] methodInfos = debugType.methods;
		assert (methodInfos != null);
		for (final DebugMethod minfo : methodInfos) {
			// The name and descriptor are converted to bytes and tied to the declaring type. The
			// address and modifiers are copied into the definition as they are.
			final byte[] mname = loaderContext.toBytes(minfo.getName());
			final byte[] msig = loaderContext.toBytes(minfo.getDescriptor());
			final MethodRef meth = new MethodRef(declaringType, mname, msig, RefFlags.DEFAULT);
			final MethodDefinition method = new MethodDefinition(meth, minfo.address, minfo.modifiers);
			// Static is tested first. A static method goes to staticMethods, an abstract one to
			// abstractMethods, and any other to virtualMethods.
			if (method.isStatic()) {
				staticMethodContainer.add(method);
			} else if (method.isAbstract()) {
				abstractMethodContainer.add(method);
			} else {
				virtualMethodContainer.add(method);
			}
		}

		final MethodDefinition[] staticMethods = staticMethodContainer.toArray(new MethodDefinition[staticMethodContainer.size()]);
		final MethodDefinition[] virtualMethods = virtualMethodContainer.toArray(new MethodDefinition[virtualMethodContainer.size()]);
		final MethodDefinition[] abstractMethods = abstractMethodContainer.toArray(new MethodDefinition[abstractMethodContainer.size()]);
		// Instance fields keep the order of getInstanceFields().
		final ArrayList<FieldDefinition> fieldContainer = new ArrayList<>();
		readFields(declaringType, fieldContainer, debugType.getInstanceFields());
		final FieldDefinition fields[] = fieldContainer.toArray(new FieldDefinition[fieldContainer.size()]);
		final ArrayList<StaticFieldDefinition> staticContainer = new ArrayList<>();
		// Static fields are appended in a fixed group order: references, longs, ints, shorts, then
		// bytes. For a type with one int and one reference static field, the reference comes first
		// in staticFields.
		readStaticFields(declaringType, staticContainer, debugType.getStaticReferenceFields());
		readStaticFields(declaringType, staticContainer, debugType.getStaticLongFields());
		readStaticFields(declaringType, staticContainer, debugType.getStaticIntFields());
		readStaticFields(declaringType, staticContainer, debugType.getStaticShortFields());
		readStaticFields(declaringType, staticContainer, debugType.getStaticByteFields());
		final StaticFieldDefinition staticFields[] = staticContainer.toArray(new StaticFieldDefinition[staticContainer.size()]);

		// The classpath entry is an archive root at the source file's path after Names.toPath,
		// with an empty second argument.
		final TypeDefinition type = new TypeDefinition(
				new ClasspathEntry(new ArchiveRoot(new File(Names.toPath(debugType.getSourceFile()))), ""),
				category, declaringType, debugType.modifiers, superType, interfaceTypes,
				staticMethods, virtualMethods, abstractMethods, fields, staticFields, false, debugType.instanceSize, debugType.staticSize, debugType.typeFlags);
		// Only the static methods are passed to attachMethods.
		type.attachMethods(staticMethods);
		return type;
	}

	private void readFields(final TypeRef owner, final ArrayList<FieldDefinition> fcontainer, final DebugField[] fields) {
		final ByteInterner interner = loaderContext.getInterner();
		for (final DebugField field : fields) {
			fcontainer.add(toFieldInfo(interner, owner, field));
		}
	}

	private void readStaticFields(final TypeRef owner, final ArrayList<StaticFieldDefinition> scontainer, final DebugField[] fields) {
		final ByteInterner interner = loaderContext.getInterner();
		for (final DebugField field : fields) {
			scontainer.add(toStaticFieldInfo(interner, owner, field));
		}
	}

	private FieldDefinition toFieldInfo(final ByteInterner interner, final TypeRef owner, final DebugField info) {
		final byte[] fname = loaderContext.toBytes(info.getName());
		final byte[] fsig = loaderContext.toBytes(info.getDescriptor());
		final FieldRef field = new FieldRef(owner, fname, fsig, RefFlags.DEFAULT);
		return new FieldDefinition(field, info.offset);
	}

	/**
	 * Static field definitions carry the debug offset and a false flag; instance ones carry only
	 * the offset.
	 */
	private StaticFieldDefinition toStaticFieldInfo(final ByteInterner interner, final TypeRef owner, final DebugField info) {
		final byte[] fname = loaderContext.toBytes(info.getName());
		final byte[] fsig = loaderContext.toBytes(info.getDescriptor());
		final FieldRef field = new FieldRef(owner, fname, fsig, RefFlags.DEFAULT);
		return new StaticFieldDefinition(field, info.offset, false);
	}

	/**
	 * Both helpers below get their bytes from nameBytes, so a special type's ref uses the full
	 * stored name.
	 */
	private TypeRef toTypeRef(final DebugType t) {
		return new TypeRef(nameBytes(t), RefFlags.DEFAULT);
	}

	private SpecialTypeRef toSpecialType(final DebugType t) {
		return TypeRefs.createSpecial(nameBytes(t), loaderContext.getInterner(), RefFlags.DEFAULT);
	}

	// Special types keep their stored name; other names lose their first and last byte.
	private byte[] nameBytes(final DebugType t) {
		// The stored name must be non-null. Both branches return the interner's result for a range
		// of it.
		final ByteInterner interner = loaderContext.getInterner();
		final byte[] name = t.name;
		assert (name != null);
		if (t.isSpecial()) {
			return interner.intern(name, 0, name.length);
		}
		return interner.intern(name, 1, name.length - 1);
	}
}
