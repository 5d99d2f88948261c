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
	final LoaderContext loaderContext;

	public KernelLoader(final LoaderContext loaderContext) {
		super(loaderContext.getClasspath(), loaderContext.getInterner(), loaderContext.getErrorHandler());
		this.loaderContext = loaderContext;
	}

	@Override
	protected ProductError missingFileError(final String name) {
		return new LoaderError().withCode252(name);
	}

	@Override
	protected ProductError invalidFileError(final String name) {
		return new LoaderError().withMessage(name);
	}

	@Override
	protected ProductError formatError(final String name, final String string) {
		return new LoaderError().withCode253(name, string);
	}

	@SOAR2R.annotation.meta.Keep
	public ClassMap loadKernel() {
		String kernelName = loaderContext.getOptions().kernelFilename;
		// The kernel file option must be set before this is called.
		assert (kernelName != null);

		final DebugInfo debugData = loadDebugInfo(kernelName);
		if (debugData == null) {
			return null;
		}
		final ErrorHandler errors = loaderContext.getErrorHandler();

		// Debug info that loads but is not flagged as a kernel is reported and rejected with null.
		if (debugData.kernelFlag == 0) {
			errors.report(new LoaderError().withCode253(kernelName, "Not a Kernel"));
			return null;
		}

		final ArrayList<TypeDefinition> typeItems = new ArrayList<>();
		final ArrayList<SpecialTypeRef> specials = new ArrayList<>();
		final DebugType[] objs = debugData.getTypes();
		for (final DebugType obj : objs) {
			if (obj.isExported()) {
				// Special types become bare references. Only the other types get full definitions
				// with members.
				if (obj.isSpecial()) {
					specials.add(toSpecialType(obj));
				} else {
					typeItems.add(buildType(debugData, obj));
				}
			}
		}
		final TypeDefinition[] types = typeItems.toArray(new TypeDefinition[typeItems.size()]);
		final SpecialTypeRef[] specialTypes = specials.toArray(new SpecialTypeRef[specials.size()]);
		// The model carries the debug info's hash and flags along with the types.
		return new ClassMap(types, specialTypes, debugData.getHash(), debugData.flags);
	}

	public TypeDefinition buildType(final DebugInfo debugInfo, final DebugType obj) {
		loaderContext.getInterner();

		final TypeRef declaringType = toTypeRef(obj);
		TypeRef superType = null;
		if (obj.superclass != null) {
			final DebugTypeRef superTypeRef = obj.superclass;
			final DebugType superClass = (DebugType) debugInfo.lookup(superTypeRef);
			// The superclass of an exported type must be present in the same debug info.
			assert (superClass != null);
			superType = toTypeRef(superClass);
		}
		final DebugTypeRef[] interfaces = obj.getInterfaces();
		final TypeRef superTypes[] = new TypeRef[interfaces.length];
		int i = interfaces.length;
		// Fills from the end but by index, so superTypes keeps the declared interface order.
		while (--i >= 0) {
			final DebugTypeRef interfaceName = interfaces[i];
			final DebugType iface = (DebugType) debugInfo.lookup(interfaceName);
			assert (iface != null);
			superTypes[i] = toTypeRef(iface);
		}
		final TypeDefinition.Kind category;
		// Kind 1 maps to a class and 2 to an interface. Any other value is treated as impossible.
		switch (obj.kind) {
		case 1:
			category = TypeDefinition.Kind.CLASS;
			break;
		case 2:
			category = TypeDefinition.Kind.INTERFACE;
			break;
		default:
			throw new AssertionError();
		}
		final ArrayList<MethodDefinition> methodContainer1 = new ArrayList<>();
		final ArrayList<MethodDefinition> methodContainer2 = new ArrayList<>();
		final ArrayList<MethodDefinition> methodContainer3 = new ArrayList<>();
		final DebugMethod[] methodInfos = obj.methods;
		assert (methodInfos != null);
		for (final DebugMethod minfo : methodInfos) {
			final byte[] mname = loaderContext.toBytes(minfo.getName());
			final byte[] msig = loaderContext.toBytes(minfo.getDescriptor());
			final MethodRef meth = new MethodRef(declaringType, mname, msig, RefFlags.DEFAULT);
			final MethodDefinition method = new MethodDefinition(meth, minfo.address, minfo.modifiers);
			// Static is tested first. A static method goes to methods1, an abstract one to
			// methods3, and any other to methods2.
			if (method.isStatic()) {
				methodContainer1.add(method);
			} else if (method.isAbstract()) {
				methodContainer3.add(method);
			} else {
				methodContainer2.add(method);
			}
		}

		final MethodDefinition[] methods1 = methodContainer1.toArray(new MethodDefinition[methodContainer1.size()]);
		final MethodDefinition[] methods2 = methodContainer2.toArray(new MethodDefinition[methodContainer2.size()]);
		final MethodDefinition[] methods3 = methodContainer3.toArray(new MethodDefinition[methodContainer3.size()]);
		final ArrayList<FieldDefinition> fieldContainer = new ArrayList<>();
		readFields(declaringType, fieldContainer, obj.getInstanceFields());
		final FieldDefinition fields[] = fieldContainer.toArray(new FieldDefinition[fieldContainer.size()]);
		final ArrayList<StaticFieldDefinition> staticContainer = new ArrayList<>();
		// Static fields are appended group by group, references first and then long, int, short
		// and byte fields; the array keeps that order.
		readStaticFields(declaringType, staticContainer, obj.getStaticReferenceFields());
		readStaticFields(declaringType, staticContainer, obj.getStaticLongFields());
		readStaticFields(declaringType, staticContainer, obj.getStaticIntFields());
		readStaticFields(declaringType, staticContainer, obj.getStaticShortFields());
		readStaticFields(declaringType, staticContainer, obj.getStaticByteFields());
		final StaticFieldDefinition staticFields[] = staticContainer.toArray(new StaticFieldDefinition[staticContainer.size()]);

		final TypeDefinition k = new TypeDefinition(
				new ClasspathEntry(new ArchiveRoot(new File(Names.toPath(obj.getSourceFile()))), ""),
				category, declaringType, obj.modifiers, superType, superTypes,
				methods1, methods2, methods3, fields, staticFields, false, obj.instanceSize, obj.staticSize, obj.typeFlags);
		// Only the static group is passed to attachMethods.
		k.attachMethods(methods1);
		return k;
	}

	private void readFields(final TypeRef k, final ArrayList<FieldDefinition> fcontainer, final DebugField[] fields) {
		final ByteInterner loader = loaderContext.getInterner();
		for (final DebugField field : fields) {
			fcontainer.add(toFieldInfo(loader, k, field));
		}
	}

	private void readStaticFields(final TypeRef k, final ArrayList<StaticFieldDefinition> scontainer, final DebugField[] fields) {
		final ByteInterner loader = loaderContext.getInterner();
		for (final DebugField field : fields) {
			scontainer.add(toStaticFieldInfo(loader, k, field));
		}
	}

	private FieldDefinition toFieldInfo(final ByteInterner interner, final TypeRef k, final DebugField info) {
		final byte[] fname = loaderContext.toBytes(info.getName());
		final byte[] fsig = loaderContext.toBytes(info.getDescriptor());
		final FieldRef field = new FieldRef(k, fname, fsig, RefFlags.DEFAULT);
		return new FieldDefinition(field, info.offset);
	}

	private StaticFieldDefinition toStaticFieldInfo(final ByteInterner interner, final TypeRef k, final DebugField info) {
		final byte[] fname = loaderContext.toBytes(info.getName());
		final byte[] fsig = loaderContext.toBytes(info.getDescriptor());
		final FieldRef field = new FieldRef(k, fname, fsig, RefFlags.DEFAULT);
		return new StaticFieldDefinition(field, info.offset, false);
	}

	private TypeRef toTypeRef(final DebugType t) {
		return new TypeRef(nameBytes(t), RefFlags.DEFAULT);
	}

	private SpecialTypeRef toSpecialType(final DebugType t) {
		return TypeRefs.createSpecial(nameBytes(t), loaderContext.getInterner(), RefFlags.DEFAULT);
	}

	// Special types keep their stored name; other names lose their first and last byte.
	private byte[] nameBytes(final DebugType t) {
		final ByteInterner loader = loaderContext.getInterner();
		final byte[] name = t.name;
		assert (name != null);
		if (t.isSpecial()) {
			return loader.intern(name, 0, name.length);
		}
		return loader.intern(name, 1, name.length - 1);
	}
}
