/*
 * Static helpers that build the DOM nodes which Document and Element later write, replacing null
 * arguments with defaults.
 */
package com.fenreren.xml;

import com.fenreren.xml.dom.Attribute;
import com.fenreren.xml.dom.Document;
import com.fenreren.xml.dom.Element;
import com.fenreren.xml.dom.Node;

/** Builds XML trees. */
public final class XmlFactory {
	private XmlFactory() {
	}

	/** An element without children; null attributes mean none. */
	public static Element createElement(char[] name, Attribute[] attributes) {
		// Children start empty; callers fill the public children array after the element is
		// created.
		return new Element(name, attributes);
	}

	/** A null value is written as an empty one. */
	public static Attribute createAttribute(char[] name, String value) {
		// The value becomes the chars of a separate text node, which Element.write escapes.
		return new Attribute(name, new Node((value == null ? "" : value).toCharArray()));
	}

	public static Attribute createAttribute(char[] name, boolean value) {
		// Stored as the text "true" or "false".
		return createAttribute(name, String.valueOf(value));
	}

	/** A document; a null doctype writes none. */
	public static Document createDocument(char[] doctype, Element root) {
		return new Document(doctype, root);
	}
}
