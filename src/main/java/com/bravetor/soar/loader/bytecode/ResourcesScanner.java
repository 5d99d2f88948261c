/*
 * Adds each path listed in *.resources.list files as a resource, with its parsed alignment and the
 * list file as reason, through the indexer's normalisation and lookup.
 */
package com.bravetor.soar.loader.bytecode;

import com.bravetor.soar.model.ref.ListFileReason;

class ResourcesScanner extends ClasspathIndexer.ListScanner {
	final ClasspathIndexer indexer;

	ResourcesScanner(ClasspathIndexer indexer) {
		indexer.super();
		this.indexer = indexer;
	}

	@Override
	String getSuffix() {
		return ".resources.list";
	}

	@Override
	void processEntry(char[] key, int alignment, ListFileReason reason) {
		byte[] resourcePath = ClasspathIndexer.toResourceBytes(this.indexer, key);
		this.indexer.addResourceAligned(resourcePath, alignment, reason);
	}
}
