package com.fenreren.query;

/** A Item of a query (see {@link Holder}). */
public interface Item {
}
