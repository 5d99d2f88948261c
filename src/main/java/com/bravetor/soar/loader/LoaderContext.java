/*
 * Runs one link of the classpath and owns the state its helpers share: a single byte intern pool,
 * the name and constant tables built on it, the lazily built classpath roots and the indexer. link
 * calls validateOptions, createIndexer, initConstants and resolveTypes in that order, then walks
 * each linked type's bytecode through addEntries to sort references into solved and basic links,
 * builds the result and writes the map file. Each stage ends the run once the error handler holds
 * errors, and a thrown ProductError is reported instead of escaping. Subclasses plug in through
 * createIndexer, createLinkResult, initConstants and createMapFileWriter.
 */
package com.bravetor.soar.loader;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.ResolverOptions;
import com.bravetor.soar.Soar;
import com.bravetor.soar.common.WellKnownNames;
import com.bravetor.soar.loader.bytecode.ClasspathIndexer;
import com.bravetor.soar.loader.bytecode.Code;
import com.bravetor.soar.loader.bytecode.Frame;
import com.bravetor.soar.loader.bytecode.Instruction;
import com.bravetor.soar.loader.bytecode.MethodBody;
import com.bravetor.soar.loader.bytecode.Node;
import com.bravetor.soar.loader.bytecode.TypeRefs;
import com.bravetor.soar.loader.classfile.LoadedClass;
import com.bravetor.soar.loader.entries.EntryList;
import com.bravetor.soar.loader.map.MapFileWriter;
import com.bravetor.soar.loader.require.RefContainer;
import com.bravetor.soar.loader.scan.PropertyList;
import com.bravetor.soar.model.LinkResult;
import com.bravetor.soar.model.LinkedType;
import com.bravetor.soar.model.Resource;
import com.bravetor.soar.model.link.BasicLink;
import com.bravetor.soar.model.link.SolvedLink;
import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.MemberRef;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.ReferencedBy;
import com.bravetor.soar.model.ref.RootReason;
import com.bravetor.soar.model.ref.TypeRef;
import com.bravetor.soar.support.RefFactory;
import com.bravetor.soar.text.DescriptorGenerator;
import com.bravetor.soar.util.ClassfileConstants;
import com.bravetor.soar.util.NameEncoding;
import com.fenreren.archive.DirectoryArchive;
import com.fenreren.classpath.ArchiveRoot;
import com.fenreren.classpath.ClasspathRoot;
import com.fenreren.product.error.ErrorHandler;
import com.fenreren.product.error.ProductError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The linking of one run: holds the run's pool, names and classpath, and drives the indexer (see
 * {@link #link()}). Subclasses choose the indexer and the link result.
 */
public abstract class LoaderContext {

	private final Soar soar;
	/**
	 * Made per context, so two runs never share interned names; wellKnownNames, constants and
	 * refFactory are all built on this same pool.
	 */
	private final ByteInterner interner = new ByteInterner();
	private final WellKnownNames wellKnownNames = new WellKnownNames(interner);
	private final ClassfileConstants constants = new ClassfileConstants(interner);
	private final DescriptorGenerator namePrinter = new DescriptorGenerator();
	private final RefFactory refFactory = new RefFactory(interner);
	/**
	 * Built by the first call to getClasspath and reused after that.
	 */
	@Nullable private ClasspathRoot[] classpath;
	/**
	 * Set by link from createIndexer and null before then, so getModel must only be used once link
	 * has reached the indexer.
	 */
	@Nullable private ClasspathIndexer model;
	/** The Kernel API requirements (kernel.api), set by a subclass's initConstants; null when none. */
	@Nullable protected RefContainer requirements;
	/** True once a subclass has loaded a kernel.kf. */
	protected boolean kernel;

	protected LoaderContext(Soar soar) {
		this.soar = soar;
	}

	protected abstract LinkResult createLinkResult(LinkedType[] types, List<BasicLink> basicLinks,
			List<SolvedLink> solvedLinks, Resource[] resources);

	/**
	 * @return the indexer, or null when errors were reported
	 */
	@Nullable
	protected abstract ClasspathIndexer createIndexer();

	/**
	 * Links the classpath: validates the options, indexes and links the types (the main class is a
	 * root), records the links of their code and writes the map file.
	 *
	 * @return the result, or null when errors stopped the link
	 */
	@Nullable
	public LinkResult link() {
		ErrorHandler errors = getErrorHandler();
		try {
			// Option problems are reported, not thrown, so all of them are collected before this
			// check ends the run.
			validateOptions();
			if (errors.hasErrors()) {
				return null;
			}
			// Stored before the null check so that initConstants, addEntries and the map writer
			// can reach it through getModel.
			ClasspathIndexer indexer = model = createIndexer();
			if (indexer == null || errors.hasErrors()) {
				return null;
			}
			initConstants();
			if (errors.hasErrors()) {
				return null; // e.g. a refused module descriptor: the link result would lack it
			}
			// The main class is optional; when set, it becomes a root before types are resolved.
			String mainClass = getOptions().mainClass;
			if (mainClass != null) {
				indexer.addRootType(mainClass, new RootReason("mainClass"));
			}
			indexer.resolveTypes();
			indexer.getImmutables(); // scans rootImmutables and *.immutables.list, logging each entry added
			EntryList entries = new EntryList();
			LinkedType[] types = indexer.getLinkedTypes();
			// Each linked type is passed both wrapped as a LoadedClass and as its own method body.
			for (LinkedType type : types) {
				addEntries(entries, new LoadedClass(type, interner), type);
			}
			LinkResult result = createLinkResult(types, entries.getBasicLinks(), entries.getSolvedLinks(), indexer.getResources());
			// The map is written only after the result exists; a ProductError while writing it
			// still makes link return null.
			createMapFileWriter().writeMap(indexer, result);
			return result;
		} catch (ProductError e) {
			errors.report(e);
			return null;
		}
	}

	/**
	 * Reports each missing classpath element (59), kept assertions (warning 56) and an invalid
	 * endianness (6).
	 */
	protected void validateOptions() {
		ResolverOptions options = getOptions();
		ErrorHandler errors = getErrorHandler();
		// Each missing element gets a fresh LoaderError, so no flags or args carry over between
		// reports.
		for (String path : classpathElements()) {
			if (!new File(path).exists()) {
				errors.report(new LoaderError().missingClasspathFile(path));
			}
		}
		if (options.keepAssertions) {
			errors.reportWarning(new LoaderError().assertionsEnabled());
		}
		if (!options.isValidEndianness()) {
			errors.report(new LoaderError().invalidOptionValue("endianness", options.endianness));
		}
	}

	protected MapFileWriter createMapFileWriter() {
		return new MapFileWriter(this);
	}

	/**
	 * Hook run after the indexer is created and before the types are resolved.
	 */
	protected void initConstants() {
		// Nothing to load in the base linker.
	}

	/**
	 * Records the links of the code of a linked class: for each method, the fields and methods it
	 * uses (get/put, invoke) and the types it names (new, anewarray, multianewarray, checkcast,
	 * instanceof, ldc of a class). A reference that resolves to a linked element, possibly declared by
	 * a super class, is a SolvedLink, else a BasicLink.
	 */
	protected void addEntries(EntryList entries, LoadedClass cls, MethodBody body) {
		Code code = body.code;
		ReferencedBy reason = new ReferencedBy(body.name);
		ByteInterner pool = wellKnownNames.bytePool();
		for (Frame frame : body.frames) {
			Instruction[] instructions = frame.instructions;
			if (instructions == null) {
				continue;
			}
			MethodRef from = frame.getMethod();
			for (Instruction p : instructions) {
				if (p == null) {
					continue;
				}
				// Masking keeps the low eight bits, so a sign-extended opcode byte still compares
				// against 0x00..0xff.
				int op = p.opcode & 0xFF;
				// getstatic, putstatic, getfield, putfield and the invoke opcodes up to
				// invokeinterface; invokedynamic (0xba) lies outside. The two bytes after the
				// opcode index the member reference.
				if (op >= 0xb2 && op <= 0xb9) {
					int i = p.readU2(1);
					byte[] owner = code.memberOwner(i, pool);
					if (owner[0] == '[') {
						continue; // a method of an array type, such as clone
					}
					TypeRef type = new TypeRef(owner, reason);
					byte[] name = code.memberName(i, pool);
					byte[] descriptor = code.memberDescriptor(i, pool);
					// The first four opcodes, up to putfield (0xb5), access fields; the rest
					// invoke methods.
					MemberRef ref = op <= 0xb5 ? new FieldRef(type, name, descriptor, reason)
							: new MethodRef(type, name, descriptor, reason);
					// findMember gives null when no linked field or method matches, which makes
					// the entry a BasicLink.
					entries.add(from, ref, findMember(ref));
				} else if (op == 0xbb || op == 0xbd || op == 0xc0 || op == 0xc1 || op == 0xc5 || op == 0x12 || op == 0x13) {
					// ldc carries a one-byte constant index; the others carry two bytes.
					int i = op == 0x12 ? p.readU1(1) : p.readU2(1);
					// Tag 7 marks a class constant; this skips ldc of strings, numbers and other
					// constants.
					if (!code.hasTag(i, 7)) {
						continue;
					}
					byte[] name = code.entryName(i, pool);
					// an array names its element class, if any
					TypeRef type = name[0] == '[' ? TypeRefs.createSpecial(name, pool, reason).getReferencedType()
							: new TypeRef(name, reason);
					// An array of primitives has no element class, so nothing is recorded for it.
					if (type != null) {
						entries.add(from, type, getModel().getLinkedType(type));
					}
				}
			}
		}
	}

	/**
	 * Finds the linked field or method a reference names, in its owner or the owner's super classes.
	 */
	@Nullable
	private Node findMember(MemberRef ref) {
		ClasspathIndexer indexer = getModel();
		TypeRef owner = ref.getOwner();
		// Walks from the owner up the super chain, stopping when getSuperType gives null or after
		// 256 levels, so even a cyclic chain ends; the nearest class that declares the member
		// wins.
		for (int depth = 0; owner != null && depth < 256; depth++, owner = indexer.getSuperType(owner)) {
			Node found;
			if (ref instanceof FieldRef) {
				// At depth 0 the original reference is looked up; deeper, a copy with the current
				// owner is used.
				found = indexer.findField(depth == 0 ? (FieldRef) ref : new FieldRef(owner, ref.getName(), ref.getDescriptor(), ref.reason));
				LinkedType type = indexer.getLinkedType(owner);
				// findField sees the instance fields; the static ones are held in the body's staticFields
				for (int i = 0; found == null && type != null && i < type.staticFields.length; i++) {
					// Static fields match by name alone, compared by identity, so both names must
					// come from the same intern pool; the descriptor isn't compared.
					if (type.staticFields[i].getPoolEntry().getName() == ref.getName()) {
						found = type.staticFields[i];
					}
				}
			} else {
				found = indexer.findMethod(depth == 0 ? (MethodRef) ref : new MethodRef(owner, ref.getName(), ref.getDescriptor(), ref.reason));
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public ClasspathIndexer getModel() {
		ClasspathIndexer indexer = model;
		// The assert runs only with assertions enabled; otherwise a call before link sets the
		// indexer returns null.
		assert indexer != null;
		return indexer;
	}

	@Nullable
	public RefContainer getRequirements() {
		return requirements;
	}

	public boolean isKernel() {
		return kernel;
	}

	public ResolverOptions getOptions() {
		return soar.getOptions();
	}

	public ErrorHandler getErrorHandler() {
		return soar.getErrorHandler();
	}

	/** The run's one intern pool: every name compared with == comes from it. */
	public ByteInterner getInterner() {
		return interner;
	}

	public WellKnownNames wellKnownNames() {
		return wellKnownNames;
	}

	public ClassfileConstants getConstants() {
		return constants;
	}

	public DescriptorGenerator getNamePrinter() {
		return namePrinter;
	}

	public RefFactory getRefFactory() {
		return refFactory;
	}

	public Soar getEnvironment() {
		return soar;
	}

	public void log(String message) {
		getErrorHandler().log(message);
	}

	/**
	 * @return the roots of the existing classpath elements, in order: a directory root for a
	 *         directory, an archive root for a file
	 */
	public ClasspathRoot[] getClasspath() {
		// Elements that are neither a directory nor a file are left out without a report; the
		// result is cached, so a later change to the option isn't seen.
		ClasspathRoot[] roots = classpath;
		if (roots == null) {
			List<ClasspathRoot> list = new ArrayList<>();
			for (String path : classpathElements()) {
				File f = new File(path);
				if (f.isDirectory()) {
					list.add(new DirectoryArchive(f));
				} else if (f.isFile()) {
					list.add(new ArchiveRoot(f));
				}
			}
			roots = classpath = list.toArray(new ClasspathRoot[list.size()]);
		}
		return roots;
	}

	private List<String> classpathElements() {
		List<String> list = new ArrayList<>();
		// Splits on the platform path separator, trims and skips blanks: on Unix "a.jar: :out"
		// gives a.jar and out.
		for (String s : getOptions().classpath.split(File.pathSeparator)) {
			if (!s.trim().isEmpty()) {
				list.add(s.trim());
			}
		}
		return list;
	}

	/** Property lists registered on the context (none in the base linker). */
	public PropertyList[] getPropertyLists() {
		// A new empty array on each call.
		return new PropertyList[0];
	}

	/** @return the absolute path of the map file, {@code outputDir/outputName.map} */
	public String getMapFilePath() {
		// Example: outputDir "build" and outputName "app" give the absolute path of build/app.map.
		return new File(getOptions().outputDir, getOptions().outputName + ".map").getAbsolutePath();
	}

	/** @return the interned bytes of a name or descriptor */
	public byte[] toBytes(String s) {
		// NameEncoding runs before interning, so equal strings yield the same interned bytes.
		return internName(NameEncoding.encode(s));
	}

	/** @return the interned internal form of a Java class name ('.' replaced by '/') */
	public byte[] classNameOf(String javaName) {
		// Example: "java.lang.Object" gives the interned bytes of "java/lang/Object".
		return toBytes(javaName.replace('.', '/'));
	}

	public byte[] internName(byte[] b) {
		// Interns the whole array, from offset 0 through its length.
		return interner.intern(b, 0, b.length);
	}

	/** @return true for a non-empty internal class name (no '.', ';' or '[') */
	public boolean isTypeName(byte[] b) {
		// Examples: "java/lang/Object" passes; "java.lang.Object", "[I" and "Ljava/lang/Object;"
		// fail, as does an empty name here.
		if (b.length == 0) {
			return false;
		}
		for (byte c : b) {
			if (c == '.' || c == ';' || c == '[') {
				return false;
			}
		}
		return true;
	}
}
