/*
 * Collects code generation output into eleven fixed sections, a symbol list, and lists of
 * relocations and links, then turns them into one image file. Callers either write through the
 * selected section's cursor (select, writeInt, advance, defineSymbol and closeSymbol) or append
 * straight into one section (methods, statics, data blocks). Symbols are made by name on first use
 * or anonymously, and get a section and offset only when placed; relocations and links only record
 * work for the relocator. The relocator must call finish before layout and complete after
 * patching; until complete runs, toByteArray gives null.
 */
package com.bravetor.soar.codegen.writer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import SOAR2R.lang.annotation.Nullable;

import com.fenreren.query.symbols.Symbol;
import com.bravetor.soar.loader.io.SlotBuffer;
import com.bravetor.soar.model.ResolvedMember;
import com.bravetor.soar.model.ResolvedType;
import com.bravetor.soar.model.refs.ArrayTypeRef;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.ConstantRef;
import com.bravetor.soar.model.refs.MemberRef;
import com.bravetor.soar.model.synthetic.SyntheticMethod;

import ist.microjvm.config.TargetConfig;
import ist.platform.target.arch.Architecture;

/**
 * Writes an image: sections (growable buffers in the target byte order, each with its own cursor), symbols and
 * relocations. The {@code Relocator} lays the sections out from 0 and patches the relocations; {@link #toByteArray()}
 * then gives the image file: {@code "SOAR"}, byte order, section count, symbol count; per section name, alignment,
 * size, bytes; per symbol name, value, size, kind (framing big-endian, section bytes in the target order).
 */
public class ImageWriter {

    /**
     * Section indexes are also positions in SECTION_NAMES and sections; indexes 5 to 9 are the
     * statics sections, which staticsSection and finish reach by adding to bt1Section.
     */
    public static final int codeSection = 0;
    public static final int dataSection = 1;
    public static final int typeTableSection = 2;
    public static final int inlineTableSection = 3;
    public static final int tableSection = 4;
    /** The statics sections BT1, BT2, BT4, BT8 and Ref follow each other. */
    public static final int bt1Section = 5;
    public static final int refSection = 9;
    public static final int metadataSection = 10;
    /**
     * These are written as the section names in the image, in index order.
     */
    static final String[] SECTION_NAMES = { "code", "data", "types", "inline", "tables", "statics_BT1",
            "statics_BT2", "statics_BT4", "statics_BT8", "statics_Ref", "metadata" };
    /**
     * Entry i names the statics section bt1Section + i in the symbols that finish defines.
     */
    static final String[] STATICS = { "BT1", "BT2", "BT4", "BT8", "Ref" };

    public static final int ABS32 = 0;
    public static final int REL32 = 1;
    public static final int TAGGED = 2;

    /** A section being written. {@code base} is set by the relocator. */
    public static final class Section {
        public final String name;
        public final int alignment;
        public final SlotBuffer buffer;
        /**
         * cursor is where the next write goes; size is the furthest point reached by the cursor or
         * by createDataSymbol, and it is the byte count written to the image.
         */
        public int cursor;
        public int size;
        public int base;

        Section(String name, int alignment, boolean bigEndian) {
            this.name = name;
            this.alignment = alignment;
            this.buffer = new SlotBuffer(bigEndian);
        }

        /**
         * Growing the buffer to the new cursor keeps later writes in range; size keeps the
         * maximum, so it never shrinks.
         */
        void advance(int n) {
            cursor += n;
            buffer.ensure(cursor);
            size = Math.max(size, cursor);
        }

        /**
         * Pads to the next multiple of a: with cursor 6 and a 4, (4 - 2) % 4 = 2 moves it to 8; at
         * 8 the padding is (4 - 0) % 4 = 0.
         */
        void align(int a) {
            advance((a - cursor % a) % a);
        }
    }

    /** A word to patch: ABS32 = target address, REL32 = target − word address, TAGGED = target address | tag. */
    public static final class Relocation {
        /**
         * section and offset give the 4-byte word to patch; tag matters only for TAGGED.
         */
        public final int section, offset, type, tag;
        public final Symbol target;

        public Relocation(int section, int offset, int type, Symbol target, int tag) {
            this.section = section;
            this.offset = offset;
            this.type = type;
            this.target = target;
            this.tag = tag;
        }
    }

    /** A patch: {@code to} becomes the address of {@code data}, whose word 0 receives the address of {@code from}. */
    public static final class Link {
        public final Symbol data, to, from;

        Link(Symbol data, Symbol to, Symbol from) {
            this.data = data;
            this.to = to;
            this.from = from;
        }
    }

    protected final Architecture architecture;
    protected final String prefix;
    public final Section[] sections = new Section[SECTION_NAMES.length];
    public final List<Symbol> symbols = new ArrayList<>();
    public final List<Relocation> relocations = new ArrayList<>();
    public final List<Link> links = new ArrayList<>();
    /**
     * Insertion order is kept, so complete lists the symbols in the order they were first named.
     */
    private final Map<String, Symbol> named = new LinkedHashMap<>();
    private final Map<Object, Symbol> memberSymbols = new HashMap<>();
    private final Map<Object, Symbol> constantSymbols = new HashMap<>();
    /**
     * Keyed by identity, so two equal but distinct annotation objects get separate blocks.
     */
    private final Map<Object, Symbol> annotationSymbols = new IdentityHashMap<>();
    /**
     * current and currentIndex are the target of every cursor-based method; only select changes
     * them.
     */
    private Section current;
    private int currentIndex;
    /**
     * Only one symbol is open at a time: a second defineSymbol replaces it without giving the
     * first a size.
     */
    private @Nullable Symbol open;
    private final Symbol placeholder;
    /** Start symbols of the type table and of the inline table, as {@link #defineSymbol} defines them. */
    protected @Nullable Symbol typesStart, inlineStart;
    private @Nullable byte[] image;

    /**
     * @param endianness {@code "big"} or {@code "little"} (default); also sets {@link TargetConfig#architecture}.
     * @param prefix symbol name prefix of members and types; default {@code _java_}.
     */
    public ImageWriter(@Nullable String endianness, @Nullable String prefix) {
        this.architecture = Architecture.forEndianness(endianness);
        // This sets a static field, so the most recently built writer decides the shared target
        // architecture.
        TargetConfig.architecture = architecture;
        this.prefix = prefix == null ? "_java_" : prefix;
        for (int i = 0; i < sections.length; i++) {
            // Code, data and tables sections align to 4; all the others use
            // Architecture.ALIGNMENT.
            sections[i] = new Section(SECTION_NAMES[i], i == codeSection || i == dataSection || i == tableSection ? 4
                    : Architecture.ALIGNMENT, architecture.bigEndian);
        }
        // The code section is selected by default.
        select(codeSection);
        // The data section is still empty here, so the placeholder lands at offset 0 and takes the
        // first 4 bytes; data blocks start at offset 4.
        placeholder = namedSymbol(this.prefix + "inline_placeholder");
        Section d = sections[dataSection];
        d.align(4);
        place(placeholder, dataSection, d.cursor);
        placeholder.size = 4;
        d.advance(4);
    }

    // ---- sections and cursor

    public void select(int section) {
        currentIndex = section;
        current = sections[section];
    }

    public int getOffset() {
        return current.cursor;
    }

    /** Makes [cursor, cursor+n) of the current section addressable and returns its storage (absolute offsets). */
    public SlotBuffer reserve(int n) {
        current.buffer.ensure(current.cursor + n);
        return current.buffer;
    }

    public void advance(int n) {
        current.advance(n);
    }

    public void writeInt(int v) {
        reserve(4).putInt(current.cursor, v);
        current.advance(4);
    }

    /** Selects {@code section}, aligns, writes the header word {@code v} and defines {@code s} after it. */
    public void defineSymbol(int section, int v, Symbol s) {
        // padTo(4) aligns cursor + 4, so after the 4-byte header word the symbol starts aligned;
        // the first symbol defined in each table section is kept as its start.
        select(section);
        padTo(4);
        writeInt(v);
        place(s, section, current.cursor);
        open = s;
        if (section == typeTableSection && typesStart == null) typesStart = s;
        if (section == inlineTableSection && inlineStart == null) inlineStart = s;
    }

    /** Pads so that each slot-prefixed entry, written after its 4-byte slot, starts aligned. */
    public void startTable() {
        padTo(4);
    }

    /**
     * Pads one byte at a time until architecture.isAligned accepts the position just after the
     * slot.
     */
    private void padTo(int slot) {
        while (!architecture.isAligned(current.cursor + slot)) current.advance(1);
    }

    /** Defines {@code s} at the cursor. */
    public void writeSymbol(Symbol s) {
        place(s, currentIndex, current.cursor);
    }

    /** Defines {@code end} at the cursor and closes the symbol opened by {@link #defineSymbol}. */
    public void closeSymbol(Symbol end) {
        // The open symbol's size is its distance to the end, e.g. opened at 12 with the cursor at
        // 40 gives 28; with nothing open, only end is placed.
        writeSymbol(end);
        if (open != null) {
            open.size = current.cursor - open.offset;
            open = null;
        }
    }

    // ---- relocations

    public void writeAddressAt(int off, Symbol target) {
        // off is counted from the cursor, which stays put; the word is filled in later by the
        // relocator.
        relocate(currentIndex, current.cursor + off, ABS32, target, 0);
    }

    public void writeTaggedAddressAt(int off, Symbol target, int tag) {
        relocate(currentIndex, current.cursor + off, TAGGED, target, tag);
    }

    public void writeRelativeAt(int off, Symbol target) {
        relocate(currentIndex, current.cursor + off, REL32, target, 0);
    }

    public void relocate(int section, int offset, int type, Symbol target, int tag) {
        // The word is made addressable, but neither the cursor nor size moves, so the caller must
        // still advance over it.
        sections[section].buffer.ensure(offset + 4);
        relocations.add(new Relocation(section, offset, type, target, tag));
    }

    public void writeLink(Symbol data, Symbol to, Symbol from) {
        links.add(new Link(data, to, from));
    }

    // ---- symbols

    public Symbol newSymbol() {
        // An anonymous symbol never enters named, so complete never lists it in the image.
        Symbol s = new Symbol(null);
        symbols.add(s);
        return s;
    }

    /** The symbol of that full name, created on first use. */
    public Symbol namedSymbol(String name) {
        Symbol s = named.get(name);
        if (s == null) {
            named.put(name, s = new Symbol(name));
            symbols.add(s);
        }
        return s;
    }

    protected static void place(Symbol s, int section, int offset) {
        s.section = section;
        s.offset = offset;
    }

    /** Exports the symbol. */
    public Symbol bindSymbol(Symbol s) {
        // kind 1 marks an export; sectionSymbol, absolute and defineAlias use the same value.
        s.kind = 1;
        return s;
    }

    /** Defines the exported symbol {@code <prefix>name} as another name of {@code target}. */
    public Symbol defineAlias(String name, Symbol target) {
        Symbol s = namedSymbol(prefix + name);
        s.alias = target;
        s.kind = 1;
        return s;
    }

    public Symbol getResolvedSymbol(ResolvedMember m) {
        return getMemberSymbol(m.getReference());
    }

    /**
     * {@code <prefix>L<owner>_method_<name>_<descriptor>} for a method, {@code <prefix>L<owner>_field_<name>} for a
     * field (owner with / → _; descriptor without parentheses, / and ; → _, no trailing _).
     */
    public Symbol getMemberSymbol(MemberRef r) {
        // Cached per MemberRef. Owner a/B, method run, descriptor (Ljava/lang/String;)V gives
        // _java_La_B_method_run_Ljava_lang_String_V; a field count gives _java_La_B_field_count. A
        // descriptor starting with ( marks a method.
        Symbol s = memberSymbols.get(r);
        if (s == null) {
            String desc = text(r.getDescriptor());
            String owner = prefix + 'L' + text(r.getOwner().getName()).replace('/', '_');
            String name = desc.startsWith("(")
                    ? owner + "_method_" + text(r.getName()).replace('/', '_') + '_' + mangle(desc.replace("(", "").replace(")", ""))
                    : owner + "_field_" + text(r.getName());
            memberSymbols.put(r, s = namedSymbol(name));
        }
        return s;
    }

    public Symbol getTypeSymbol(ResolvedType t) {
        return typeSymbol(t.getTypeRef());
    }

    protected Symbol typeSymbol(ClassTypeRef r) {
        // Owner a/B gives _java_La_B_type.
        return namedSymbol(prefix + 'L' + text(r.getName()).replace('/', '_') + "_type");
    }

    public Symbol getArraySymbol(ArrayTypeRef a) {
        // [Ljava/lang/String; is mangled to [Ljava_lang_String, then [ becomes A:
        // _java_array_ALjava_lang_String.
        return namedSymbol(prefix + "array_" + mangle(descriptor(a)).replace('[', 'A'));
    }

    /** The descriptor of an array type, e.g. {@code [[I} or {@code [Ljava/lang/String;}. */
    public static String descriptor(ArrayTypeRef a) {
        // The primitive tag is offset by 4 into the letter string: tag 10 reads index 6, I, so two
        // dimensions give [[I.
        String elem = a.isPrimitiveArray() ? String.valueOf("ZCFDBSIJ".charAt(a.getPrimitiveTag() - 4))
                : 'L' + text(a.getElementType().getName()) + ';';
        return "[".repeat(a.getDimensions()) + elem;
    }

    /** A constant: a data block {@code [length, name bytes]}. */
    public Symbol getConstantSymbol(ConstantRef c) {
        // Names are numbered in first-use order (constant_0, constant_1, ...), because the map's
        // size is read before the new entry is added.
        Symbol s = constantSymbols.get(c);
        if (s == null) {
            byte[] d = c.getName();
            s = dataBlock(prefix + "constant_" + constantSymbols.size(), d.length, d);
            constantSymbols.put(c, s);
        }
        return s;
    }

    /** The annotation block of a type: {@code [0]} (the loader reads no annotation attribute). */
    public Symbol getAnnotationSymbol(Object annotations) {
        // Each block is an anonymous 4-byte word holding 0.
        return annotationSymbols.computeIfAbsent(annotations, a -> dataBlock(null, 0, new byte[0]));
    }

    /**
     * Aligns the data section to 4, writes the header word and then the bytes; size is 4 + length,
     * and the cursor moves past the block.
     */
    private Symbol dataBlock(@Nullable String name, int header, byte[] bytes) {
        Section d = sections[dataSection];
        d.align(4);
        Symbol s = name == null ? newSymbol() : namedSymbol(name);
        place(s, dataSection, d.cursor);
        s.size = 4 + bytes.length;
        d.buffer.putInt(d.cursor, header);
        d.buffer.put(d.cursor + 4, bytes);
        d.advance(s.size);
        return s;
    }

    /** A data block of {@code n} words, each an ABS32 to the given symbol: {@code [n, addr...]}. */
    public Symbol addressList(List<Symbol> targets) {
        // Three targets give a 16-byte block with header 3 and ABS32 relocations at offsets +4, +8
        // and +12; the words stay zero until patched.
        Symbol s = dataBlock(null, targets.size(), new byte[4 * targets.size()]);
        for (int i = 0; i < targets.size(); i++) {
            relocate(dataSection, s.offset + 4 + 4 * i, ABS32, targets.get(i), 0);
        }
        return s;
    }

    /** Copies {@code bytes} into {@code section} at {@code offset} and returns a new symbol defined there. */
    public Symbol createDataSymbol(byte[] bytes, int section, int offset) {
        // Writes at the given offset without moving the section's cursor; only size can grow.
        Section sec = sections[section];
        sec.buffer.put(offset, bytes);
        sec.size = Math.max(sec.size, offset + bytes.length);
        Symbol s = newSymbol();
        place(s, section, offset);
        s.size = bytes.length;
        return s;
    }

    public Symbol getPlaceholderSymbol() {
        return placeholder;
    }

    public byte[] getPatchBytes() {
        return new byte[4];
    }

    /**
     * The offset the constructor gave the placeholder in the data section.
     */
    public int getPatchOffset() {
        return placeholder.offset;
    }

    public Symbol getPatchSourceSymbol() {
        // Falls back to a named symbol when no inline table entry was defined.
        return inlineStart != null ? inlineStart : namedSymbol(prefix + "inline_table");
    }

    /**
     * This and the table symbols below have fixed names and do not use the configured prefix.
     */
    public Symbol getSecondaryTableSymbol() {
        return namedSymbol("_java_types_abstract");
    }

    public Symbol getEndSymbol() {
        return namedSymbol("_java_types_end");
    }

    public Symbol getStringConstantsSymbol() {
        return namedSymbol("_java_strings");
    }

    public Symbol getMethodTableSymbol() {
        return namedSymbol("_java_methods");
    }

    public Symbol getFieldTableSymbol() {
        return namedSymbol("_java_fields");
    }

    public Symbol getTypeTableSymbol() {
        return namedSymbol("_java_types");
    }

    /** Class pointer of the type structs; bound when the writing ends. */
    public Symbol getTypeClassSymbol() {
        return namedSymbol("_java_type_class");
    }

    // ---- code and statics

    /** A method record in the code section under the method's symbol: {@code [code length, code bytes]}. */
    public void writeMethod(ResolvedMember m, @Nullable byte[] code) {
        // Always writes into the code section, whatever is selected; a null code gives a 4-byte
        // record of length 0.
        Section c = sections[codeSection];
        byte[] bytes = code == null ? new byte[0] : code;
        c.align(4);
        Symbol s = getResolvedSymbol(m);
        place(s, codeSection, c.cursor);
        s.size = 4 + bytes.length;
        c.buffer.putInt(c.cursor, bytes.length);
        c.buffer.put(c.cursor + 4, bytes);
        c.advance(s.size);
    }

    /** The synthetic main: a method record with no instructions. */
    public void writeSyntheticMethod(SyntheticMethod m) {
        writeMethod(m, null);
    }

    /**
     * Places each static field in the statics section of its slot: references in Ref, the others in BT1/2/4/8
     * by size; the field's symbol is defined at its slot.
     */
    public void writeStatics(ResolvedMember[] fields) {
        // Non-static fields are skipped. J gives size 8 and section 5 + 3, statics_BT8; a
        // reference gives 4 bytes in statics_Ref. Each slot is aligned to its own size.
        for (ResolvedMember f : fields) {
            if (!f.isStatic()) continue;
            int size = slotSize(f.getReference().getDescriptor());
            int section = staticsSection(f.getReference().getDescriptor());
            Section s = sections[section];
            s.align(size);
            Symbol sym = getResolvedSymbol(f);
            place(sym, section, s.cursor);
            sym.size = size;
            s.advance(size);
        }
    }

    public static boolean isReference(byte[] desc) {
        // Reads only the first byte; an empty descriptor throws.
        return desc[0] == 'L' || desc[0] == '[';
    }

    public static int slotSize(byte[] desc) {
        switch (desc[0]) {
        case 'B': case 'Z': return 1;
        case 'S': case 'C': return 2;
        case 'J': case 'D': return 8;
        default: return 4;
        }
    }

    public static int staticsSection(byte[] desc) {
        // For sizes 1, 2, 4 and 8 the trailing zero count is 0 to 3, which selects BT1 to BT8.
        return isReference(desc) ? refSection : bt1Section + Integer.numberOfTrailingZeros(slotSize(desc));
    }

    // ---- end of writing

    /** Called by the relocator before the layout: defines the layout symbols of the sections. */
    public void finish() {
        // Start symbols sit at offset 0 and take the section size; end symbols sit at the section
        // size and take size 0. Values are taken now, so all writing must be done first.
        for (int i = 0; i < STATICS.length; i++) {
            sectionSymbol("_java_statics_" + STATICS[i] + "_start", bt1Section + i, 0);
            sectionSymbol("_java_statics_" + STATICS[i] + "_end", bt1Section + i, -1);
            // Only BT1 to BT8 get a _java_btN_section name: 1 << i gives 1, 2, 4, 8.
            if (i < 4) sectionSymbol("_java_bt" + (1 << i) + "_section", bt1Section + i, 0);
        }
        sectionSymbol("_java_ref_start", refSection, 0);
        sectionSymbol("_java_ref_end", refSection, -1);
        absolute("_java_buffer_start", 0);
        sectionSymbol("_java_buffer_end", refSection, -1);
        sectionSymbol("_java_code_section", codeSection, 0);
        sectionSymbol("_java_table_start", typeTableSection, 0);
        sectionSymbol("_java_table_end", typeTableSection, -1);
        // The type table size is fixed as it stands at this call.
        absolute("_java_table_size", sections[typeTableSection].size);
        absolute("_java_alignment", Architecture.ALIGNMENT);
        absolute("_java_header_size", 8);
        Symbol typeClass = getTypeClassSymbol();
        // If nothing defined the type class, it becomes another name for the first type table
        // entry.
        if (!typeClass.isDefined() && typeClass.alias == null && typesStart != null) typeClass.alias = typesStart;
    }

    /** A symbol at the start (offset 0, size = section size) or the end (offset -1) of a section. */
    protected void sectionSymbol(String name, int section, int offset) {
        // A negative offset selects the end of the section, anything else its start.
        Symbol s = namedSymbol(name);
        int size = sections[section].size;
        place(s, section, offset < 0 ? size : 0);
        s.size = offset < 0 ? 0 : size;
        s.kind = 1;
    }

    public void absolute(String name, int value) {
        Symbol s = namedSymbol(name);
        place(s, Symbol.ABSOLUTE, value);
        s.kind = 1;
    }

    /** Called by the relocator once every value is known and patched; builds the image file. */
    public void complete() throws IOException {
        // DataOutputStream writes the framing big-endian; writeUTF prefixes a 2-byte length.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("SOAR");
        out.writeByte(architecture.bigEndian ? 0 : 1);
        // Only named, defined symbols are listed, so anonymous and never-placed symbols are left
        // out.
        List<Symbol> listed = new ArrayList<>();
        for (Symbol s : named.values()) {
            if (s.isDefined()) listed.add(s);
        }
        out.writeInt(sections.length);
        out.writeInt(listed.size());
        for (Section s : sections) {
            out.writeUTF(s.name);
            out.writeInt(s.alignment);
            out.writeInt(s.size);
            // Exactly size bytes are written, in the target byte order of the SlotBuffer.
            out.write(s.buffer.toByteArray(s.size));
        }
        for (Symbol s : listed) {
            out.writeUTF(s.name);
            out.writeInt(s.value);
            // An alias reports the size of its target.
            out.writeInt(s.alias != null ? s.alias.size : s.size);
            out.writeInt(s.kind);
        }
        out.flush();
        image = bytes.toByteArray();
    }

    /** The image file; null until the relocation succeeded. */
    public @Nullable byte[] toByteArray() {
        return image;
    }

    public static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String mangle(String desc) {
        String s = desc.replace('/', '_').replace(';', '_');
        return s.endsWith("_") ? s.substring(0, s.length() - 1) : s;
    }
}
