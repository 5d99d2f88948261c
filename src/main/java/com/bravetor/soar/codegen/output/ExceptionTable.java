/*
 * Holds two fresh symbols from the writer that mark the start and end of the inline table. They
 * are placed and given values when the image is linked.
 */
package com.bravetor.soar.codegen.output;

import com.fenreren.query.symbols.Symbol;
import com.bravetor.soar.codegen.writer.ImageOutputWriter;

/**
 * The inline table of an image: its start and end symbols.
 */
public class ExceptionTable {
    public final Symbol tableSymbol;
    public final Symbol endSymbol;

    public ExceptionTable(ImageOutputWriter writer) {
        // Both symbols are created undefined here. Placing them is left to other code.
        this.tableSymbol = writer.newSymbol();
        this.endSymbol = writer.newSymbol();
    }
}
