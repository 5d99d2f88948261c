package com.bravetor.soar.model.refs;

/**
 * Where a compiler reference comes from.
 */
public interface Origin {
}
