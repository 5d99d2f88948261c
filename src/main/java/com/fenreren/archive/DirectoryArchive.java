/*
 * Serves a classpath directory. read resolves a relative path under the root and returns null for
 * anything that is not a readable file, while collect walks the tree depth-first.
 */
package com.fenreren.archive;

import com.fenreren.classpath.ClasspathRoot;
import com.fenreren.classpath.EntryFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A directory of the classpath; its files are listed recursively, in name order.
 */
public class DirectoryArchive extends ClasspathRoot {

	public DirectoryArchive(File dir) {
		super(dir);
	}

	@Override
	public byte[] read(String path) {
		File f = new File(file, path);
		if (!f.isFile()) {
			return null;
		}
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void collect(EntryFilter filter, ArrayList<String> names) {
		collect(file, "", filter, names);
	}

	private static void collect(File dir, String prefix, EntryFilter filter, ArrayList<String> names) {
		String[] children = dir.list();
		if (children == null) {
			return;
		}
		// Sorting each level makes the listing order independent of the file system; directories
		// are never offered to the filter, and their paths get a '/' suffix so names use '/'
		// whatever the platform separator.
		Arrays.sort(children);
		for (String child : children) {
			File f = new File(dir, child);
			String path = prefix + child;
			if (f.isDirectory()) {
				collect(f, path + '/', filter, names);
			} else if (filter.accept(path)) {
				names.add(path);
			}
		}
	}

	@Override
	public String getFullName(String path) {
		return new File(file, path).getPath();
	}
}
