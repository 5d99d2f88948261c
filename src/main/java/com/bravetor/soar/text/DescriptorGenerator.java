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
		return s.startsWith("[") ? javaType(s, new int[1]) : s.replace('/', '.');
	}

	/** {@code Owner.name(Param, ...)} for a method, {@code Owner.name} for a field. */
	public String describeMember(byte[] owner, byte[] name, byte[] descriptor) {
		StringBuilder b = new StringBuilder(printName(owner)).append('.').append(NameEncoding.decode(name));
		String d = descriptor == null ? "" : NameEncoding.decode(descriptor);
		if (d.startsWith("(")) {
			b.append('(');
			int[] pos = { 1 };
			while (pos[0] < d.length() && d.charAt(pos[0]) != ')') {
				b.append(pos[0] > 1 ? ", " : "").append(javaType(d, pos));
			}
			b.append(')');
		}
		return b.toString();
	}

	/** The Java type of the field descriptor at pos[0]; moves pos[0] past it. */
	private static String javaType(String d, int[] pos) {
		int dims = 0;
		while (d.charAt(pos[0]) == '[') {
			dims++;
			pos[0]++;
		}
		char c = d.charAt(pos[0]++);
		String t;
		if (c == 'L') {
			int end = d.indexOf(';', pos[0]);
			if (end < 0) {
				end = d.length();
			}
			t = d.substring(pos[0], end).replace('/', '.');
			pos[0] = Math.min(end + 1, d.length());
		} else {
			t = base(c);
		}
		StringBuilder b = new StringBuilder(t);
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
