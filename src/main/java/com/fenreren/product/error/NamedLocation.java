/*
 * A source location with only a name, so its toString prints the name alone.
 */
package com.fenreren.product.error;

/**
 * A location known only by a name (for code made up by the compiler).
 */
public class NamedLocation extends SourceLocation {

    public NamedLocation(String name) {
        super(name, -1, -1);
    }
}
