/*
 * Writes the type-struct fields of the compiler's image from the resolved model, and adds the
 * symbols and the metadata section used by later stages. The write*At methods put values at an
 * offset relative to the writer's current position. Type lookups go through a map of kept types
 * that is built lazily, so any type that is not kept is skipped. finish binds the alias symbols
 * and defines the absolute count symbols. complete first fills the metadata section with type,
 * method and field data that includes symbol values, then lets the base writer build the file.
 * complete therefore has to run after symbol values are resolved, which Relocator.relocate
 * ensures.
 */
package com.bravetor.soar.codegen.writer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import SOAR2R.lang.annotation.Nullable;

import com.fenreren.query.symbols.Symbol;
import com.bravetor.soar.codegen.AbstractCompiler;
import com.bravetor.soar.model.ResolvedMember;
import com.bravetor.soar.model.ResolvedMethod;
import com.bravetor.soar.model.ResolvedType;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.StandardOrigin;

/**
 * The image writer of a compiler: writes the type structs' fields from the resolved model, the layout counts and
 * the {@code metadata} section a Feature build reads.
 */
public class ImageOutputWriter extends ImageWriter {

    /** Magic of the metadata payload. */
    public static final int METADATA_MAGIC = 0x534F4D44;
    /**
     * Size in bytes of an object header. Instance fields of a root class start at offset 8.
     */
    private static final int HEADER = 8;

    private final AbstractCompiler compiler;
    /**
     * Built on first use from compiler.getTypes(). Types added after that point are not found.
     */
    private @Nullable Map<ClassTypeRef, ResolvedType> kept;
    private final Map<ResolvedType, Integer> instanceSizes = new HashMap<>();
    private final Map<ResolvedMember, Integer> fieldOffsets = new HashMap<>();

    public ImageOutputWriter(AbstractCompiler compiler) {
        super(compiler.getOptions().endianness, compiler.getOptions().symbolPrefix);
        this.compiler = compiler;
    }

    /** The kept type of that name, or null. */
    private @Nullable ResolvedType kept(@Nullable ClassTypeRef ref) {
        Map<ClassTypeRef, ResolvedType> kept = this.kept;
        if (kept == null) {
            this.kept = kept = new HashMap<>();
            for (ResolvedType t : compiler.getTypes()) kept.put(t.getTypeRef(), t);
        }
        // A null reference, such as the root's superclass, yields null.
        return ref == null ? null : kept.get(ref);
    }

    private void putByte(int off, int v) {
        // reserve makes room up to off + 1. The byte is then written relative to the current
        // offset.
        reserve(off + 1).putByte(getOffset() + off, v);
    }

    private void putShort(int off, int v) {
        reserve(off + 2).putShort(getOffset() + off, v);
    }

    /** 1 if the type's name is emitted, else 0. */
    public void writeNameAt(int off, ResolvedType t) {
        putByte(off, compiler.isHidden(t.getTypeRef()) ? 0 : 1);
    }

    /** The number of instance methods an interface declares. */
    public void writeMethodsAt(int off, ResolvedType t) {
        // Counts only the non-static declared methods, whether or not they are abstract.
        int n = 0;
        for (ResolvedMethod m : t.getDeclaredMethods()) {
            if (!m.isStatic()) n++;
        }
        putShort(off, n);
    }

    /** Address of the list {@code [n, type...]} of the kept direct super interfaces. */
    public void writeSuperInterfacesAt(int off, ResolvedType t) {
        List<Symbol> list = new ArrayList<>();
        for (ClassTypeRef i : t.getInterfaces()) {
            ResolvedType it = kept(i);
            // Interfaces that are not kept are left out of the list.
            if (it != null) list.add(getTypeSymbol(it));
        }
        writeAddressAt(off, addressList(list));
    }

    /** Address of the list of every kept interface the type implements, directly or not. */
    public void writeInterfaceTableAt(int off, ResolvedType t) {
        Set<ResolvedType> all = new LinkedHashSet<>();
        for (ResolvedType c = t; c != null; c = kept(c.getSuperclass())) collectInterfaces(c, all);
        List<Symbol> list = new ArrayList<>();
        for (ResolvedType i : all) list.add(getTypeSymbol(i));
        writeAddressAt(off, addressList(list));
    }

    private void collectInterfaces(ResolvedType t, Set<ResolvedType> into) {
        for (ClassTypeRef i : t.getInterfaces()) {
            ResolvedType it = kept(i);
            // When add returns false, the interface was already seen, so its supers are not
            // collected again.
            if (it != null && into.add(it)) collectInterfaces(it, into);
        }
    }

    /** Address of the superclass struct; stays 0 for the root. */
    public void writeSuperTypeAt(int off, ResolvedType t) {
        ResolvedType s = kept(t.getSuperclass());
        // Nothing is written when there is no superclass or it is not kept, so the field keeps its
        // existing content.
        if (s != null) writeAddressAt(off, getTypeSymbol(s));
    }

    public void writeInstanceSizeAt(int off, ResolvedType t) {
        // Instance size is written as a 4-byte int, unlike the 2-byte vtable fields.
        reserve(off + 4).putInt(getOffset() + off, instanceSize(t));
    }

    public void writeVirtualTableAt(int off, ResolvedType t) {
        putShort(off, compiler.getVirtualTableIndex(t));
    }

    public void writeVirtualTableSizeAt(int off, ResolvedType t) {
        putShort(off, compiler.getVirtualTableSize(t));
    }

    public void writeMethodAt(int off, ResolvedMethod m) {
        writeAddressAt(off, getResolvedSymbol(m));
    }

    public Symbol getElementTypeSymbol(ClassTypeRef ref) {
        return getTypeSymbol(compiler.resolveType(ref));
    }

    /**
     * Header plus the instance fields along the superclass chain, each aligned on its size; records the field
     * offsets.
     */
    public int instanceSize(ResolvedType t) {
        // Memoized per type. Computing the size also records field offsets as a side effect, and
        // writeMetadata reads those offsets later.
        Integer known = instanceSizes.get(t);
        if (known != null) return known;
        ClassTypeRef sup = t.getSuperclass();
        // The superclass is looked up with compiler.findType, not the kept map, so its fields
        // count even when it is not kept.
        ResolvedType st = sup == null ? null : compiler.findType(sup);
        int size = st == null ? HEADER : instanceSize(st);
        for (ResolvedMember f : t.getFields()) {
            if (f.isStatic()) continue;
            int n = slotSize(f.getReference().getDescriptor());
            // Aligns the field on its own size. At size 9, a field with slot size 8 goes to
            // (9+7)/8*8 = 16 and size becomes 24. A slot size of 0 would divide by zero.
            size = (size + n - 1) / n * n;
            fieldOffsets.put(f, size);
            size += n;
        }
        instanceSizes.put(t, size);
        return size;
    }

    @Override
    public void finish() {
        ClassTypeRef classRef = new ClassTypeRef(
                compiler.getParserContext().intern("java/lang/Class".getBytes()), StandardOrigin.INTERNAL);
        ResolvedType classType = kept(classRef);
        // Aliasing the type-class symbol makes the class pointer of every Entry resolve to the
        // java/lang/Class struct during relocation.
        if (classType != null) getTypeClassSymbol().alias = getTypeSymbol(classType);
        ResolvedType root = kept(new ClassTypeRef(compiler.getNames().rootClassName, StandardOrigin.INTERNAL));
        // Binds a named symbol that aliases the root class struct, but only when the root class is
        // kept.
        if (root != null) bindSymbol(namedSymbol("_java_root_descriptor")).alias = getTypeSymbol(root);
        super.finish();
        ResolvedType[] types = compiler.getTypes();
        int interfaces = 0, natives = 0;
        // Counts interfaces among all types. Classes are counted by the array length below.
        for (ResolvedType t : types) {
            if (t.isInterface()) interfaces++;
        }
        for (ResolvedMethod m : compiler.getMethodTable()) {
            if (m.isNative()) natives++;
        }
        // Defined as absolute symbols, so their offsets are their values after resolution.
        absolute("_java_class_count", types.length);
        absolute("_java_interface_count", interfaces);
        absolute("_java_method_count", compiler.getMethodTable().length);
        absolute("_java_native_count", natives);
        absolute("_java_field_count", compiler.getFieldTable().length);
        absolute("_java_string_count", compiler.getStringConstants().length);
        absolute("_java_array_count", compiler.getArrayTypes().size());
    }

    @Override
    public void complete() throws IOException {
        writeMetadata();
        super.complete();
    }

    /** The {@code metadata} section: the payload a Feature build reads back. */
    private void writeMetadata() throws IOException {
        CRC32 crc = new CRC32();
        // The checksum covers every section before the metadata section, each one only up to its
        // size. Sections after metadata are not included.
        for (int i = 0; i < metadataSection; i++) crc.update(sections[i].buffer.toByteArray(sections[i].size));
        ResolvedType[] types = compiler.getTypes();
        Map<ResolvedType, Integer> index = new HashMap<>();
        // Types are numbered by their position in getTypes(). These numbers are what the
        // superclass and interface references below refer to.
        for (ResolvedType t : types) index.put(t, index.size());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(METADATA_MAGIC);
        // Writes 1 for a kernel unit and 0 otherwise.
        out.writeByte(compiler.getUnit().isKernel() ? 1 : 0);
        out.writeInt(0);
        out.writeLong(crc.getValue());
        out.writeInt(types.length);
        for (ResolvedType t : types) {
            // The name is written in descriptor form, for example "Ljava/lang/Object;", as UTF-8
            // with a 2-byte length prefix.
            byte[] name = ("L" + text(t.getTypeRef().getName()) + ";").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.writeShort(name.length);
            out.write(name);
            // Kind 2 means an interface and kind 1 means a class.
            out.writeByte(t.isInterface() ? 2 : 1);
            out.writeShort(t.getModifiers());
            out.writeInt(t.isExported() ? 1 : 0);
            ResolvedType sup = kept(t.getSuperclass());
            // -1 when there is no superclass or it is not kept.
            out.writeInt(sup == null ? -1 : index.get(sup));
            List<Integer> ifaces = new ArrayList<>();
            for (ClassTypeRef i : t.getInterfaces()) {
                ResolvedType it = kept(i);
                if (it != null) ifaces.add(index.get(it));
            }
            out.writeShort(ifaces.size());
            for (int i : ifaces) out.writeInt(i);
            // Interfaces record size 0. For classes, this call also fills fieldOffsets, which
            // group 0 reads below.
            out.writeInt(t.isInterface() ? 0 : instanceSize(t));
            List<List<ResolvedMember>> groups = new ArrayList<>();
            for (int g = 0; g < 6; g++) groups.add(new ArrayList<>());
            int staticSize = 0;
            for (ResolvedMember f : t.getFields()) {
                byte[] d = f.getReference().getDescriptor();
                // The static size is a plain sum of slot sizes with no alignment.
                if (f.isStatic()) staticSize += slotSize(d);
                // groups: instance, static ref, long, int, short, byte
                groups.get(!f.isStatic() ? 0 : isReference(d) ? 1 : 5 - Integer.numberOfTrailingZeros(slotSize(d)))
                        .add(f);
            }
            out.writeInt(staticSize);
            String source = t.getSourceFile();
            // A type with no source file is written as an empty string.
            out.writeUTF(source == null ? "" : source);
            ResolvedMethod[] methods = t.getDeclaredMethods();
            out.writeShort(methods.length);
            for (ResolvedMethod m : methods) {
                out.writeUTF(text(m.getReference().getName()));
                out.writeUTF(text(m.getReference().getDescriptor()));
                Symbol s = getResolvedSymbol(m);
                // Holds the method's relocated address, or 0 if its symbol is undefined. Values
                // are already resolved because relocate calls complete after resolveValues.
                out.writeInt(s.isDefined() ? s.value : 0);
                out.writeShort(m.getModifiers());
            }
            for (int g = 0; g < 6; g++) {
                out.writeShort(groups.get(g).size());
                for (ResolvedMember f : groups.get(g)) {
                    out.writeUTF(text(f.getReference().getName()));
                    out.writeUTF(text(f.getReference().getDescriptor()));
                    Symbol s = getResolvedSymbol(f);
                    Integer off = fieldOffsets.get(f);
                    // Instance fields record their offset within the object. Static fields record
                    // their symbol's address. Either one falls back to 0.
                    out.writeInt(g == 0 ? (off == null ? 0 : off) : s.isDefined() ? s.value : 0);
                }
            }
        }
        out.flush();
        Section m = sections[metadataSection];
        byte[] payload = bytes.toByteArray();
        // The payload is placed at offset 0, and the section size is set to the payload length so
        // that the base complete writes exactly these bytes.
        m.buffer.put(0, payload);
        m.size = payload.length;
    }
}
