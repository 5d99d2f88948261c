/*
 * A start routine whose only work is calling Helper.init.
 */
package com.bravetor.soar.rt;

/** Runtime start, exported in every image. */
public final class Runtime {

    private Runtime() {
    }

    public static void start() {
        Helper.init();
    }
}
