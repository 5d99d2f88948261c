/*
 * Turns the classpath into linked types, system properties, constants and resources. resolveTypes
 * first runs scanAll, which reads the root options and the list files of each accepted root. It
 * then drains the pendingTypes queue: each type is read from its classfile, and its interfaces,
 * its superclass and the classes named in its field and method descriptors are queued in turn.
 * Entries are looked up root by root in classpath order, and archive listings are cached. The
 * lookup methods (getLinkedType, getSuperType, findMethod, findField, isAssignable) read
 * linkedTypes, so resolveTypes must have run first; immutables are scanned only when getImmutables
 * is called.
 */
package com.bravetor.soar.loader.bytecode;

import com.fenreren.classpath.ArchiveRoot;
import com.fenreren.classpath.ClasspathRoot;
import com.fenreren.classpath.EntryFilter;
import com.bravetor.collections.ArrayMap;
import com.bravetor.collections.ArraySet;
import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.constants.ConstantLoader;
import com.bravetor.soar.loader.scan.EntryRequest;
import com.bravetor.soar.loader.scan.EntryVisitor;
import com.bravetor.soar.loader.scan.ListFileParser;
import com.bravetor.soar.loader.scan.PropertyList;
import com.bravetor.soar.model.ClasspathEntry;
import com.bravetor.soar.model.LinkedType;
import com.bravetor.soar.model.Resource;
import com.bravetor.soar.model.SystemProperty;
import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.FieldRefReason;
import com.bravetor.soar.model.ref.InterfaceReason;
import com.bravetor.soar.model.ref.ListFileReason;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.MethodRefReason;
import com.bravetor.soar.model.ref.Reason;
import com.bravetor.soar.model.ref.RootReason;
import com.bravetor.soar.model.ref.SuperTypeReason;
import com.bravetor.soar.model.ref.TypeRef;
import com.bravetor.soar.util.Alignments;
import com.bravetor.soar.util.ClassfileConstants;
import com.bravetor.soar.util.DescriptorParser;
import com.bravetor.soar.util.NameEncoding;
import com.bravetor.soar.util.PropertyDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Scans the classpath and loads the types, constants, properties and resources found there.
 */
public abstract class ClasspathIndexer {

	/**
	 * Suffix of Java classfile names.
	 */
	public static final String CLASS_SUFFIX = ".class";

	/**
	 * Suffix of immutables list files.
	 */
	public static final String IMMUTABLES_SUFFIX = ".immutables.list";

	/**
	 * Each line of a list file with this suffix names a type that becomes a root, exactly as if it
	 * were given in the rootTypes option.
	 */
	private static final String TYPES_SUFFIX = ".types.list";
	/**
	 * Lines of these lists go to ConstantLoader.addConstant with their name, their second column
	 * and the list location.
	 */
	private static final String CONSTANTS_SUFFIX = ".constants.list";

	/**
	 * Key/value lines of these lists become system properties; a later duplicate key keeps the
	 * first value and only raises a warning.
	 */
	private static final String PROPERTIES_SUFFIX = ".properties.list";
	private static final String RESOURCES_SUFFIX = ".resources.list";

	private static final String EXTERN_RESOURCES_SUFFIX = ".externresources.list";

	/**
	 * Files under properties/ with this suffix are only counted and reported as misnamed; their
	 * entries are never registered as properties.
	 */
	private static final String SYSTEM_PROPERTIES_SUFFIX = ".system.properties";
	protected static final String PROPERTIES_DIR = "properties/";

	/**
	 * Registered last in scanPropertyLists through registerProperty, so these fixed vendor values
	 * replace any value for the same keys from lists or options.
	 */
	private static final String VENDOR_KEY = "java.vendor";
	private static final String VENDOR_NAME = "Acme";

	private static final String VENDOR_URL_KEY = "java.vendor.url";
	private static final String VENDOR_URL = "www.acme.example";

	/**
	 * Alignment in bytes given to resources that state none; log lines mention the alignment only
	 * when it differs from this value.
	 */
	private static final int DEFAULT_ALIGNMENT = 4;

	protected final LoaderContext context;
	private final ConstantLoader constantLoader;
	/**
	 * Work queue of types to load; addType appends only types the set does not hold yet, and
	 * resolveTypes walks it by index while it grows.
	 */
	private final ArraySet<TypeRef> pendingTypes;
	/**
	 * Per-archive cache of entry names, filled by readFromArchive on the first lookup in that
	 * archive and reused for every later lookup.
	 */
	private final HashMap<ArchiveRoot, HashSet<String>> archiveEntries;
	/**
	 * Each LinkedType accepts this linker right after loadType builds it.
	 */
	private final MethodLinker linker;
	/**
	 * Filled by markLoaded, which addMethodRef, addRootType and addRequiredType call; it is only
	 * read back through isLoaded.
	 */
	private final HashSet<TypeRef> loadedTypes;
	private final HashSet<MethodRef> methodRefs;
	/**
	 * Filled by markAdded, which addRootType calls for each root type; it is only read back
	 * through isAdded.
	 */
	private final HashSet<TypeRef> addedTypes;
	private final ArrayMap<String, SystemProperty> properties;
	private final DescriptorScanner descriptorScanner;
	/**
	 * Non-extern resources, keyed by their interned canonical path without a leading slash.
	 */
	private final ArrayMap<byte[], Resource> resourceBlocks;
	/**
	 * Extern resources that were found on the classpath; an extern path that no root holds is
	 * skipped without an error.
	 */
	private final ArrayMap<byte[], Resource> externBlocks;
	/**
	 * Paths declared in extern resource lists; scanResourceLists fills it before any resource is
	 * added, so addResourceAligned can tell extern paths apart.
	 */
	final ArraySet<byte[]> externResources;
	/**
	 * Immutables entries from options and list files; add returns false for an entry the set
	 * already holds, so repeats are not stored twice.
	 */
	private final ArraySet<EntryRequest> immutableEntries;
	/**
	 * Kept in the order addInlinedConstant was called.
	 */
	private final ArrayList<InlinedConstant> inlinedConstants = new ArrayList<>();

	/**
	 * Stays null until resolveTypes finishes; each lookup method asserts that it is set.
	 */
	@SOAR2R.lang.annotation.Nullable
	private ArrayMap<TypeRef, LinkedType> linkedTypes;

	/**
	 * Only builds empty collections and helpers; nothing is read from the classpath until
	 * resolveTypes or getImmutables is called.
	 */
	public ClasspathIndexer(LoaderContext context) {
		this.archiveEntries = new HashMap<>();
		this.context = context;
		this.pendingTypes = new ArraySet<>();
		this.constantLoader = new ConstantLoader(context);
		this.linker = new MethodLinker(context, this);
		this.loadedTypes = new HashSet<>();
		this.methodRefs = new HashSet<>();
		this.addedTypes = new HashSet<>();
		this.properties = new ArrayMap<>();
		// Must stay after the context assignment, because the DescriptorScanner constructor reads
		// ClasspathIndexer.this.context.
		this.descriptorScanner = new DescriptorScanner();
		this.resourceBlocks = new ArrayMap<>();
		this.externBlocks = new ArrayMap<>();
		this.externResources = new ArraySet<>();
		this.immutableEntries = new ArraySet<>();
	}

	/**
	 * Maps an internal name to its classfile path, for example java/lang/String to
	 * java/lang/String.class, and returns the first root holding it, or null.
	 */
	@SOAR2R.lang.annotation.Nullable
	public LoadedEntry loadClassEntry(byte[] internalName) {
		final String name = NameEncoding.decode(internalName);
		return findEntry(name + ClasspathIndexer.CLASS_SUFFIX);
	}

	/**
	 * Adds a Java class type to be loaded.
	 */
	public void addType(TypeRef type) {
		assert context.isTypeName(type.getName());
		if (pendingTypes.add(type)) {// New one
			final String typeName = context.getNamePrinter().printType(type);
			context.log("Added type " + typeName + " to be loaded (" + type.reason.describe(context.getNamePrinter()) + ")");
		}
	}

	/**
	 * Loads an entry.
	 */
	@SOAR2R.lang.annotation.Nullable
	public LoadedEntry loadEntry(EntryRequest entry, boolean isMandatory) {
		// A missing optional entry just yields null; a missing mandatory entry is also reported to
		// the error handler, naming the requesting reason, before null is returned.
		final String entryPath = entry.getPath();
		final LoadedEntry result = findEntry(entryPath);
		if ((result == null) && isMandatory) {
			final String fromName = entry.getReason().describe(context.getNamePrinter());
			this.context.getErrorHandler().report(new LoaderError().unknownClasspathEntry(entryPath, fromName));
		}

		return result;
	}

	@SOAR2R.lang.annotation.Nullable
	private LoadedEntry findEntry(String entryPath) {
		// Roots are tried in classpath order and the first root that returns data wins, so an
		// earlier root shadows the same path in later roots.
		for (ClasspathRoot root : this.context.getClasspath()) {
			final String rootName = root.getFile().getAbsolutePath();
			final byte[] data;

			// Archives go through the cached listing, so an absent entry costs no read;
			// directories are asked directly with root.read.
			if (root instanceof ArchiveRoot) {
				this.context.log("Try the load of " + entryPath + " from archive " + rootName);
				data = this.readFromArchive((ArchiveRoot) root, entryPath);
			} else {
				this.context.log("Try the load of " + entryPath + " from directory " + rootName);
				data = root.read(entryPath);
			}

			if (data != null) {// Found
				return new LoadedEntry(new ClasspathEntry(root, entryPath), data);
			}
		}
		return null;
	}

	@SOAR2R.lang.annotation.Nullable
	private byte[] readFromArchive(final ArchiveRoot archive, String entry) {
		// Lists each archive once and only reads the entries it contains
		HashSet<String> entries = archiveEntries.get(archive);
		if (entries == null) {
			entries = new HashSet<>();
			// The filter accepts every entry, so the cache holds the archive's full listing and
			// any path can be checked against it.
			entries.addAll(Arrays.asList(archive.list(new EntryFilter() {
				@Override
				public boolean accept(@SOAR2R.lang.annotation.Nullable String entryPath) {
					assert entryPath != null;
					return true;
				}
			})));
			archiveEntries.put(archive, entries);
		}

		if (!entries.contains(entry)) {
			return null;
		}

		return archive.read(entry);
	}

	/**
	 * Scans the classpath lists, then loads the pending types.
	 */
	public void resolveTypes() {
		// Scanning must come first, because it fills the queue with the root types that seed the
		// loading below.
		this.scanAll();

		final ArrayMap<TypeRef, LinkedType> typeMap = new ArrayMap<>();
		// size() is read again on each pass, so the types that loadType queues while it runs
		// (interfaces, superclasses, descriptor types) are loaded too, until no new type appears.
		for (int i = 0; i < pendingTypes.size(); i++) {
			final TypeRef type = pendingTypes.get(i);
			assert type != null;
			try {
				final LinkedType linkedType = loadType(type);
				if (linkedType != null) {
					typeMap.put(type, linkedType);
				}
			} catch (LoaderError error) {
				context.getErrorHandler().reportWarning(error);
			}
		}
		// Published only once the whole queue has been drained.
		this.linkedTypes = typeMap;
	}

	/**
	 * Gets the loaded types.
	 */
	public LinkedType[] getLinkedTypes() {
		// Requires resolveTypes to have run; the array follows the order of the map's values.
		final ArrayMap<TypeRef, LinkedType> typeMap = this.linkedTypes;
		assert typeMap != null;
		return typeMap.values().toArray(new LinkedType[typeMap.size()]);
	}

	protected void scanAll() {
		// Types come first, then constants, system properties, properties and resources; each step
		// visits every accepted root for its own suffix.
		this.scanTypeLists();
		this.scanConstantLists();
		this.scanSystemProperties();
		this.scanPropertyLists();
		this.scanResourceLists();
	}

	/**
	 * Unlike addRootType, this marks the type only as loaded, not as added, before queueing it.
	 */
	public void addRequiredType(TypeRef type) {
		this.markLoaded(type);
		this.addType(type);
	}

	/**
	 * Loads a type, or returns null if it cannot be loaded.
	 */
	@SOAR2R.lang.annotation.Nullable
	private LinkedType loadType(TypeRef pendingType) {
		final byte[] typeInternalName = pendingType.getName();
		final LoadedEntry classEntry = this.loadClassEntry(typeInternalName);
		final String typeName = this.context.getNamePrinter().printName(typeInternalName);
		// A type that no root holds is logged and skipped rather than reported as an error.
		if (classEntry == null) {
			this.context.log("Ignored type " + typeName + " (not found in classpath)");
			return null;
		}

		final ClassfileReader reader;
		// Any Throwable while opening the classfile, not just a LoaderError, makes the type be
		// skipped as a wrong classfile.
		try {
			reader = new ClassfileReader(classEntry);
		} catch (Throwable e) {
			this.context.log("Ignored type " + typeName + " (wrong classfile)");
			return null;
		}
		this.context.log("Loaded type " + typeName + " from classfile " + classEntry.entry.getLocation());

		final ClassfileConstants constants = this.context.getConstants();

		final ByteInterner pool = constants.getPool();

		final byte[] typeEncodedName = reader.readThisName(pool);
		// This is a reference comparison, which holds only when both arrays are the same interned
		// instance from the pool.
		assert typeEncodedName == typeInternalName;
		// Reading methods and fields also queues every class named in their descriptors, through
		// descriptorScanner.
		final Frame[] methods = this.readMethods(pendingType, reader);
		// Each pass scans all the fields and keeps those whose static bit matches, so every field
		// descriptor reaches descriptorScanner twice; addType drops the repeat.
		final SizedValue[] instanceFields = this.readFields(pendingType, reader, false);
		final SizedValue[] staticFields = this.readFields(pendingType, reader, true);

		final int interfaceCount = reader.getInterfaceCount();
		final byte[][] interfaceNames = new byte[interfaceCount][];
		final TypeRef[] interfaces = new TypeRef[interfaceCount];
		reader.readInterfaceNames(interfaceNames, pool);

		int k = interfaceCount;
		// The loop runs backwards, but writing to index k keeps the interfaces in classfile order.
		while (--k >= 0) {
			final byte[] interfaceName = interfaceNames[k];
			final TypeRef interfaceType = new TypeRef(interfaceName, new InterfaceReason(pendingType));
			interfaces[k] = interfaceType;
			this.addType(interfaceType);
		}

		final TypeRef superType;
		final byte[] superClassName = reader.readSuperName(pool);
		// A null super name, as for java.lang.Object, leaves superType null and queues nothing;
		// any other superclass is queued with a SuperTypeReason.
		if (superClassName != null) {
			superType = new TypeRef(superClassName, new SuperTypeReason(pendingType));
			this.addType(superType);
		} else {
			superType = null;
		}

		// Create the type
		final LinkedType linkedType;
		// The access flags decide only the body kind; both kinds receive the same parts.
		if (reader.isInterface()) {
			linkedType = new InterfaceBody(pendingType, reader, superType, interfaces, methods, instanceFields, staticFields);
		} else {
			linkedType = new ClassBody(pendingType, reader, superType, interfaces, methods, instanceFields, staticFields);
		}

		// The source file name is set before the linker visits the type, so the linker already
		// sees it.
		readSourceFile(linkedType, reader, constants);

		linkedType.accept(this.linker);
		return linkedType;
	}

	/**
	 * The field_info layout follows the classfile format: access flags at +0, name index at +2,
	 * descriptor index at +4, attribute count at +6 and attributes from +8.
	 */
	private SizedValue[] readFields(TypeRef type, ClassfileReader classfile, boolean selectStatics) {
		final ClassfileConstants constants = context.getConstants();
		final ByteInterner pool = constants.getPool();
		final int[] fieldOffsets = classfile.getFieldOffsets();
		final int count = fieldOffsets.length;
		final ArrayList<SizedValue> values = new ArrayList<SizedValue>();
		int k = -1;
		while (++k < count) {
			final int offset = fieldOffsets[k];
			final int accessFlags = classfile.readU2(offset);
			final byte[] fieldName = classfile.readName(offset, 2, pool);
			final byte[] fieldDescriptor = classfile.readName(offset, 4, pool);
			final byte[] constantAttributeName = constants.constantValueAttribute;
			int attributeOffset = offset + 6;
			int attributeCount = classfile.readU2(attributeOffset);
			attributeOffset += 2;
			int value = 0;
			while (--attributeCount >= 0) {
				final byte[] name = classfile.readName(attributeOffset, 0, pool);
				// Attribute names are compared by reference, which relies on readName and the
				// constants returning the same interned array from the pool; only ConstantValue
				// ends this scan early, and its pool index sits at +6 after the 2-byte name and
				// the 4-byte length.
				if (name == constantAttributeName) {
					value = classfile.readU2(attributeOffset + 6);
					break;
				}

				final int length = classfile.readU4(attributeOffset + 2);
				// Skips an attribute that does not match: 6 header bytes plus its length. For
				// example, a 10-byte attribute moves attributeOffset by 16.
				attributeOffset += 6 + length;
			}
			final FieldRef fieldRef = new FieldRef(type, fieldName, fieldDescriptor, type.reason);
			// 0x0008 is ACC_STATIC, so the last argument is either 8 or 0.
			final SizedValue sizedValue = new SizedValue(fieldRef, accessFlags, accessFlags & 0x0008);
			// Types found in this field's descriptor are queued with the field as their reason.
			final FieldRefReason reason = new FieldRefReason(fieldRef);

			this.descriptorScanner.addFieldDescriptor(fieldDescriptor, reason);

			final boolean isStatic = sizedValue.isStatic();
			if (isStatic == selectStatics) {
				values.add(sizedValue);
			}
		}

		return values.toArray(new SizedValue[values.size()]);
	}

	/**
	 * Reads the methods for a class.
	 */
	public Frame[] readMethods(TypeRef type, ClassfileReader classfile) {
		// Each method_info has the same layout as a field; the Code and Exceptions attributes are
		// decoded, and any other attribute is stepped over by its length.
		final ClassfileConstants constants = context.getConstants();
		final ByteInterner pool = constants.getPool();
		final int[] methodOffsets = classfile.getMethodOffsets();
		final int count = methodOffsets.length;
		final MethodBody[] linkedMethods = new MethodBody[count];

		int k = -1;
		while (++k < count) {
			final int methodOffset = methodOffsets[k];

			final MethodBody linkedMethod = new MethodBody();
			linkedMethods[k] = linkedMethod;
			linkedMethod.accessFlags = classfile.readU2(methodOffset);

			final byte[] methodName = classfile.readName(methodOffset, 2, pool);
			final byte[] methodDescriptor = classfile.readName(methodOffset, 4, pool);
			final MethodRef methodRef = new MethodRef(type, methodName, methodDescriptor, type.reason);
			linkedMethod.method = methodRef;
			final MethodRefReason reason = new MethodRefReason(methodRef);
			descriptorScanner.addMethodDescriptor(methodDescriptor, reason);

			int attributeOffset = methodOffset + 6;
			final int attributeCount = classfile.readU2(attributeOffset);
			attributeOffset += 2;

			final byte[] codeAttribute = constants.codeAttribute;
			final byte[] exceptionsAttribute = constants.exceptionsAttribute;
			final byte[] localVariableTableAttribute = constants.localVariableTableAttribute;
			final byte[] lineNumberTableAttribute = constants.lineNumberTableAttribute;
			int attributeIndex = -1;
			while (++attributeIndex < attributeCount) {
				final byte[] attributeName = classfile.readName(attributeOffset, 0, pool);

				// Six header bytes plus the declared length give the step to the next attribute,
				// and the step is taken after a match as well.
				final int attributeSize = classfile.readU4(attributeOffset + 2) + 6;

				if (attributeName == codeAttribute) {
					// Code attribute layout: max_stack at +6, max_locals at +8, code_length at +10
					// and the bytecode from +14; codeOffset is an absolute position in the
					// classfile.
					final int codeOffset = attributeOffset + 14;
					linkedMethod.codeOffset = codeOffset;
					final int codeLength = classfile.readU4(attributeOffset + 10);
					linkedMethod.codeLength = codeLength;
					linkedMethod.maxStack = classfile.readU2(attributeOffset + 6);
					linkedMethod.maxLocals = classfile.readU2(attributeOffset + 8);

					// The exception table length sits right after the bytecode, and each entry has
					// 8 bytes; for codeOffset 100, codeLength 20 and 2 handlers, the nested
					// attribute count is read at 100 + 20 + 2 + 16 = 138.
					final int handlerCount = classfile.readU2(codeOffset + codeLength);
					linkedMethod.handlerCount = handlerCount;
					int codeAttOffset = codeOffset + codeLength + 2 + handlerCount * 8;
					int codeAttCount = classfile.readU2(codeAttOffset);

					codeAttOffset += 2;
					while (--codeAttCount >= 0) {
						final byte[] codeAttName = classfile.readName(codeAttOffset, 0, pool);

						final int codeAttSize = classfile.readU4(codeAttOffset + 2) + 6;
						// LocalVariableTable entries are 10 bytes each: start pc, length, name
						// index at +4, descriptor index at +6 and slot index at +8.
						if (codeAttName == localVariableTableAttribute) {
							int entryOffset = codeAttOffset + 6;
							final int lvCount = classfile.readU2(entryOffset);
							final LocalVariable[] items = new LocalVariable[lvCount];
							entryOffset += 2;
							for (int i = 0; i < lvCount; i++) {
								final byte[] variableName = classfile.readName(entryOffset + 4, 0, pool);
								final byte[] variableDescriptor = classfile.readName(entryOffset + 6, 0, pool);
								items[i] = new LocalVariable(classfile.readU2(entryOffset), classfile.readU2(entryOffset + 2), variableName, variableDescriptor, classfile.readU2(entryOffset + 8));
								entryOffset += 10;
							}
							linkedMethod.localVariables = items;
						}

						// LineNumberTable entries are 4 bytes each (start pc, then line number);
						// any other nested attribute is only stepped over.
						if (codeAttName == lineNumberTableAttribute) {
							int entryOffset = codeAttOffset + 6;
							final int lineCount = classfile.readU2(entryOffset);
							final LineNumber[] items = new LineNumber[lineCount];
							entryOffset += 2;
							for (int i = 0; i < lineCount; i++) {
								items[i] = new LineNumber(classfile.readU2(entryOffset), classfile.readU2(entryOffset + 2));
								entryOffset += 4;
							}
							linkedMethod.lineNumbers = items;
						}
						codeAttOffset += codeAttSize;
					}

				} else if (attributeName == exceptionsAttribute) {
					// The exception index table is filled from its end, so the exceptions keep
					// classfile order; these types are resolved here but not queued with addType.
					int exceptionCount = classfile.readU2(attributeOffset + 6);
					int indexOffset = attributeOffset + 8;
					final TypeRef[] exceptions = new TypeRef[exceptionCount];
					while (--exceptionCount >= 0) {
						final TypeRef exception = ConstantResolver.resolve(classfile, classfile.readU2(indexOffset), pool, reason);
						exceptions[exceptionCount] = exception;
						indexOffset += 2;
					}
					linkedMethod.exceptionTypes = exceptions;
				}

				attributeOffset += attributeSize;
			}

			// Runs after the attribute loop, so codeOffset, codeLength and handlerCount are known;
			// for a method without a Code attribute, handlerCount stays 0 and nothing is read.
			this.readHandlers(linkedMethod, classfile, pool);
		}

		// Each Frame pairs a MethodRef with its body, in classfile order.
		final Frame[] methods = new Frame[count];
		for (int i = 0; i < count; i++) {
			final MethodBody linkedMethod = linkedMethods[i];
			methods[i] = new Frame(linkedMethod.getMethod(), linkedMethod);
		}
		return methods;
	}

	/**
	 * Reads again the exception table whose length readMethods stored. Here tableOffset points at
	 * its 2-byte length, so entry h starts at +2 + 8h.
	 */
	private void readHandlers(MethodBody method, ClassfileReader classfile, ByteInterner pool) {
		final MethodRefReason reason = new MethodRefReason(method.getMethod());
		final int tableOffset = method.codeOffset + method.codeLength;
		for (int h = 0; h < method.handlerCount; h++) {
			final int start = classfile.readU2(2 + tableOffset + (h * 8));
			final int end = classfile.readU2(4 + tableOffset + (h * 8));
			final int handler = classfile.readU2(6 + tableOffset + (h * 8));
			final int catchTypeIndex = classfile.readU2(8 + tableOffset + (h * 8));
			// A catch type index of 0 marks a handler that catches any exception, and it gives a
			// null type.
			final TypeRef type = catchTypeIndex != 0 ? ConstantResolver.resolve(classfile, catchTypeIndex, pool, reason) : null;
			final ExceptionHandler exceptionHandler = new ExceptionHandler(start, end, handler, type);
			method.addHandler(exceptionHandler);
		}
	}

	/**
	 * Walks the attributes from last to first and assigns on each match, so when there are several
	 * SourceFile attributes the first in the file wins; with none, sourceFile is left untouched.
	 * The name index sits at +6.
	 */
	public void readSourceFile(LinkedType linkedType, ClassfileReader classfile, ClassfileConstants constants) {
		final int[] attributeOffsets = classfile.getAttributeOffsets();
		int i = attributeOffsets.length;
		while (--i >= 0) {
			final int attributeOffset = attributeOffsets[i];
			final byte[] attributeName = classfile.readName(attributeOffset, 0, constants.getPool());

			if (attributeName == constants.sourceFileAttribute) {
				linkedType.sourceFile = classfile.readName(attributeOffset + 6, 0, constants.getPool());
			}
		}
	}

	private void scanTypeLists() {
		// Option roots are queued before any list file, so they come first in the queue.
		final RootReason rootReason = new RootReason("rootTypes");
		final String[] roots = this.context.getOptions().rootTypes;
		for (String root : roots) {
			this.addRootType(root, rootReason);
		}

		this.visitMatches(new EntryFilter() {
			@Override
			public boolean accept(@SOAR2R.lang.annotation.Nullable String entryPath) {
				assert entryPath != null;
				return entryPath.endsWith(ClasspathIndexer.TYPES_SUFFIX);
			}
		}, new EntryVisitor() {
			@Override
			public void visit(final ClasspathRoot root, String entryPath) {
				final ListFileParser typeLoader = new ListFileParser() {
					@Override
					protected void onEntry(ClasspathEntry entryRef, String typeName, String alignmentString) {
						final ListFileReason listReason = new ListFileReason(entryRef.getLocation());
						ClasspathIndexer.this.addRootType(typeName, listReason);
					}
				};

				final ClasspathEntry listRef = new ClasspathEntry(root, entryPath);
				try {
					typeLoader.parse(listRef);
				} catch (LoaderError error) {
					ClasspathIndexer.this.context.getErrorHandler().errorIn(listRef.getLocation(), error);
				}
			}
		});

	}

	/**
	 * Adds a root class.
	 */
	public void addRootType(String name, Reason reason) {
		// Converts the name with context.classNameOf, then marks the type as loaded and as added
		// before queueing it.
		final byte[] nameBytes = this.context.classNameOf(name);
		final TypeRef rootType = new TypeRef(nameBytes, reason);
		this.markLoaded(rootType);
		this.markAdded(rootType);
		this.addType(rootType);
	}

	private void scanConstantLists() {
		this.visitMatches(new EntryFilter() {
			@Override
			public boolean accept(@SOAR2R.lang.annotation.Nullable String entryPath) {
				assert entryPath != null;
				return entryPath.endsWith(ClasspathIndexer.CONSTANTS_SUFFIX);
			}
		}, new EntryVisitor() {
			@Override
			public void visit(final ClasspathRoot root, String entryPath) {
				final ListFileParser constantLoader = new ListFileParser() {
					@Override
					protected void onEntry(ClasspathEntry entryRef, String entryName, String alignmentString) {
						ClasspathIndexer.this.constantLoader.addConstant(entryName, alignmentString, entryRef.getLocation());
					}
				};
				final ClasspathEntry listRef = new ClasspathEntry(root, entryPath);
				try {
					constantLoader.parse(listRef);
				} catch (LoaderError error) {
					ClasspathIndexer.this.context.getErrorHandler().errorIn(listRef.getLocation(), error);
				}
			}
		});
	}

	/**
	 * Adds an immutables entry.
	 */
	public void addImmutable(String entryPath, Reason reason) {
		// A leading slash is dropped first, so /a/b is stored as a/b; the log line appears only
		// when add reports a new entry.
		final String fromName = reason.describe(this.context.getNamePrinter());
		final String immutableEntry = ClasspathIndexer.stripLeadingSlash(entryPath);
		final EntryRequest entry = new EntryRequest(immutableEntry, reason);
		if (this.immutableEntries.add(entry)) {
			this.context.log("Added immutables entry " + immutableEntry + " (" + fromName + ")");
		}
	}

	/**
	 * Runs only from getImmutables, never from scanAll; option entries go first, then each line of
	 * every *.immutables.list with its file as the reason.
	 */
	private void scanImmutableLists() {
		final RootReason rootReason = new RootReason("rootImmutables");
		final String[] entries = this.context.getOptions().rootImmutables;
		for (String entry : entries) {
			this.addImmutable(entry, rootReason);
		}

		this.visitMatches(new EntryFilter() {
			@Override
			public boolean accept(@SOAR2R.lang.annotation.Nullable String entryPath) {
				assert entryPath != null;
				return entryPath.endsWith(ClasspathIndexer.IMMUTABLES_SUFFIX);
			}
		}, new EntryVisitor() {
			@Override
			public void visit(final ClasspathRoot root, String entryPath) {
				final ClasspathEntry listRef = new ClasspathEntry(root, entryPath);
				final ListFileReason reason = new ListFileReason(listRef.getLocation());
				new ListFileParser() {
					@Override
					protected void onEntry(ClasspathEntry entryRef, String entryName, String alignmentString) {
						ClasspathIndexer.this.addImmutable(entryName, reason);
					}
				}.parse(listRef);
			}
		});
	}

	/**
	 * Gets the immutables.
	 */
	public EntryRequest[] getImmutables() {
		// Each call rescans all the lists, but entries the set already holds are not stored twice.
		this.scanImmutableLists();
		return this.immutableEntries.toArray(new EntryRequest[this.immutableEntries.size()]);
	}

	/**
	 * Scan system properties.
	 */
	protected void scanSystemProperties() {
		this.visitMatches(new EntryFilter() {
			@Override
			public boolean accept(@SOAR2R.lang.annotation.Nullable String entryPath) {
				assert entryPath != null;
				return entryPath.startsWith(ClasspathIndexer.PROPERTIES_DIR) && entryPath.endsWith(ClasspathIndexer.SYSTEM_PROPERTIES_SUFFIX);
			}
		}, new EntryVisitor() {
			@Override
			public void visit(final ClasspathRoot root, String entryPath) {
				// A one-element array lets the anonymous parser increment a counter that the
				// enclosing method reads afterwards.
				final int[] entryCount = { 0 };
				(new ListFileParser() {
					@Override
					protected void onEntry(ClasspathEntry entryRef, String entryName, String alignmentString) {
						entryCount[0]++;
					}
				}).parse(new ClasspathEntry(root, entryPath));
				// An empty file passes silently; a file with entries is reported with the expected
				// name, for example properties/foo.system.properties suggests
				// properties/foo.properties.list.
				if (entryCount[0] > 0) {
					final int index = entryPath.lastIndexOf(".system.properties");
					assert index != -1;
					final String listName = entryPath.substring(0, index) + ".properties.list";
					ClasspathIndexer.this.context.getErrorHandler().report(new LoaderError().misnamedPropertiesFile(root, entryPath, listName));
				}
			}
		});
	}

	/**
	 * Precedence: classpath list files register first and win over the later context lists, which
	 * only warn on a duplicate; option properties then replace either, and the two vendor keys
	 * replace everything.
	 */
	protected void scanPropertyLists() {
		this.visitMatches(new EntryFilter() {
			@Override
			public boolean accept(@SOAR2R.lang.annotation.Nullable String entryPath) {
				assert entryPath != null;
				return entryPath.endsWith(ClasspathIndexer.PROPERTIES_SUFFIX);
			}
		}, new EntryVisitor() {
			@Override
			public void visit(final ClasspathRoot root, String entryPath) {
				ClasspathIndexer.this.registerProperties(new ClasspathEntry(root, entryPath));
			}
		});

		for (PropertyList loadedList : this.context.getPropertyLists()) {
			for (PropertyDefinition property : loadedList.getProperties()) {
				this.registerPropertyChecked(property.getKey(), property.getValue(), loadedList.getSource(), false);
			}
		}

		for (PropertyDefinition property : this.context.getOptions().systemProperties) {
			this.registerPropertyChecked(property.getKey(), property.getValue(), null, true);
		}

		this.registerProperty(VENDOR_KEY, VENDOR_NAME, null);
		this.registerProperty(VENDOR_URL_KEY, VENDOR_URL, null);
	}

	protected void scanResourceLists() {
		(new ExternResourcesScanner(this)).scanLists();

		final RootReason rootReason = new RootReason("rootResources");
		final String[] resources = this.context.getOptions().rootResources;
		for (String resource : resources) {
			this.addResource(this.stringToResourceBytes(resource), rootReason);
		}

		(new ResourcesScanner(this)).scanLists();
	}

	/**
	 * Adds a resource to be searched.
	 */
	public void addResource(byte[] canonicalPath, Reason reason) {
		this.addResourceAligned(canonicalPath, ClasspathIndexer.DEFAULT_ALIGNMENT, reason);
	}

	/**
	 * Adds a resource to be searched.
	 */
	public void addResourceAligned(byte[] canonicalPath, int alignment, Reason reason) {
		// Requires a non-empty path without a leading slash, as stringToResourceBytes produces.
		assert canonicalPath.length > 0 && canonicalPath[0] != '/';

		// There are three outcomes: an extern path already found is ignored, an internal path
		// already present can only have its alignment raised, and anything else is looked up on
		// the classpath.
		final boolean isExtern = this.externResources.contains(canonicalPath);
		final Resource resourceBlock = this.resourceBlocks.get(canonicalPath);
		final boolean isInternal = !isExtern && resourceBlock != null;

		final boolean isExternBlock = isExtern && this.externBlocks.get(canonicalPath) != null;

		if (isExternBlock) { // Already loaded
			return;
		}

		if (isInternal) { // Already loaded
			assert resourceBlock != null;
			// Alignment only grows: an entry at 4 asked for again with 16 becomes 16 and is logged
			// again; asked for with 2 it stays at 4.
			if (alignment > resourceBlock.getAlignment()) {// Not enough aligned
				resourceBlock.align(alignment, reason);
				this.logResourceLoaded(resourceBlock.getPath(), alignment, resourceBlock.getSource());
			}
			return;
		}

		final String resourcePath = NameEncoding.decode(canonicalPath);

		// A missing extern resource is optional, so no error is reported and nothing is stored; a
		// missing internal resource is reported by loadEntry.
		final LoadedEntry entry = this.loadEntry(new EntryRequest(resourcePath, reason), !isExtern);
		if (entry == null) {
			return;
		}

		final Resource resource = new Resource(entry.entry, canonicalPath, alignment, reason);

		if (isExtern) {
			this.externBlocks.put(canonicalPath, resource);
		} else {
			// put must report a new key here, because the already-present case returned above.
			final boolean added = this.resourceBlocks.put(canonicalPath, resource);
			assert added;
			this.logResourceLoaded(canonicalPath, alignment, entry.entry);
		}
	}

	private void logResourceLoaded(byte[] entryPath, int alignment, ClasspathEntry source) {
		// The alignment is shown only when it is not the default 4, for example as " (16 bytes
		// aligned)".
		this.context.log("Loaded resource " + NameEncoding.decode(entryPath) + " from " + source.getLocation() + ((alignment != DEFAULT_ALIGNMENT) ? " (" + alignment + " bytes aligned)" : ""));
	}

	private byte[] charsToResourceBytes(char[] chars) {
		return this.stringToResourceBytes(new String(chars));
	}

	/**
	 * Gives the list scanners access to the resource path conversion.
	 */
	static byte[] toResourceBytes(ClasspathIndexer indexer, char[] chars) {
		return indexer.charsToResourceBytes(chars);
	}

	/**
	 * Encodes the path, then strips one leading slash and interns it, so /img/a.png becomes
	 * img/a.png.
	 */
	private byte[] stringToResourceBytes(String entryPath) {
		return this.stripLeadingSlashBytes(NameEncoding.encode(entryPath));
	}

	private byte[] stripLeadingSlashBytes(byte[] path) {
		int prefixSize = 0;
		if (path.length > 0 && path[0] == '/') {
			prefixSize++;
		}

		// Interning yields one shared array per path, so equal paths from options and from list
		// files end up as the same key object.
		return this.context.getInterner().intern(path, prefixSize, path.length);
	}

	private void registerProperties(ClasspathEntry listRef) {
		new ListFileParser() {
			@Override
			protected void onEntry(ClasspathEntry entryRef, String key, String value) {
				// Entries from classpath list files never replace an earlier value; a duplicate
				// key is only warned about.
				ClasspathIndexer.this.registerPropertyChecked(key, value, entryRef, false);
			}
		}.parse(listRef);
	}

	/**
	 * Registers a property, replacing any previous value.
	 */
	public void registerProperty(String key, String value, @SOAR2R.lang.annotation.Nullable ClasspathEntry entry) {
		this.properties.put(key, new SystemProperty(key, value, entry));
	}

	/**
	 * Registers a property, reporting a duplicate unless replacing is allowed.
	 */
	public void registerPropertyChecked(String key, String value, @SOAR2R.lang.annotation.Nullable ClasspathEntry entry, boolean replaceExisting) {
		// With replaceExisting false, a second value for a key keeps the first one and reports a
		// warning naming both sources.
		final SystemProperty oldProperty = this.properties.get(key);
		if ((oldProperty == null) || replaceExisting) {
			this.registerProperty(key, value, entry);
		} else {
			this.context.getErrorHandler().reportWarning(new LoaderError().duplicateSystemProperty(key, oldProperty.getSource(), entry));
		}
	}

	/**
	 * Visits all the entries matched by a filter.
	 */
	public void visitMatches(EntryFilter filter, EntryVisitor visitor) {
		this.visitMatchesOnce(filter, visitor, false);
	}

	/**
	 * Visits the entries matched by a filter, stopping after the first one if requested.
	 */
	public void visitMatchesOnce(EntryFilter filter, EntryVisitor visitor, boolean stopAtFirst) {
		// Roots are visited in classpath order and skipped when accepts returns false; with
		// stopAtFirst the whole walk ends after the first visited entry, not after the first root.
		for (ClasspathRoot root : this.context.getClasspath()) {
			if (this.accepts(root)) {
				final String[] matched = root.list(filter);
				for (String entryPath : matched) {
					visitor.visit(root, entryPath);
					if (stopAtFirst) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Hook for subclasses to restrict which roots visitMatchesOnce walks; here every root is
	 * accepted, and findEntry does not consult it.
	 */
	protected boolean accepts(ClasspathRoot root) {
		return true;
	}

	/**
	 * Gets the constant loader.
	 */
	public ConstantLoader getConstantLoader() {
		return this.constantLoader;
	}

	/**
	 * Records a constant getter call replaced by its constant.
	 */
	public void addInlinedConstant(InlinedConstant constant) {
		this.inlinedConstants.add(constant);
	}

	/**
	 * Gets the constant getter calls replaced by their constants, in linking order.
	 */
	public InlinedConstant[] getInlinedConstants() {
		return this.inlinedConstants.toArray(new InlinedConstant[this.inlinedConstants.size()]);
	}

	/**
	 * Gets the properties.
	 */
	public SystemProperty[] getSystemProperties() {
		return this.properties.toArray(new SystemProperty[this.properties.size()]);
	}

	/**
	 * Marks a type as loaded.
	 */
	public void markLoaded(TypeRef type) {
		this.loadedTypes.add(type);
	}

	/**
	 * Checks whether a type is marked as loaded.
	 */
	public boolean isLoaded(TypeRef type) {
		return this.loadedTypes.contains(type);
	}

	/**
	 * Adds a method reference and marks its owner type as loaded.
	 */
	public void addMethodRef(MethodRef methodReference) {
		this.markLoaded(methodReference.getOwner());
		this.methodRefs.add(methodReference);
	}

	/**
	 * Checks whether a method reference has been added.
	 */
	public boolean hasMethodRef(MethodRef methodReference) {
		return this.methodRefs.contains(methodReference);
	}

	/**
	 * Marks a type as added.
	 */
	public void markAdded(TypeRef type) {
		this.addedTypes.add(type);
	}

	/**
	 * Checks whether a type is marked as added.
	 */
	public boolean isAdded(TypeRef type) {
		return this.addedTypes.contains(type);
	}

	/**
	 * Gets the loaded extern resources.
	 */
	public Resource[] getLoadedExternResources() {
		return this.externBlocks.toArray(new Resource[this.externBlocks.size()]);
	}

	/**
	 * Gets the loaded resources.
	 */
	public Resource[] getResources() {
		return this.resourceBlocks.toArray(new Resource[this.resourceBlocks.size()]);
	}

	/**
	 * Gets the paths declared as extern resources.
	 */
	public byte[][] getExternResources() {
		return this.externResources.toArray(new byte[this.externResources.size()][]);
	}

	/**
	 * Checks whether a type is assignable to another type, using only the loaded inheritance table.
	 */
	public boolean isAssignable(TypeRef subType, TypeRef superType) {
		return this.isAssignableDepth(0, subType, superType);
	}

	/**
	 * Follows only superName links between linked types, and interfaces are not consulted. With C
	 * extends B extends A, isAssignable(C, A) checks C, then B at depth 1, then A at depth 2, and
	 * returns true. An unlinked type ends the walk with false.
	 */
	private boolean isAssignableDepth(int depth, TypeRef subType, TypeRef superType) {
		if (depth > 255) {// Avoid infinite loops in case of cyclic structure
			return false;
		}
		if (subType.equals(superType)) {
			return true;
		}
		final TypeRef immediateSuper = this.getSuperType(subType);
		if (immediateSuper == null) { // Object
			return false;
		}
		return this.isAssignableDepth(depth + 1, immediateSuper, superType);
	}

	/**
	 * Gets the super type of a type.
	 */
	@SOAR2R.lang.annotation.Nullable
	public TypeRef getSuperType(TypeRef subType) {
		final ArrayMap<TypeRef, LinkedType> typeMap = this.linkedTypes;
		assert typeMap != null;
		final LinkedType linkedType = typeMap.get(subType);
		if (linkedType == null) {// Unloaded/unlinked
			return null;
		}
		return linkedType.superName;
	}

	/**
	 * Finds a method from the loaded linking table.
	 */
	@SOAR2R.lang.annotation.Nullable
	public Frame findMethod(MethodRef methodRef) {
		final LinkedType internalType = this.getLinkedType(methodRef.getOwner());
		if (internalType == null) {
			return null;
		}

		// Linear search over the owner's frames by MethodRef equality; superclasses are not
		// searched.
		for (Frame method : internalType.frames) {
			if (method.getMethod().equals(methodRef)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Finds a field from the loaded linking table.
	 */
	@SOAR2R.lang.annotation.Nullable
	public SizedValue findField(FieldRef fieldRef) {
		final LinkedType internalType = this.getLinkedType(fieldRef.getOwner());
		if (internalType == null) {
			return null;
		}

		// Matches by name only, comparing the arrays by reference, among the instance fields;
		// static fields and the descriptor are not considered.
		final byte[] fieldName = fieldRef.getName();
		for (SizedValue field : internalType.instanceFields) {
			if (field.getPoolEntry().getName() == fieldName) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Gets the linked type for a given type.
	 */
	@SOAR2R.lang.annotation.Nullable
	public LinkedType getLinkedType(TypeRef type) {
		final ArrayMap<TypeRef, LinkedType> typeMap = this.linkedTypes;
		assert typeMap != null;
		return typeMap.get(type);
	}

	/**
	 * Strips the leading '/', if any.
	 *
	 * @param input the input.
	 * @return the resulting input.
	 */
	public static String stripLeadingSlash(String input) {
		String result = input;
		if (input.startsWith("/")) {
			result = input.substring(1, input.length());
		}
		return result;
	}

	/**
	 * Scans resource/extern resource lists.
	 */
	abstract class ListScanner {

		/**
		 * Scans all lists.
		 */
		void scanLists() {

			// Visits every entry whose path ends with the subclass's suffix; each line gives a
			// path and an optional alignment column.
			ClasspathIndexer.this.visitMatches(new EntryFilter() {
				@Override
				public boolean accept(@SOAR2R.lang.annotation.Nullable String entryPath) {
					assert entryPath != null;
					return entryPath.endsWith(ListScanner.this.getSuffix());
				}
			}, new EntryVisitor() {
				@Override
				public void visit(final ClasspathRoot root, String entryPath) {
					final ClasspathEntry entryRef = new ClasspathEntry(root, entryPath);
					final ListFileReason reason = new ListFileReason(entryRef.getLocation());
					(new ListFileParser() {
						@Override
						protected void onEntry(ClasspathEntry entryRef, String key, String alignmentString) {
							int alignment;
							// An empty column gives 4 and "16" gives 16; "0", a negative number, a
							// non-number or a value rejected by Alignments.isPowerOfTwo reports an
							// error at the list location and skips only that line.
							if (!alignmentString.isEmpty()) {
								boolean invalid;
								try {
									alignment = Integer.parseInt(alignmentString);
									invalid = false;
								} catch (NumberFormatException e) {
									invalid = true;
									alignment = DEFAULT_ALIGNMENT;
								}

								if (invalid || (alignment <= 0) || !Alignments.isPowerOfTwo(alignment)) {
									final LoaderError error = new LoaderError().invalidResourceAlignment(key);
									ClasspathIndexer.this.context.getErrorHandler().errorIn(reason.getLocation(), error);
									return;
								}
							} else {
								alignment = DEFAULT_ALIGNMENT;
							}
							// Keys are passed on as chars, and the subclasses convert them with
							// toResourceBytes.
							ListScanner.this.processEntry(key.toCharArray(), alignment, reason);

						}
					}).parse(entryRef);

				}
			});
		}

		abstract void processEntry(char[] key, int alignment, ListFileReason reason);

		abstract String getSuffix();
	}

	/**
	 * Adds the types found in field and method descriptors to the types to load.
	 */
	class DescriptorScanner extends DescriptorParser<byte[]> {

		/**
		 * Set for the duration of one descriptor parse and cleared in onEnd. The callbacks assert
		 * that it is set, so descriptors must go through addFieldDescriptor or addMethodDescriptor.
		 */
		@SOAR2R.lang.annotation.Nullable
		private Reason reason;

		public DescriptorScanner() {
			super(ClasspathIndexer.this.context.getInterner());
		}

		public void addFieldDescriptor(byte[] descriptor, Reason reason) {
			this.reason = reason;
			super.parseFieldDescriptor(descriptor);
		}

		public void addMethodDescriptor(byte[] descriptor, Reason reason) {
			this.reason = reason;
			super.parseMethodDescriptor(descriptor);
		}

		@Override
		protected void onClassType(byte[] name) {
			ClasspathIndexer.this.addType(new TypeRef(name, this.getReason()));
		}

		private Reason getReason() {
			Reason localReason = this.reason;
			assert localReason != null;
			return localReason;
		}

		@Override
		protected void onArrayOfClassType(int dims, byte[] name) {
			ClasspathIndexer.this.addType(new TypeRef(name, this.getReason()));
		}

		/**
		 * Primitive, void and parameter-end events name no class, so they queue nothing.
		 */
		@Override
		protected void onVoid() {
		}

		@Override
		protected void onParametersEnd() {
		}

		@Override
		protected void onBaseType(int baseChar) {
		}

		@Override
		protected void onArrayOfBaseType(int dims, int baseChar) {
		}

		@Override
		protected void onStart() {
			super.onStart();
			assert this.getReason() != null;
		}

		@Override
		protected void onEnd() {
			super.onEnd();
			this.reason = null;
		}
	}

	/**
	 * Method data read from a classfile.
	 */
	public static class MethodBody {

		public int accessFlags;

		/**
		 * Number of exception table entries; readHandlers reads exactly this many.
		 */
		public int handlerCount;

		public int maxStack;

		public int maxLocals;

		public int codeLength;

		/**
		 * Absolute classfile offset of the first bytecode byte; it stays 0 when the method has no
		 * Code attribute.
		 */
		public int codeOffset;

		@SOAR2R.lang.annotation.Nullable
		public MethodRef method;

		/**
		 * Null unless a LineNumberTable was found inside the Code attribute.
		 */
		@SOAR2R.lang.annotation.Nullable
		public LineNumber[] lineNumbers;

		/**
		 * Null unless a LocalVariableTable was found inside the Code attribute.
		 */
		@SOAR2R.lang.annotation.Nullable
		public LocalVariable[] localVariables;

		/**
		 * Starts empty and is replaced only when an Exceptions attribute is present, so it is
		 * never null.
		 */
		public TypeRef[] exceptionTypes;

		private final ArrayList<ExceptionHandler> handlers;

		public MethodBody() {
			this.handlers = new ArrayList<>();
			this.exceptionTypes = new TypeRef[0];
		}

		public void addHandler(ExceptionHandler handler) {
			this.handlers.add(handler);
		}

		/**
		 * Asserts that readMethods has already set the method.
		 */
		public MethodRef getMethod() {
			MethodRef localMethod = this.method;
			assert localMethod != null;
			return localMethod;
		}

		public ExceptionHandler[] getHandlers() {
			return this.handlers.toArray(new ExceptionHandler[handlers.size()]);
		}

	}

}
