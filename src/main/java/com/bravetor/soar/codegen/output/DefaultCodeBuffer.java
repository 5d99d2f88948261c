/*
 * Stores the compiler, the method registry and an optional inline table. It does not keep a copy
 * of the image: every toByteArray call reads the compiler's current image, so the same buffer
 * gives null before a successful compile and the bytes afterwards.
 */
package com.bravetor.soar.codegen.output;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.codegen.AbstractCompiler;
import com.bravetor.soar.codegen.methods.MethodRegistry;

/**
 * Code buffer reading the compiler's relocated image when asked, so it can be made before the methods are known.
 */
public class DefaultCodeBuffer implements CodeBuffer {
    private final AbstractCompiler compiler;
    private final MethodRegistry methods;
    /**
     * Null until setInlineTable is called. A later call replaces the earlier table.
     */
    private @Nullable ExceptionTable inlineTable;

    public DefaultCodeBuffer(AbstractCompiler compiler, MethodRegistry methods) {
        this.compiler = compiler;
        this.methods = methods;
    }

    @Override
    public @Nullable byte[] toByteArray() {
        // Asked again on every call, with no caching.
        return compiler.getImage();
    }

    @Override
    public void setInlineTable(ExceptionTable table) {
        this.inlineTable = table;
    }

    public @Nullable ExceptionTable getInlineTable() {
        return inlineTable;
    }

    public MethodRegistry getMethods() {
        return methods;
    }
}
