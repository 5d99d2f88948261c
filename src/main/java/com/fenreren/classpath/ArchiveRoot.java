/*
 * Serves a jar or zip classpath element, opening the archive afresh on each read or listing and
 * closing it before returning. Missing entries, directory entries and I/O failures all read as
 * null.
 */
package com.fenreren.classpath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A jar or zip file of the classpath.
 */
public class ArchiveRoot extends ClasspathRoot {

	public ArchiveRoot(File file) {
		super(file);
	}

	@Override
	public byte[] read(String path) {
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry(path);
			if (entry == null || entry.isDirectory()) {
				return null;
			}
			try (InputStream in = zip.getInputStream(entry)) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void collect(EntryFilter filter, ArrayList<String> names) {
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entries come in the archive's own order; a StopException from the filter is not
				// an IOException, so it leaves this method and reaches ClasspathRoot.list.
				if (!entry.isDirectory() && filter.accept(entry.getName())) {
					names.add(entry.getName());
				}
			}
		} catch (IOException e) {
			// an unreadable archive has no entries
		}
	}

	@Override
	public String getFullName(String path) {
		return file.getPath() + "!/" + path;
	}
}
