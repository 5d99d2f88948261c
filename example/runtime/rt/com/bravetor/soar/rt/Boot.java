/*
 * A final class with only a private constructor, so Java code can neither instantiate nor extend
 * it.
 */
package com.bravetor.soar.rt;

/** Boot class: the image's synthetic main method is named after it. */
public final class Boot {

    private Boot() {
    }
}
