/*
 * Root of the product's errors. Every error is non-fatal unless a subclass overrides isFatal.
 */
package com.fenreren.product.error;

/**
 * An error or warning of a product run. Unchecked: builders are thrown and caught across the loaders.
 */
public abstract class ProductError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @return true when the error stops the run (a trace reports it as an error rather than a warning)
     */
    public boolean isFatal() {
        return false;
    }
}
