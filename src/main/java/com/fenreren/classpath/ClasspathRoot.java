/*
 * Base of the classpath elements: subclasses supply read, collect and getFullName. list wraps
 * collect so that a filter can end the walk early by throwing StopException. No equals or hashCode
 * is defined, so roots compare by identity.
 */
package com.fenreren.classpath;

import com.fenreren.io.FileResource;

import java.io.File;
import java.util.ArrayList;

/**
 * An element of the classpath: a directory or an archive whose entries are named by
 * '/'-separated paths relative to the root. Roots compare by identity.
 */
public abstract class ClasspathRoot implements FileResource {
	protected final File file;

	protected ClasspathRoot(File file) {
		this.file = file;
	}

	@Override
	public File getFile() {
		return file;
	}

	/**
	 * @return the bytes of an entry, or null when it is absent or unreadable
	 */
	public abstract byte[] read(String path);

	/**
	 * @return the paths of the files (not directories) the filter accepts; a {@link StopException}
	 *         thrown by the filter ends the listing with the names accepted so far
	 */
	public String[] list(EntryFilter filter) {
		ArrayList<String> names = new ArrayList<>();
		// collect adds to names as it goes, so after a StopException the entries accepted before
		// it are still returned.
		try {
			collect(filter, names);
		} catch (StopException e) {
			// listing ended by the filter
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Adds to names each file path of this root accepted by the filter.
	 */
	protected abstract void collect(EntryFilter filter, ArrayList<String> names);

	/**
	 * @return a printable location of an entry, used in messages and logs
	 */
	public abstract String getFullName(String path);

	@Override
	public String toString() {
		return file.getPath();
	}
}
