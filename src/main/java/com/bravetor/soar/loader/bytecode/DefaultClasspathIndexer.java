/*
 * Passes the loader context to ClasspathIndexer and adds no behaviour of its own.
 */
package com.bravetor.soar.loader.bytecode;

import com.bravetor.soar.loader.LoaderContext;

/**
 * Classpath indexer of a standalone build: it loads every type from the classpath.
 */
public class DefaultClasspathIndexer extends ClasspathIndexer
{
	public DefaultClasspathIndexer(LoaderContext context)
	{
		super(context);
	}
}
