/*
 * Records each path listed in *.externresources.list files as an extern resource, normalised like
 * other resource paths; the alignment column and the reason are ignored.
 */
package com.bravetor.soar.loader.bytecode;

import com.bravetor.soar.model.ref.ListFileReason;

class ExternResourcesScanner extends ClasspathIndexer.ListScanner {

	final ClasspathIndexer indexer;

	ExternResourcesScanner(ClasspathIndexer indexer) {
		indexer.super();
		this.indexer = indexer;
	}

	@Override
	String getSuffix() {
		return ".externresources.list";
	}

	@Override
	void processEntry(char[] key, int alignment, ListFileReason reason) {
		this.indexer.externResources.add(ClasspathIndexer.toResourceBytes(this.indexer, key));
	}
}
