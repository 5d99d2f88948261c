/*
 * Writes an element tree recursively, one line per element, with each child one level deeper than
 * its parent.
 */
package com.fenreren.xml.dom;

import com.fenreren.xml.XmlStringWriter;

/** An element: {@link #chars} is its name; it has attributes in order and child nodes. */
public class Element extends Node {
	public Attribute[] attributes;
	public Node[] children;

	public Element(char[] name, Attribute[] attributes) {
		super(name);
		// A null attribute array becomes an empty one, so write can loop over it without a check.
		this.attributes = attributes == null ? new Attribute[0] : attributes;
		this.children = new Node[0];
	}

	/** One line per element, two spaces per level; an element without children is written empty. */
	@Override
	public void write(XmlStringWriter out, int depth) {
		out.indent(depth);
		out.append('<').append(chars);
		for (Attribute a : attributes) {
			out.append(' ').append(a.chars).append("=\"");
			out.escape(a.value.chars);
			out.append('"');
		}
		// Example: an element a at depth 1 with attribute x="1" and no children is written as two
		// spaces, then <a x="1"/>, then a newline.
		if (children == null || children.length == 0) {
			out.append("/>\n");
			return;
		}
		out.append(">\n");
		for (Node child : children) {
			child.write(out, depth + 1);
		}
		out.indent(depth);
		out.append("</").append(chars).append(">\n");
	}
}
