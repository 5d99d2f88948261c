/*
 * Declares native lookups of a value by string key, one for each primitive type plus String and
 * Class; Main uses them for its count, name and implementation class. The private constructor
 * keeps the class from being instantiated.
 */
package com.bravetor.soar.rt;

/**
 * Constant getters. The linker replaces each call with a literal key by the value defined in a
 * {@code *.constants.list} file of the classpath, so these bodies only run when a key is not a literal.
 */
public final class Constants {

    private Constants() {
    }

    public static native int getInt(String key);

    public static native boolean getBoolean(String key);

    public static native String getString(String key);

    public static native Class<?> getClass(String key);

    public static native byte getByte(String key);

    public static native char getChar(String key);

    public static native short getShort(String key);

    public static native long getLong(String key);

    public static native float getFloat(String key);

    public static native double getDouble(String key);
}
