package com.fenreren.product;

import com.fenreren.product.error.ErrorHandler;

/**
 * A tool run by a task: it holds its options and runs with an error handler.
 */
public abstract class Product {

    /** @return the options, set before {@link #execute(ErrorHandler)} */
    public abstract Object getOptions();

    /** Runs the tool; problems go to errors. */
    public abstract void execute(ErrorHandler errors);
}
