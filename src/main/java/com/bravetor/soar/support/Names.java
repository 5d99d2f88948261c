/*
 * Builds, once per pool, the fixed names the compiler looks up: the entry method and its
 * descriptor, the static initializer and constructor names, core Java classes, the runtime hooks,
 * and the method pairs used for the caller-sensitive check. Each string is turned into UTF-8 bytes
 * and interned, so every field is the pool's canonical array for that text.
 */
package com.bravetor.soar.support;

import com.bravetor.bytes.ByteInterner;

import ist.microjvm.RuntimeNames;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Names the compiler needs, interned in the run's pool so they compare with <code>==</code> to the
 * names of the loaded types. Java roles use Java names, the product's runtime classes come from
 * {@link RuntimeNames}.
 */
public class Names {
    public final byte[] mainName, mainDescriptor, voidDescriptor, staticInitName;
    public final byte[] rootClassName, stringClassName, constructorName, exceptionClassName, errorClassName,
            systemClassName, bootClassName, arrayElementClassName;
    /**
     * Interned from the RuntimeNames constants, so their text is whatever those constants hold.
     */
    public final byte[] runtimeClassName, runtimeMethodName, helperClassName, helperMethodName;
    /** Methods whose declaration in a class chain clears the caller-sensitive flag of a type. */
    public final byte[] stopMethodName, stopMethodDescriptor, replacingMethodName, replacingMethodDescriptor;

    public Names(ByteInterner pool) {
        mainName = intern(pool, "main");
        mainDescriptor = intern(pool, "([Ljava/lang/String;)V");
        voidDescriptor = intern(pool, "()V");
        staticInitName = intern(pool, "<clinit>");
        rootClassName = intern(pool, "java/lang/Object");
        stringClassName = intern(pool, "java/lang/String");
        constructorName = intern(pool, "<init>");
        exceptionClassName = intern(pool, "java/lang/Throwable");
        errorClassName = intern(pool, "java/lang/Error");
        systemClassName = intern(pool, "java/lang/System");
        bootClassName = intern(pool, RuntimeNames.mainType);
        // Element class of the main method's argument array.
        arrayElementClassName = stringClassName;
        runtimeClassName = intern(pool, RuntimeNames.runtimeType);
        runtimeMethodName = intern(pool, RuntimeNames.runtimeMethod);
        helperClassName = intern(pool, RuntimeNames.helperType);
        helperMethodName = intern(pool, RuntimeNames.helperMethod);
        stopMethodName = intern(pool, "finalize");
        // Shares the very array of voidDescriptor, so the two match by ==; arrayElementClassName
        // likewise is the stringClassName array.
        stopMethodDescriptor = voidDescriptor;
        replacingMethodName = intern(pool, "writeReplace");
        replacingMethodDescriptor = intern(pool, "()Ljava/lang/Object;");
    }

    private static byte[] intern(ByteInterner pool, String s) {
        return pool.intern(s.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the path with '/' turned into the platform's separator */
    public static String toPath(String name) {
        // Example: "p/q/C" becomes "p\q\C" where the separator is a backslash, and is unchanged
        // where it is '/'.
        return name.replace('/', File.separatorChar);
    }
}
