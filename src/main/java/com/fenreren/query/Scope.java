package com.fenreren.query;

/** A Scope of a query (see {@link Holder}). */
public interface Scope {
}
