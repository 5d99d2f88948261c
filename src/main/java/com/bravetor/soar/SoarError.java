/*
 * An error with a numeric code whose text is built when getMessage is called, from a subclass's
 * template table. The fields are protected for subclasses to set; severity starts at NORMAL, the
 * flags at false and the range bounds at -1.
 */
package com.bravetor.soar;

import SOAR2R.lang.annotation.Nullable;

import com.fenreren.product.error.ProductError;

import java.util.Arrays;

/**
 * An error with a numeric code; its text is the template {@code getMessages()[code]} in which each
 * backslash-digit N is replaced by {@code args[N]}, preceded by {@code prefix + code + ": "}.
 */
public abstract class SoarError extends ProductError {

	private static final long serialVersionUID = 1L;

	public enum Severity { LOW, NORMAL, HIGH }

	protected int code;
	@Nullable protected String[] args;
	/** Bounds of a value range, -1 when unset. */
	protected int lower = -1, upper = -1;
	protected boolean recoverable;
	protected boolean fatal;
	protected Severity severity = Severity.NORMAL;

	/**
	 * @return the templates indexed by code
	 */
	public abstract String[] getMessages();

	/**
	 * @return the text put before the code, or null for none
	 */
	@Nullable
	protected String getPrefix() {
		return null;
	}

	@Override
	public boolean isFatal() {
		return fatal;
	}

	public boolean isRecoverable() {
		return recoverable;
	}

	public int getCode() {
		return code;
	}

	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getMessage() {
		String[] messages = getMessages();
		// A code outside the table, or a null entry, falls back to a plain dump, for example error
		// 7 [a, b].
		String template = code >= 0 && code < messages.length ? messages[code] : null;
		// Null args count as none, so every placeholder expands to nothing.
		String[] a = args == null ? new String[0] : args;
		String text;
		if (template == null) {
			text = "error " + code + " " + Arrays.toString(a);
		} else {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < template.length(); i++) {
				char c = template.charAt(i);
				// n is the digit after the current char, or -1 at the end or before a non-digit;
				// template "size", backslash-zero, " of ", backslash-one with args {"4"} gives
				// "size 4 of ".
				int n = i + 1 < template.length() ? Character.digit(template.charAt(i + 1), 10) : -1;
				// Only a backslash followed by a digit is a placeholder, and only one digit is
				// read, so backslash-1-2 gives args[1] followed by 2; any other backslash is
				// copied as is.
				if (c == '\\' && n >= 0) {
					b.append(n < a.length ? a[n] : "");
					// Skips the digit just consumed.
					i++;
				} else {
					b.append(c);
				}
			}
			text = b.toString();
		}
		String prefix = getPrefix();
		// With prefix P and code 12, the result is P12: followed by the expanded text.
		return prefix == null ? text : prefix + code + ": " + text;
	}
}
