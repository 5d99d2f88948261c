/*
 * Common interface of compiler references that expose the origin that produced them.
 */
package com.bravetor.soar.model.refs;

/**
 * A reference that knows its origin.
 */
public interface SourcedRef {
    Origin getOrigin();
}
