/*
 * Lets an error pass itself to an ErrorHandler, in visitor style.
 */
package com.fenreren.report.trace;

import com.fenreren.product.error.ErrorHandler;

/**
 * An error that hands itself to an error handler.
 */
public interface ErrorVisitor {

    void accept(ErrorHandler visitor);
}
