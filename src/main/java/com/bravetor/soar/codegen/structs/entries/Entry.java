/*
 * Base of the image objects that structs describe. Each one carries a fixed id. By default its
 * class pointer symbol is the writer's type-class symbol, which ImageOutputWriter.finish aliases
 * to the struct of java/lang/Class.
 */
package com.bravetor.soar.codegen.structs.entries;

import com.fenreren.query.symbols.Symbol;
import com.bravetor.soar.codegen.writer.ImageWriter;

/**
 * An object of the image described by a struct: it has a stable id and, as every object, a class pointer in its
 * entry header.
 */
public abstract class Entry {

    private final int id;

    protected Entry(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The class of the struct object: type and array type structs are instances of the runtime's class type.
     */
    public Symbol getSymbol(ImageWriter writer) {
        // Type and array-type entries both point at the same class symbol. Subclasses can override
        // this to point elsewhere.
        return writer.getTypeClassSymbol();
    }
}
