package com.fenreren.query;

import SOAR2R.lang.annotation.Nullable;

/**
 * Holds the items, the scope and the result of a query.
 */
public interface Holder extends Scope {
 
  /**
   * Returns the items.
   */
 Item [] getItems();
 
  /**
   * Returns the scope in which to access sub-values (if any).
   */
  @Nullable
  Scope getScope();

  /**
   * Provides access to the result.
   */
  Result getResult();
}
