/*
 * Extends the map file writer so that each classpath location also gets a kernel attribute, which
 * tells whether the filtering linker loaded that root.
 */
package com.bravetor.soar.loader.map;

import com.fenreren.classpath.ClasspathRoot;
import com.fenreren.xml.XmlFactory;
import com.fenreren.xml.dom.Attribute;
import com.bravetor.soar.loader.FilteredLinker;

import java.util.ArrayList;

/**
 * Map file of a Feature build: each classpath entry also says whether it holds Kernel types.
 */
public class KernelMapFileWriter extends MapFileWriter {
	public static final char[] KERNEL_KEY = "kernel".toCharArray();

	public KernelMapFileWriter(FilteredLinker linker) {
		super(linker);
	}

	@Override
	protected void addClasspathLocation(ClasspathRoot classpathEntry, ArrayList<Attribute> attributes) {
		super.addClasspathLocation(classpathEntry, attributes);
		// The constructor only accepts a FilteredLinker, and this cast relies on that; the kernel
		// attribute is added after the attributes the parent writes.
		attributes.add(XmlFactory.createAttribute(KERNEL_KEY, ((FilteredLinker) linker).isLoaded(classpathEntry)));
	}
}
