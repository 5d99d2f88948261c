/*
 * Static helpers switch class names between dotted Java form and slashed internal form. The
 * instance methods render member and constant references as text, decoding name bytes as UTF-8.
 */
package com.bravetor.soar.support;

import com.bravetor.soar.model.refs.ConstantRef;
import com.bravetor.soar.model.refs.MemberRef;

import java.nio.charset.StandardCharsets;

/**
 * Converts and prints compiler names.
 */
public class TypeNames {

    /** @return the internal form of a Java class name: '.' becomes '/' */
    public static String toInternalName(String javaName) {
        return javaName.replace('.', '/');
    }

    /** @return the Java form of an internal class name */
    public static String toJavaName(byte[] internalName) {
        return text(internalName).replace('/', '.');
    }

    /** @return <code>p.C.name(descriptor)</code> */
    public String formatMember(MemberRef member) {
        // Example: owner p/C, name m and descriptor (I)V print as p.C.m(I)V; the descriptor stays
        // in internal form.
        return toJavaName(member.getOwner().getName()) + '.' + text(member.getName()) + text(member.getDescriptor());
    }

    /** @return the key of the constant */
    public String formatConstant(ConstantRef constant) {
        return text(constant.getName());
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
