package com.bravetor.soar.codegen;

import com.fenreren.query.symbols.Symbol;
import com.bravetor.soar.codegen.structs.entries.ArrayTypeHelperEntry;
import com.bravetor.soar.codegen.structs.entries.Entry;
import com.bravetor.soar.codegen.structs.entries.HelperEntry;
import com.bravetor.soar.codegen.structs.entries.TypeHelperEntry;
import com.bravetor.soar.codegen.writer.ImageOutputWriter;
import com.bravetor.soar.codegen.writer.ImageWriter;
import com.bravetor.soar.loader.io.SlotBuffer;
import com.bravetor.soar.model.ResolvedMethod;
import com.bravetor.soar.model.ResolvedType;
import com.bravetor.soar.model.refs.ArrayTypeRef;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.MemberRef;
import com.bravetor.soar.model.refs.TypeRef;
import com.bravetor.soar.support.Names;

import ist.microjvm.config.TargetConfig;
import ist.microjvm.memory.SlotWriter;
import ist.microjvm.structs.ArrayTypeStruct;
import ist.microjvm.structs.ClassStruct;
import ist.microjvm.structs.ConcreteClassStruct;
import ist.microjvm.structs.InterfaceStruct;
import ist.microjvm.structs.TypeStruct;
import ist.platform.target.arch.Architecture;

/**
 * Emits the entries, flags and tables of the resolved elements.
 */
public class MethodEmitter {

    protected final AbstractCompiler context;
    protected final ImageOutputWriter writer;

    public MethodEmitter(AbstractCompiler context, ImageOutputWriter writer) {
        this.context = context;
        this.writer = writer;
    }

    /**
     * Emits the section containing all the entries.
     */
    public void emitBody() {
        ImageWriter writer = this.writer;

        // The table symbol is defined with the same encoded value that emitIndexSlot writes.
        int exitSize = TypeStruct.encode(1);
        Symbol exitReference = writer.newSymbol();
        writer.defineSymbol(ImageWriter.typeTableSection, exitSize, exitReference);
        writer.startTable();

        // Concrete types go first, each preceded by an index slot. Abstract ones are skipped here
        // and written after the secondary table symbol.
        ResolvedType[] staticFieldInitializers = context.getTypes();
        for (ResolvedType staticInitializer : staticFieldInitializers) {
            if (staticInitializer.isAbstract()) continue;
            
            emitIndexSlot();
            emitMethod(staticInitializer);
        }

        // Array types follow the concrete types, so every array entry comes before the secondary
        // table symbol.
        for (ArrayTypeInfo instanceInitializer : context.getArrayTypes()) {
            emitIndexSlot();
            emitMethodEntry(instanceInitializer);
        }

        // From here on only abstract types are written, each preceded by the 0x4 slot instead of
        // an index slot.
        writer.writeSymbol(writer.getSecondaryTableSymbol());
        for (ResolvedType method : staticFieldInitializers) {
            if (!method.isAbstract()) continue;

            emitZeroSlot();
            emitMethod(method);
        }

        writer.closeSymbol(writer.getEndSymbol());
    }

    /**
     * Adds an index for the entry.
     */
    private void emitIndexSlot() {
        emitInt(TypeStruct.encode(1));
    }

    /**
     * Adds the slot value used for the abstract entries.
     */
    private void emitZeroSlot() {
        emitInt(0x4);
    }

    /**
     * Adds an integer slot in the instructions.
     * 
     * @param value
     *            int to add to the instructions.
     */
    private void emitInt(int value) {
        writer.writeInt(value);
    }

    /**
     * Emits one entry.
     */
    private void emitMethod(ResolvedType method) {
        if (method.isClass()) {
            emitStaticMethod(method);
        } else {
            assert method.isInterface();
            emitInstanceMethod(method);
        }
        // Only referenced types get their symbol bound.
        if (method.isReferenced()) {
            Symbol codeReference = writer.getTypeSymbol(method);
            writer.bindSymbol(codeReference);
        }
    }

    /**
     * Emits the entry of a class.
     */
    protected void emitStaticMethod(ResolvedType staticMethod) {
        boolean isAbstract = staticMethod.isAbstract();
        // Concrete classes must start at an aligned offset. Abstract ones skip the check.
        emitAccess(writer.getTypeSymbol(staticMethod), !isAbstract);
        emitFlags(staticMethod);
        emitLocalTable(staticMethod);
        // The concrete layout is longer because emitLocalTable also fills the virtual table, its
        // size, the interface table and the static initializer. The static initializer is written
        // last, at offset 32.
        int sizeToPrint = isAbstract ? 24 : 36;
        writer.advance(sizeToPrint);
    }

    /**
     * Emits the entry of an interface.
     */
    protected void emitInstanceMethod(ResolvedType virtualMethod) {
        // Interfaces are always abstract, so they never get the alignment check and always take 24
        // bytes.
        assert virtualMethod.isAbstract();
        emitAccess(writer.getTypeSymbol(virtualMethod), false);
        emitFlags(virtualMethod);
        emitExceptions(virtualMethod);
        writer.advance(24);
    }

    /**
     * Emits the entry flags.
     */
    private void emitFlags(ResolvedType m) {
        emitEntry(new TypeHelperEntry(context.getEntryRegistry(), m), 0);
        writer.writeNameAt(13, m);
        byte typeFlags = computeFlags(m);
        emitTypeFlags(m.getTypeRef(), typeFlags);
    }

    private void emitTypeFlags(TypeRef owner, byte typeFlags) {
        ImageWriter writer = this.writer;
        SlotBuffer flagsSlot = slotBuffer(14);
        int offset = currentOffset();
        TypeStruct.setFlags(flagsSlot, offset, typeFlags);
        // The annotation index is written only when the target layout has that field and the owner
        // has annotations. The field is zeroed first and then set to the table address.
        if (TypeStruct.hasAnnotationIndex() && context.hasAnnotations(owner)) {
            // if bit is activated, then write annotation index
            TypeStruct.setAnnotationIndex(flagsSlot, offset, 0);
            Symbol ai = writer.getAnnotationSymbol(context.getAnnotationTable().getAnnotations(owner));
            writer.writeAddressAt(TypeStruct.annotationIndexOffset(), ai);
        }
    }

    /**
     * Emits an entry reference.
     * 
     * @param helperEntry
     *            the entry encapsulating the expected value.
     * @param entryOffset
     *            the offset in the slot where to write the value.
     * @param offsetAddition
     *            the slot index combined with the entry tag.
     */
    private void emitEntryRef(HelperEntry helperEntry, int entryOffset, int offsetAddition) {
        ImageWriter writer = this.writer;
        Entry entry = helperEntry.getEntry();
        Architecture ts = (Architecture) TargetConfig.architecture;
        // Each reference takes 8 reserved bytes, which is why emitEntry returns offset + 8.
        ts.prepareEntry(writer.reserve(8), writer.getOffset() + entryOffset);
        int version = offsetAddition | ts.getEntryTag();

        // Compact entries store the bare address. Otherwise the address carries a tag built from
        // the slot index and the architecture's entry tag.
        if (ts.hasCompactEntries()) {
            writer.writeAddressAt(entryOffset + ts.getEntryAddressOffset(), entry.getSymbol(writer));
        } else {
            writer.writeTaggedAddressAt(entryOffset + ts.getEntryAddressOffset(), entry.getSymbol(writer), version);
        }

        emitEntryAt(helperEntry, entryOffset);
    }

    /**
     * Emits the header and the body of an entry.
     * 
     * @param helperEntry
     *            the entry containing the value.
     * @param finalOffset
     *            the offset in the entry slots.
     */
    private void emitEntryAt(HelperEntry helperEntry, int finalOffset) {
        // Header and body both start past the entry header size, not at finalOffset itself.
        int entryOffset = finalOffset + TypeStruct.entryHeaderSize();
        emitEntryHeader(helperEntry, entryOffset);
        emitEntryBody(helperEntry, entryOffset);
    }

    /**
     * Emits the entry header.
     * 
     * @param entry
     *            the entry to be converted.
     * @param offset
     *            the offset in the slots.
     */
    protected void emitEntryHeader(HelperEntry entry, int offset) {

    }

    /**
     * Emits the entry body.
     * 
     * @param helperEntry
     *            the entry to be converted.
     * @param offset
     *            the offset in the slots.
     */
    protected void emitEntryBody(HelperEntry helperEntry, int offset) {

    }

    /**
     * Emits the interface specific part of an entry.
     */
    protected void emitExceptions(ResolvedType readerized) {
        ImageOutputWriter writer = this.writer;
        SlotBuffer entrySlot = writer.reserve(24);
        int offset = currentOffset();
        SlotWriter.putChar(entrySlot, offset, '\0');

        writer.writeMethodsAt(14, readerized);

        if (readerized.getInterfaces().length > 0) {
            InterfaceStruct.setSuperInterfaces(entrySlot, offset, 0);
            writer.writeSuperInterfacesAt(16, readerized);
        }
    }

    /**
     * Emits an entry.
     * 
     * @param entry
     *            the entry to be converted.
     * @param offset
     *            the offset in the slots.
     * @return the offset following the entry.
     */
    public int emitEntry(HelperEntry entry, int offset) {
        int index = readSlotIndex(entry.getEntry());
        emitEntryRef(entry, offset, index);
        return offset + 8;
    }

    /**
     * Generates an indexed entry.
     * 
     * @return the offset following the entry.
     */
    public int emitIndexedEntry(HelperEntry entry, int offset, int index) {
        emitEntry(entry, offset);

        ImageWriter writer = this.writer;
        // The index follows the 8-byte entry: indexed entries take 12 bytes instead of 8.
        SlotWriter.putInt(writer.reserve(offset + 12), writer.getOffset() + offset + 8, index);

        return offset + 12;
    }

    /**
     * Emits the entry access and validates it.
     */
    private void emitAccess(Symbol reference, boolean forceValidation) {
        if (forceValidation) {
            Architecture ts = (Architecture) TargetConfig.architecture;
            // A misaligned concrete class or array entry stops emission with error 101.
            if (!ts.isAligned(this.currentOffset())) throw new ErrorMessages().error(101, "");
        }

        writer.writeSymbol(reference);
    }

    /**
     * Emits an array type entry.
     */
    protected void emitMethodEntry(ArrayTypeInfo method) {
        ArrayTypeRef methodDefinition = method.getTypeRef();
        HelperEntry entry = new ArrayTypeHelperEntry(context.getEntryRegistry(), methodDefinition);
        emitEntry(entry, 0);
        // Array entries always carry flag bit 1. An inlinable array type gets 0x41.
        byte flags = 1;
        if (method.isInlinable()) {
            flags |= 0x40;
        }
        emitTypeFlags(methodDefinition, flags);

        emitCodeRef(methodDefinition);
        emitAccess(writer.getArraySymbol(methodDefinition), true);

        writer.advance(20);
    }

    /**
     * Emits the element type of an array type entry.
     */
    private void emitCodeRef(ArrayTypeRef method) {
        SlotBuffer methodEntrySlot = slotBuffer(20);
        int methodEntryOffset = currentOffset();
        // One-dimensional primitive arrays store their tag directly. Object arrays, and arrays of
        // arrays, instead store a relative reference at offset 16.
        if (method.isPrimitiveArray() && method.getDimensions() == 1) {
            ArrayTypeStruct.setPrimitiveTag(methodEntrySlot, methodEntryOffset, method.getPrimitiveTag());
        } else {
            assert method.isObjectArray() || method.getDimensions() > 1;

            Symbol code;
            // With more than one dimension, the element is the component array type. For example,
            // a two-dimensional array points to its one-dimensional array entry. Only
            // one-dimensional arrays point to the element class.
            if (method.getDimensions() > 1) {
                code = writer.getArraySymbol(method.getComponentType());
            } else {
                assert method.getDimensions() == 1;
                assert method.isObjectArray();
                code = writer.getElementTypeSymbol(method.getElementType());
            }
            ArrayTypeStruct.setElementType(methodEntrySlot, methodEntryOffset, 0);
            writer.writeRelativeAt(16, code);
        }
    }

    private SlotBuffer slotBuffer(int size) {
        return writer.reserve(size);
    }

    private int currentOffset() {
        return writer.getOffset();
    }

    /**
     * Emits the class specific part of an entry.
     */
    private void emitLocalTable(ResolvedType m) {
        SlotBuffer entry = slotBuffer(24);
        int entryOffset = currentOffset();
        ClassStruct.setSuperType(entry, entryOffset, 0);
        writer.writeSuperTypeAt(20, m);

        ClassStruct.setInstanceSize(entry, entryOffset, 0);
        writer.writeInstanceSizeAt(16, m);

        // Abstract classes stop after the super type and the instance size. The remaining fields
        // exist only in the concrete layout.
        if (!m.isAbstract()) {
            ConcreteClassStruct.setVirtualTable(entry, entryOffset, 0);
            writer.writeVirtualTableAt(28, m);
            ConcreteClassStruct.setVirtualTableSize(entry, entryOffset, 0);
            writer.writeVirtualTableSizeAt(30, m);

            Names constants = context.getNames();
            ResolvedMethod stackMapMethod = m.findMethod(constants.staticInitName, constants.voidDescriptor);
            ConcreteClassStruct.setStaticInitializer(entry, entryOffset, 0);
            // The static initializer field stays zero when the class declares no static
            // initializer with the void descriptor.
            if (stackMapMethod != null) {
                writer.writeMethodAt(32, stackMapMethod);
            }
            ConcreteClassStruct.setInterfaceTable(entry, entryOffset, 0);
            writer.writeInterfaceTableAt(24, m);
        }
    }

    /**
     * Computes the flags of an entry.
     */
    protected byte computeFlags(ResolvedType method) {
        // Flag bits are: 4 abstract, 2 interface, 0x20 from hasCallerSensitive, 0x10 or 8 from the
        // static initializer method, and 0x40 inlinable. For example, a concrete inlinable class
        // with a static initializer that is static, and no checked method in its chain, gives 0x20
        // | 0x10 | 0x40 = 0x70.
        byte flags = method.isAbstract() ? (byte) 4 : (byte) 0;

        if (method.isInterface()) {
            flags |= 2;
        }
        if (method.isClass() && hasCallerSensitive(method)) {
            flags |= 0x20;
        }
        Names constants = context.getNames();
        ResolvedMethod callerSensitiveMethod = method.findMethod(constants.staticInitName, constants.voidDescriptor);
        // 0x10 and 8 exclude each other. A static initializer that is both static and native gets
        // only 0x10.
        if (callerSensitiveMethod != null) {
            if (callerSensitiveMethod.isStatic()) {
                flags |= 0x10;
            } else if (callerSensitiveMethod.isNative()) {
                flags |= 8;
            }
        }
        
        if (method.isInlinable()) {
            flags |= 0x40;
        }

        return flags;
    }

    /**
     * Walks up the superclasses up to the root class and returns false if one of them declares one of the two
     * checked methods.
     */
    private boolean hasCallerSensitive(ResolvedType method) {
        Names constants = context.getNames();
        ClassTypeRef owner = method.getTypeRef();
        // Names are compared by identity, so they must be the shared instances from Names. The
        // root class itself is never inspected; reaching it returns true.
        while (owner.getName() != constants.rootClassName) {
            ResolvedType definingType = context.resolveType(owner);
            ResolvedMethod[] methods = definingType.getDeclaredMethods();
            for (int i = methods.length; --i >= 0;) {
                MemberRef mr = methods[i].getReference();
                if (mr.getName() == constants.stopMethodName && mr.getDescriptor() == constants.stopMethodDescriptor) return false;
                if (mr.getName() == constants.replacingMethodName && mr.getDescriptor() == constants.replacingMethodDescriptor) return false;
            }
            owner = definingType.getSuperclass();
            // Every class below the root is expected to have a superclass.
            assert owner != null;
        }
        return true;
    }

    /**
     * Returns a non-zero slot index for the given element.
     * 
     * @param element
     *            the object for which a slot index is needed.
     * @return the index.
     */
    private static int readSlotIndex(Entry element) {
        int index;
        do {
            index = indexFor(element.getId());
        } while (index == 0);
        return index;
    }

    private static int indexFor(int uniqueId) {
        return ((Architecture) TargetConfig.architecture).toSlotIndex(uniqueId);
    }
}
