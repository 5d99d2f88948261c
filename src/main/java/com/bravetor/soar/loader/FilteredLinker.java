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
 * produces a KernelLinkResult that also carries the class map and the feature module.
 */
public class FilteredLinker extends LoaderContext {
	private final ArraySet<ClasspathRoot> loadedFiles = new ArraySet<ClasspathRoot>();
	/**
	 * Feature module, set by {@link #initConstants()}.
	 */
	@Nullable
	protected FeatureModule feature;

	private @Nullable
	ClassMap classMap;

	private final ReferenceVisitor referenceVisitor = new ReferenceVisitor(this);

	public FilteredLinker(Soar soar) {
		super(soar);
	}

	/**
	 * Tells whether the given classpath entry has been registered as
	 * containing a Kernel type.
	 * 
	 * @param entry
	 *            the classpath entry to check.
	 * @return true if the entry has been registered.
	 */
	public boolean isLoaded(ClasspathRoot entry) {
		return loadedFiles.contains(entry);
	}

	@Override
	protected void validateOptions() {
		super.validateOptions();

		Options config = getOptions();
		ErrorHandler errors = getErrorHandler();

		// A Kernel file name is mandatory here. Its absence is reported as code 250 during option
		// validation.
		if (config.kernelFilename == null) {
			errors.report(new LoaderError().missingKernelFileName());
		}
	}

	@Override
	protected MapFileWriter createMapFileWriter() {
		return new com.bravetor.soar.loader.map.KernelMapFileWriter(this);
	}

	@Override
	@Nullable
	protected KernelLoader createIndexer() {
		ErrorHandler errors = getErrorHandler();

		classMap = new com.bravetor.soar.loader.descriptor.KernelLoader(this).loadKernel();

		// Any error reported so far, not only one from loadKernel, makes this return null without
		// indexing the classpath.
		if (errors.hasErrors()) {
			return null;
		}

		assert classMap != null;

		KernelLoader loader = new KernelLoader(this, classMap);
		registerMatchingFiles(loader);

		return loader;
	}

	private void registerMatchingFiles(final KernelLoader loader) {
		final ByteInterner interner = getInterner();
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

					byte[] encodedName = NameEncoding.encode(className);

					byte[] internedName = interner.lookup(encodedName, 0, encodedName.length, false);
					// A name absent from the interner gives null and is never treated as a
					// Kernel type.
					if (internedName != null && loader.isKernelType(new TypeRef(internedName, RefFlags.DEFAULT))) {
						matched = true;
						return true;
					}
				}
				return false;
			}
		}

		for (ClasspathRoot root : getClasspath()) {
			// An entry is recorded when its listing accepted a name, i.e. it holds a class file of
			// a Kernel type.
			if (root.list(new Filter()).length > 0) {
				loadedFiles.add(root);
			}
		}
	}

	@Override
	protected KernelLinkResult createLinkResult( LinkedType[] types,

			List<BasicLink> basicLinks, List<SolvedLink> solvedLinks,
			Resource[] resources) {
		// getClassMap and getFeature assert non-null, so createIndexer and
		// initConstants must both have run before this.
		return new KernelLinkResult(types, basicLinks, solvedLinks, resources, getEnvironment(),
				getModel().getSystemProperties(), getClassMap(), getFeature(), getModel().getSiObjects());

	}

	private ClassMap getClassMap() {
		ClassMap result = classMap;
		assert result != null;
		return result;
	}

	public FeatureModule getFeature() {
		FeatureModule result = feature;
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
		referenceVisitor.link(cls, method);
	}

	@Override
	protected void initConstants() {
		super.initConstants();
		// The base constants are initialised before the feature module is loaded.
		feature = new FeatureLoader(this).load();

	}

}
