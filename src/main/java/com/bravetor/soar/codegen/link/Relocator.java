/*
 * Turns the written image into its final bytes. relocate first closes the writer and applies
 * links, since these add relocations and move symbols. It then places the sections back to back,
 * gives every symbol a value, including aliases, and patches each relocation into its section
 * buffer. Only when nothing is undefined does it let the writer build the file. Undefined symbols
 * go to the compiler's error handler, each reported once.
 */
package com.bravetor.soar.codegen.link;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import com.fenreren.query.symbols.Symbol;
import com.bravetor.soar.codegen.AbstractCompiler;
import com.bravetor.soar.codegen.ErrorMessages;
import com.bravetor.soar.codegen.writer.ImageWriter;
import com.bravetor.soar.loader.io.SlotBuffer;

/**
 * Links the written image: lays the sections out one after the other from base 0 (each aligned), gives every
 * symbol its value (offset from the start of the data), patches the relocations and builds the image file.
 */
public class Relocator {

    protected final AbstractCompiler compiler;
    protected final ImageWriter writer;
    private final int passes;
    /**
     * Symbols already reported, so a symbol referenced by many relocations produces only one
     * error.
     */
    private final Set<Symbol> reported = new HashSet<>();

    public Relocator(AbstractCompiler compiler, ImageWriter writer, int passes) {
        this.compiler = compiler;
        this.writer = writer;
        // At least one alias pass always runs, even when zero or a negative number is given.
        this.passes = Math.max(1, passes);
    }

    /**
     * @return true when the image is complete; undefined symbols are reported to the compiler's error handler.
     */
    public boolean relocate() {
        // Links must be applied before the relocation loop below, because applyLinks appends
        // relocations and moves symbols onto their data.
        writer.finish();
        applyLinks();
        int base = 0;
        for (ImageWriter.Section s : writer.sections) {
            // Rounds base up to the section's alignment. For example, base 10 with alignment 8
            // gives (10+7)/8*8 = 16. An alignment of 0 would divide by zero.
            base = (base + s.alignment - 1) / s.alignment * s.alignment;
            s.base = base;
            base += s.size;
        }
        resolveValues();
        boolean ok = true;
        for (Symbol s : writer.symbols) {
            // Uses &= rather than an early return, so every missing symbol is reported in a single
            // run.
            if (s.required && !s.isDefined()) ok &= undefined(s);
        }
        for (ImageWriter.Relocation relocation : writer.relocations) {
            // The word for an undefined target is left unpatched. The loop continues so that the
            // remaining errors are found too.
            if (!relocation.target.isDefined()) {
                ok &= undefined(relocation.target);
                continue;
            }
            SlotBuffer buffer = writer.sections[relocation.section].buffer;
            int value = relocation.target.value;
            switch (relocation.type) {
            case ImageWriter.REL32:
                // PC-relative: the value is the target minus the absolute address of the patched
                // word. A target of 0x100, a section base of 0x40 and an offset of 0x10 give 0xB0.
                value -= writer.sections[relocation.section].base + relocation.offset;
                break;
            case ImageWriter.TAGGED:
                // ORs the tag into the target's address.
                value |= relocation.tag;
                break;
            // Any other type, such as ABS32, stores the target's absolute value as it is.
            default:
                break;
            }
            buffer.putInt(relocation.offset, value);
        }
        // Returns after the buffers have already been patched, but writer.complete is never
        // called, so no image file is built.
        if (!ok) return false;
        try {
            writer.complete();
        } catch (IOException e) {
            // An I/O failure while building the file becomes an unchecked exception instead of a
            // false result.
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Gives the placed symbols their value, then the aliases theirs; an alias of an alias takes one more pass.
     */
    private void resolveValues() {
        for (Symbol s : writer.symbols) {
            // An absolute symbol's offset is its value. A placed symbol's value is its section
            // base plus its offset. Undefined symbols keep whatever value they had.
            if (s.section == Symbol.ABSOLUTE) s.value = s.offset;
            else if (s.section != Symbol.UNDEFINED) s.value = writer.sections[s.section].base + s.offset;
        }
        // Each pass copies an alias's value one step along the chain. A chain A→B→C needs two
        // passes, so a chain longer than passes ends with a stale value at its far end.
        for (int pass = 0; pass < passes; pass++) {
            boolean changed = false;
            for (Symbol s : writer.symbols) {
                if (s.alias != null && s.alias.isDefined() && s.value != s.alias.value) {
                    s.value = s.alias.value;
                    changed = true;
                }
            }
            // Stops early once a pass changes nothing.
            if (!changed) return;
        }
    }

    /**
     * Always returns false, so that callers can fold it into their ok flag with &=.
     */
    private boolean undefined(Symbol s) {
        if (reported.add(s)) compiler.getErrorHandler().report(new ErrorMessages().error(102, s.toString()));
        return false;
    }

    /**
     * Resolves the links of {@link ImageWriter#writeLink}: {@code to} is placed on {@code data}, whose word 0
     * receives the address of {@code from}.
     */
    protected void applyLinks() {
        for (ImageWriter.Link link : writer.links) {
            // to takes over data's placement. Its alias is cleared so that resolveValues does not
            // later overwrite its value with the alias's.
            link.to.section = link.data.section;
            link.to.offset = link.data.offset;
            link.to.size = link.data.size;
            link.to.alias = null;
            // Adds an ABS32 relocation at word 0 of data for from. This is why relocate calls this
            // method before it walks writer.relocations.
            writer.relocate(link.data.section, link.data.offset, ImageWriter.ABS32, link.from, 0);
        }
    }
}
