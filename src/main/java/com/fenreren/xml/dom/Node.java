/*
 * Base of the XML tree. As a text node it writes its escaped chars on their own indented line;
 * Element overrides write.
 */
package com.fenreren.xml.dom;

import com.fenreren.xml.XmlStringWriter;

/** A node of an XML tree: the text of a text node, the name of an element or attribute. */
public class Node {
	public char[] chars;

	public Node(char[] chars) {
		this.chars = chars;
	}

	/** Writes the node on its own line, indented for depth. */
	public void write(XmlStringWriter out, int depth) {
		out.indent(depth);
		out.escape(chars);
		out.append('\n');
	}
}
