/*
 * Extends linking for the inlining compiler. After the base links are applied, it defines one more
 * absolute symbol holding the compiler's inline count, which the image can then read.
 */
package com.bravetor.soar.codegen.link;

import com.bravetor.soar.codegen.OptimizingCompiler;
import com.bravetor.soar.codegen.writer.ImageWriter;

/**
 * Relocator of the inlining compiler: besides the links that redirect inlined constants through the cell holding
 * the inline table address, it exports the number of inlined declarations ({@code _java_inline_count}).
 */
public class InliningRelocator extends Relocator {

    public InliningRelocator(OptimizingCompiler compiler, ImageWriter writer, int passes) {
        super(compiler, writer, passes);
    }

    @Override
    protected void applyLinks() {
        // Runs inside relocate before the sections are laid out and values resolved, so the new
        // absolute symbol is given its value together with the rest.
        super.applyLinks();
        writer.absolute("_java_inline_count", ((OptimizingCompiler) compiler).getInlineCount());
    }
}
