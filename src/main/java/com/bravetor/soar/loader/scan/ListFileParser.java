/*
 * Reads a list entry's bytes as UTF-8 and passes each meaningful line to the subclass through
 * onEntry, in file order.
 */
package com.bravetor.soar.loader.scan;

import java.nio.charset.StandardCharsets;

import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.model.ClasspathEntry;

/**
 * Parses a list file: one entry a line, trimmed; blank lines and lines starting with '#' are skipped; an entry is
 * {@code key} or {@code key=value} (the value is "" when absent).
 */
public abstract class ListFileParser {

	protected abstract void onEntry(ClasspathEntry list, String key, String value);

	/**
	 * Parses the list; an unreadable file throws error 1 naming its location.
	 */
	public void parse(ClasspathEntry list) {
		byte[] content = list.getRoot().read(list.getPath());
		if (content == null) {
			throw new LoaderError().fileNotLoaded(list.getLocation());
		}
		// Splits on CRLF, LF or a lone CR, so line endings from any platform parse the same;
		// String.split drops trailing empty pieces.
		for (String line : new String(content, StandardCharsets.UTF_8).split("\r?\n|\r")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// Only the first '=' separates key from value, and both sides are trimmed: "a = b=c"
			// gives key "a" and value "b=c".
			int separator = line.indexOf('=');
			if (separator < 0) {
				onEntry(list, line, "");
			} else {
				onEntry(list, line.substring(0, separator).trim(), line.substring(separator + 1).trim());
			}
		}
	}
}
