package com.bravetor.soar.support.resources;

/**
 * Names the compiler always requires, besides those of the link result.
 */
public interface ResourceList {
    /**
     * @param classNames true for the class names only (Java form), false for every entry
     */
    String[] getNames(boolean classNames);
}
