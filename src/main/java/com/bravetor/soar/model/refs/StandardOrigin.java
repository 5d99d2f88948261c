package com.bravetor.soar.model.refs;

/**
 * Origins of references the compiler makes itself.
 */
public enum StandardOrigin implements Origin {
    /** required by the compiler or the runtime */
    INTERNAL,
    /** named by an option */
    OPTIONS
}
