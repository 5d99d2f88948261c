package com.bravetor.soar.loader;

import SOAR2R.lang.annotation.Nullable;

import com.fenreren.classpath.ClasspathRoot;
import com.fenreren.classpath.EntryFilter;
import com.fenreren.classpath.StopException;
import com.fenreren.product.error.ErrorHandler;
import com.bravetor.soar.Options;
import com.bravetor.soar.Soar;
import com.bravetor.soar.loader.bytecode.KernelLoader;
import com.bravetor.soar.loader.bytecode.MethodBody;
import com.bravetor.soar.loader.classfile.LoadedClass;
import com.bravetor.soar.loader.descriptor.FeatureLoader;
import com.bravetor.soar.loader.descriptor.ReferenceVisitor;
import com.bravetor.soar.loader.entries.EntryList;
import com.bravetor.soar.loader.map.MapFileWriter;
import com.bravetor.soar.model.ClassMap;
import com.bravetor.soar.model.FeatureModule;
import com.bravetor.soar.model.KernelLinkResult;
import com.bravetor.soar.model.LinkedType;
import com.bravetor.soar.model.Resource;
import com.bravetor.soar.model.ref.RefFlags;
import com.bravetor.soar.model.ref.TypeRef;
import com.bravetor.soar.model.link.BasicLink;
import com.bravetor.soar.model.link.SolvedLink;
import com.bravetor.soar.util.NameEncoding;
import com.bravetor.bytes.ByteInterner;
import com.bravetor.collections.ArraySet;

import java.util.List;

/**
 * Linker that loads a Kernel description and records which classpath entries hold Kernel types. It
 * produces a KernelLinkResult that also carries the class map and the constant table.
 */
public class FilteredLinker extends LoaderContext {
	private final ArraySet<ClasspathRoot> loadedFiles = new ArraySet<ClasspathRoot>();
	/**
	 * Constant table, set by {@link #initConstants()}.
	 */
	@Nullable
	protected FeatureModule constantTable;

	private @Nullable
	ClassMap classMap;

	private final ReferenceVisitor mapWriter = new ReferenceVisitor(this);

	public FilteredLinker(Soar soar) {
		super(soar);
	}

	/**
	 * Tells whether the given classpath entry has been registered as
	 * containing a Kernel type.
	 * 
	 * @param f
	 *            the classpath entry to check.
	 * @return true if the entry has been registered.
	 */
	public boolean isLoaded(ClasspathRoot f) {
		return loadedFiles.contains(f);
	}

	@Override
	protected void validateOptions() {
		super.validateOptions();

		Options config = getOptions();
		ErrorHandler errors = getErrorHandler();

		// A Kernel file name is mandatory here. Its absence is reported as code 250 during option
		// validation.
		if (config.kernelFilename == null) {
			errors.report(new LoaderError().withCode250());
		}
	}

	@Override
	protected MapFileWriter createResourceReporter() {
		return new com.bravetor.soar.loader.map.KernelMapFileWriter(this);
	}

	@Override
	@Nullable
	protected KernelLoader createContextFactory() {
		ErrorHandler errors = getErrorHandler();

		classMap = new com.bravetor.soar.loader.descriptor.KernelLoader(this).loadKernel();

		// Any error reported so far, not only one from loadKernel, makes this return null without
		// indexing the classpath.
		if (errors.hasErrors()) {
			return null;
		}

		assert classMap != null;

		KernelLoader handler = new KernelLoader(this, classMap);
		registerMatchingFiles(handler);

		return handler;
	}

	private void registerMatchingFiles(final KernelLoader l) {
		final ByteInterner transformer = getInterner();
		// Accepts the first class file naming a Kernel type, then stops the listing.
		class Filter implements EntryFilter {
			boolean matched;

			@Override
			public boolean accept(@Nullable String name) {
				assert name != null;

				if (matched) {
					// After the first match, the next name ends the listing by throwing instead of
					// returning.
					throw new StopException();
				}
				if (name.endsWith(".class")) {
					// Getting the class name
					final String className = name.substring(0, name.length() - ".class".length());
					assert className != null;

					byte[] orig = NameEncoding.encode(className);

					byte[] bytecode = transformer.lookup(orig, 0, orig.length, false);
					// A name absent from the interner gives null and is never treated as a
					// Kernel type.
					if (bytecode != null && l.isKernelType(new TypeRef(bytecode, RefFlags.DEFAULT))) {
						matched = true;
						return true;
					}
				}
				return false;
			}
		}

		for (ClasspathRoot e : getClasspath()) {
			// An entry is recorded when its listing accepted a name, i.e. it holds a class file of
			// a Kernel type.
			if (e.list(new Filter()).length > 0) {
				loadedFiles.add(e);
			}
		}
	}

	@Override
	protected KernelLinkResult createLinkResult( LinkedType[] symbols,

			List<BasicLink> basics, List<SolvedLink> links,
			Resource[] constants) {
		// getClassMap and getConstantTable assert non-null, so createContextFactory and
		// initConstants must both have run before this.
		return new KernelLinkResult(symbols, basics, links, constants, getEnvironment(),
				getModel().getResourceArray(), getClassMap(), getConstantTable(), getModel().getSiObjects());

	}

	private ClassMap getClassMap() {
		ClassMap result = classMap;
		assert result != null;
		return result;
	}

	public FeatureModule getConstantTable() {
		FeatureModule result = constantTable;
		assert result != null;
		return result;
	}

	@Override
	public KernelLoader getModel() {
		return (KernelLoader) super.getModel();
	}

	@Override
	protected void addEntries(EntryList entries,
			LoadedClass cls, MethodBody method) {
		super.addEntries(entries, cls, method);
		// Default entries are added first; the reference visitor then links the same method.
		mapWriter.link(cls, method);
	}

	@Override
	protected void initConstants() {
		super.initConstants();
		// The base constants are initialised before the feature constant table is loaded.
		constantTable = new FeatureLoader(this).load();

	}

}
