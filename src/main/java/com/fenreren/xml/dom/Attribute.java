/*
 * Element.write emits the name as it is and passes value.chars through escape.
 */
package com.fenreren.xml.dom;

/** An attribute: {@link #chars} is its name, {@link #value} a text node holding its value. */
public class Attribute extends Node {
	public Node value;

	public Attribute(char[] name, Node value) {
		super(name);
		this.value = value;
	}
}
