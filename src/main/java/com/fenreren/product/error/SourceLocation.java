/*
 * Holds a file name with an optional line and column.
 */
package com.fenreren.product.error;

/**
 * A place in a file; line and column are -1 when unknown.
 */
public class SourceLocation {

    public final String file;
    public final int line;
    public final int column;

    public SourceLocation(String file, int line, int column) {
        this.file = file;
        this.line = line;
        this.column = column;
    }

    @Override
    public String toString() {
        return line < 0 ? file : column < 0 ? file + ":" + line : file + ":" + line + ":" + column;
    }
}
