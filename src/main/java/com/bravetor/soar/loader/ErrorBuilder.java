package com.bravetor.soar.loader;

/**
 * Marks the loader's error builders and message tables.
 */
public interface ErrorBuilder {
}
