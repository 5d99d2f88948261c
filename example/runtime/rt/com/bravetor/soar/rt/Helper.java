/*
 * Holds a private static flag that init sets to true; Runtime.start is the caller shown.
 */
package com.bravetor.soar.rt;

/** Runtime helper, exported in every image. */
public final class Helper {

    private static boolean initialized;

    private Helper() {
    }

    public static void init() {
        initialized = true;
    }
}
