/*
 * Links a program without a feature module: it indexes the classpath with the default indexer,
 * loads the Kernel module and the Kernel API and intern descriptor files found on the classpath,
 * and wraps the linked types in a plain link result. initConstants uses the model returned by
 * getModel as the indexer.
 */
package com.bravetor.soar.loader;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.Soar;
import com.bravetor.soar.loader.bytecode.ClasspathIndexer;
import com.bravetor.soar.loader.descriptor.ContextLocalStorageLoader;
import com.bravetor.soar.loader.descriptor.KernelModuleLoader;
import com.bravetor.soar.loader.require.RequireLoader;
import com.bravetor.soar.loader.require.RequireResult;
import com.bravetor.soar.model.KernelModule;
import com.bravetor.soar.model.LinkResult;
import com.bravetor.soar.model.LinkedType;
import com.bravetor.soar.model.Resource;
import com.bravetor.soar.model.link.BasicLink;
import com.bravetor.soar.model.link.SolvedLink;

import java.io.ByteArrayInputStream;
import java.util.List;

public class SimpleLinker extends LoaderContext {

	public SimpleLinker(Soar soar) {
		super(soar);
	}

	@Override
	protected LinkResult createLinkResult(LinkedType[] types,

			List<BasicLink> basicLinks, List<SolvedLink> solvedLinks, Resource[] resources) {
		// Unlike the Kernel variant, the result carries no class map or feature module, only
		// types, links, resources, environment and system properties.
		return new com.bravetor.soar.model.DefaultLinkResult(types, basicLinks, solvedLinks, resources, getEnvironment(), getModel().getSystemProperties());

	}

	@Override
	protected @Nullable ClasspathIndexer createIndexer() {
		return new com.bravetor.soar.loader.bytecode.DefaultClasspathIndexer(this);
	}

	/**
	 * Loads kernel.kf (the default Kernel when absent), then the kernel.api files (their types become
	 * required and the compiler's requirements) and the kernel.intern files.
	 */
	@Override
	protected void initConstants() {
		KernelModule kernelModule = new KernelModuleLoader(this).load();
		// the default Kernel has an empty signature, a loaded kernel.kf its certificate's key
		kernel = kernelModule != null && kernelModule.getSignature().getData().length > 0;
		ClasspathIndexer indexer = getModel();
		RequireLoader api = new RequireLoader(this);
		ContextLocalStorageLoader intern = new ContextLocalStorageLoader(this);
		// One classpath scan serves both descriptor kinds: the predicate keeps paths with either
		// suffix and the callback picks the loader.
		indexer.visitMatches(path -> path.endsWith(KernelModuleLoader.API_SUFFIX) || path.endsWith(KernelModuleLoader.INTERN_SUFFIX),
				(root, path) -> {
					// Each matching entry is read fully into memory before parsing.
					ByteArrayInputStream in = new ByteArrayInputStream(root.read(path));
					if (path.endsWith(KernelModuleLoader.INTERN_SUFFIX)) {
						intern.load(root.getFullName(path), in);
					} else {
						RequireResult r = api.load(root.getFullName(path), in);
						if (r != null) {
							r.emitTo(indexer);
							// Each non-null API result is emitted to the indexer, but the field
							// keeps only the last one visited.
							requirements = r;
						}
					}
				});
	}

}
