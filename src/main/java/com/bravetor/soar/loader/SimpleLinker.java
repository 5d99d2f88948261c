package com.bravetor.soar.loader;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.Soar;
import com.bravetor.soar.loader.bytecode.ClasspathIndexer;
import com.bravetor.soar.model.LinkResult;
import com.bravetor.soar.model.LinkedType;
import com.bravetor.soar.model.Resource;
import com.bravetor.soar.model.link.BasicLink;
import com.bravetor.soar.model.link.SolvedLink;

import java.util.List;

/**
 * Linker without Kernel handling: its link result carries only the environment and system
 * properties, and classpath indexing uses the default indexer.
 */
public class SimpleLinker extends LoaderContext {

	public SimpleLinker(Soar soar) {
		super(soar);
	}

	@Override
	protected LinkResult createLinkResult(LinkedType[] symbols,

			List<BasicLink> basicRT, List<SolvedLink> solvedLinks, Resource[] constants) {
		return new com.bravetor.soar.model.DefaultLinkResult(symbols, basicRT, solvedLinks, constants, getEnvironment(), getModel().getResourceArray());

	}

	@Override
	protected @Nullable ClasspathIndexer createContextFactory() {
		return new com.bravetor.soar.loader.bytecode.DefaultClasspathIndexer(this);
	}

}
