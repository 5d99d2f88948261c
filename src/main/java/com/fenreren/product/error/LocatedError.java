/*
 * An error message with a single part that also records where it was found, returning that line
 * and column in place of the -1 the base class gives.
 */
package com.fenreren.product.error;

/**
 * A message found at a line and column; the parent of error traces.
 */
public class LocatedError extends ErrorMessage {

    private static final long serialVersionUID = 1L;

    public int line;
    public int column;
    public String message;

    public LocatedError(String message, int line, int column) {
        super(message);
        this.message = message;
        this.line = line;
        this.column = column;
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public int getColumn() {
        return column;
    }
}
