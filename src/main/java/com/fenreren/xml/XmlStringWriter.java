/*
 * Collects XML text in one StringBuilder. Every method returns the writer so calls can be chained,
 * and toString returns everything written so far.
 */
package com.fenreren.xml;

/**
 * Collects an XML document as text. {@link #escape} keeps the text pure ASCII, so the document
 * reads the same in any ASCII-compatible charset.
 */
public class XmlStringWriter {
	private final StringBuilder text = new StringBuilder();

	public XmlStringWriter append(String s) {
		text.append(s);
		return this;
	}

	public XmlStringWriter append(char c) {
		text.append(c);
		return this;
	}

	public XmlStringWriter append(char[] s) {
		text.append(s);
		return this;
	}

	/** Two spaces per level. */
	public XmlStringWriter indent(int depth) {
		for (int i = 0; i < depth; i++) {
			text.append("  ");
		}
		return this;
	}

	/** Writes & < > " as entities and characters outside 0x20-0x7E as character references. */
	public XmlStringWriter escape(char[] s) {
		for (int i = 0; i < s.length; i++) {
			// Reads a full code point and skips its low surrogate, so a character outside the BMP
			// becomes one reference: U+1F600 is written as "&#128512;", not as two references.
			int c = Character.codePointAt(s, i);
			i += Character.charCount(c) - 1;
			switch (c) {
			case '&': text.append("&amp;"); break;
			case '<': text.append("&lt;"); break;
			case '>': text.append("&gt;"); break;
			case '"': text.append("&quot;"); break;
			default:
				// Control characters become references (tab becomes "&#9;"). An apostrophe stays
				// literal, because attribute values are written inside double quotes.
				if (c < 0x20 || c > 0x7E) {
					text.append("&#").append(c).append(';');
				} else {
					text.append((char) c);
				}
			}
		}
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
