/*
 * Describes one symbol of the image, with its section, offset, size, visibility and computed
 * value. A symbol counts as defined once it has a section, or when it aliases a defined symbol.
 */
package com.fenreren.query.symbols;

import SOAR2R.lang.annotation.Nullable;

/**
 * A symbol of the image being written: a place in a section (or an absolute value, or an alias of another symbol).
 * The relocator computes {@link #value}, the offset from the start of the image data.
 */
public class Symbol {

    public static final int UNDEFINED = -1;
    /** Section of a symbol whose offset is its value (counts, sizes). */
    public static final int ABSOLUTE = -2;

    /** Name written to the image; null for an anonymous symbol. */
    public final @Nullable String name;
    /**
     * Stays UNDEFINED until a section is assigned, and isDefined tests this field.
     */
    public int section = UNDEFINED;
    public int offset;
    public int size;
    /** 0 local, 1 exported. */
    public int kind;
    public int value;
    /** Set when the symbol must be placed and listed even if nothing refers to it. */
    public boolean required;
    /** When set, this symbol takes the place (and value) of the other one. */
    public @Nullable Symbol alias;

    public Symbol(@Nullable String name) {
        this.name = name;
    }

    /** Marks the symbol required: it must be placed by the end of the writing and it is listed in the image. */
    public void define() {
        // Only sets the flag and assigns no section, so isDefined stays false until the symbol is
        // placed.
        required = true;
    }

    public boolean isDefined() {
        // Follows the alias chain, so a symbol with no section of its own is defined when the
        // symbol it aliases is defined, directly or through further aliases.
        return section != UNDEFINED || (alias != null && alias.isDefined());
    }

    @Override
    public String toString() {
        return name != null ? name : "<anonymous@" + section + ":" + offset + ">";
    }
}
