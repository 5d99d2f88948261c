package com.fenreren.query;

/** A Result of a query (see {@link Holder}). */
public interface Result {
}
