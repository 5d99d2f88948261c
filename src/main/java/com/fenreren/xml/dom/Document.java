/*
 * Writes a whole XML document: the declaration, an optional doctype line, then the element tree
 * starting at depth 0.
 */
package com.fenreren.xml.dom;

import com.fenreren.xml.XmlStringWriter;

/** An XML document: the declaration, an optional doctype and the root element. */
public class Document {
	public char[] doctype;
	public Element root;

	public Document(char[] doctype, Element root) {
		this.doctype = doctype;
		this.root = root;
	}

	public void write(XmlStringWriter out) {
		// Declaring UTF-8 matches the output, because escape keeps all text ASCII; root must be
		// set before write is called.
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (doctype != null) {
			out.append("<!DOCTYPE ").append(doctype).append(">\n");
		}
		root.write(out, 0);
	}
}
