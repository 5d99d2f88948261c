/*
 * Renders interned names as Java source text. printName decodes the bytes one byte per character
 * and hands array descriptors to javaType. describeMember builds a parameter list by calling
 * javaType repeatedly with a shared cursor until it reaches ')'.
 */
package com.bravetor.soar.text;

import com.bravetor.soar.model.ref.TypeRef;
import com.bravetor.soar.util.NameEncoding;

/**
 * Prints the loader's names as Java source writes them: {@code java/lang/String} as
 * {@code java.lang.String}, {@code [[I} as {@code int[][]}, a method as {@code a.B.m(int, long)}.
 */
public class DescriptorGenerator {

	public DescriptorGenerator() {
	}

	/** The Java name of the type. */
	public String printType(TypeRef type) {
		return printName(type.getName());
	}

	/** The readable type name written in the map file. */
	public String generate(TypeRef type) {
		return printType(type);
	}

	/** The Java name of an internal class name or of a type descriptor. */
	public String printName(byte[] name) {
		String s = NameEncoding.decode(name);
		// Example "[[I": javaType counts two dimensions, reads 'I' and returns int[][].
		return s.startsWith("[") ? javaType(s, new int[1]) : s.replace('/', '.');
	}

	/** {@code Owner.name(Param, ...)} for a method, {@code Owner.name} for a field. */
	public String describeMember(byte[] owner, byte[] name, byte[] descriptor) {
		StringBuilder b = new StringBuilder(printName(owner)).append('.').append(NameEncoding.decode(name));
		// A null descriptor, or a field descriptor not starting with '(', adds nothing after the
		// name; a method's return type is never printed.
		String text = descriptor == null ? "" : NameEncoding.decode(descriptor);
		if (text.startsWith("(")) {
			b.append('(');
			int[] pos = { 1 };
			while (pos[0] < text.length() && text.charAt(pos[0]) != ')') {
				// pos[0] is 1 only before the first parameter, so ", " goes between parameters;
				// example (IJ)V gives (int, long).
				b.append(pos[0] > 1 ? ", " : "").append(javaType(text, pos));
			}
			b.append(')');
		}
		return b.toString();
	}

	/** The Java type of the field descriptor at pos[0]; moves pos[0] past it. */
	private static String javaType(String descriptor, int[] pos) {
		int dims = 0;
		while (descriptor.charAt(pos[0]) == '[') {
			dims++;
			pos[0]++;
		}
		char c = descriptor.charAt(pos[0]++);
		String name;
		if (c == 'L') {
			int end = descriptor.indexOf(';', pos[0]);
			// A class name without ';' runs to the end of the text, and the cursor is clamped to
			// the text's length so the caller's loop ends.
			if (end < 0) {
				end = descriptor.length();
			}
			name = descriptor.substring(pos[0], end).replace('/', '.');
			pos[0] = Math.min(end + 1, descriptor.length());
		} else {
			name = base(c);
		}
		StringBuilder b = new StringBuilder(name);
		for (int i = 0; i < dims; i++) {
			b.append("[]");
		}
		return b.toString();
	}

	private static String base(char c) {
		switch (c) {
		case 'B': return "byte";
		case 'C': return "char";
		case 'D': return "double";
		case 'F': return "float";
		case 'I': return "int";
		case 'J': return "long";
		case 'S': return "short";
		case 'Z': return "boolean";
		case 'V': return "void";
		default: return String.valueOf(c);
		}
	}
}
