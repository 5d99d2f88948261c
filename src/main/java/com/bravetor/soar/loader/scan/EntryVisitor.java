/*
 * Callback that receives a classpath root and the path of one accepted entry within it.
 */
package com.bravetor.soar.loader.scan;

import com.fenreren.classpath.ClasspathRoot;

/**
 * Visits the classpath entries that a filter accepted.
 */
public interface EntryVisitor {

	void visit(ClasspathRoot root, String entryPath);
}
