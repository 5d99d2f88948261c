/*
 * Base for entries that the method emitter writes. Each such entry returns itself as its entry.
 */
package com.bravetor.soar.codegen.structs.entries;

/**
 * An entry written by the method emitter; it is its own entry.
 */
public abstract class HelperEntry extends Entry {

    protected HelperEntry(int id) {
        super(id);
    }

    public Entry getEntry() {
        return this;
    }
}
