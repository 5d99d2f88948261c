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
        int headerValue = TypeStruct.encode(1);
        Symbol tableSymbol = writer.newSymbol();
        writer.defineSymbol(ImageWriter.typeTableSection, headerValue, tableSymbol);
        writer.startTable();

        // Concrete types go first, each preceded by an index slot. Abstract ones are skipped here
        // and written after the secondary table symbol.
        ResolvedType[] types = context.getTypes();
        for (ResolvedType type : types) {
            if (type.isAbstract()) continue;
            
            emitIndexSlot();
            emitType(type);
        }

        // Array types follow the concrete types, so every array entry comes before the secondary
        // table symbol.
        for (ArrayTypeInfo arrayType : context.getArrayTypes()) {
            emitIndexSlot();
            emitArrayType(arrayType);
        }

        // From here on only abstract types are written, each preceded by the 0x4 slot instead of
        // an index slot.
        writer.writeSymbol(writer.getSecondaryTableSymbol());
        for (ResolvedType type : types) {
            if (!type.isAbstract()) continue;

            emitAbstractSlot();
            emitType(type);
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
    private void emitAbstractSlot() {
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
    private void emitType(ResolvedType type) {
        if (type.isClass()) {
            emitClass(type);
        } else {
            assert type.isInterface();
            emitInterface(type);
        }
        // Only referenced types get their symbol bound.
        if (type.isReferenced()) {
            Symbol typeSymbol = writer.getTypeSymbol(type);
            writer.bindSymbol(typeSymbol);
        }
    }

    /**
     * Emits the entry of a class.
     */
    protected void emitClass(ResolvedType type) {
        boolean isAbstract = type.isAbstract();
        // Concrete classes must start at an aligned offset. Abstract ones skip the check.
        emitAccess(writer.getTypeSymbol(type), !isAbstract);
        emitFlags(type);
        emitClassPart(type);
        // The concrete layout is longer because emitClassPart also fills the virtual table, its
        // size, the interface table and the static initializer. The static initializer is written
        // last, at offset 32.
        int entrySize = isAbstract ? ClassStruct.SIZE : ConcreteClassStruct.SIZE;
        writer.advance(entrySize);
    }

    /**
     * Emits the entry of an interface.
     */
    protected void emitInterface(ResolvedType type) {
        // Interfaces are always abstract, so they never get the alignment check and always take 24
        // bytes.
        assert type.isAbstract();
        emitAccess(writer.getTypeSymbol(type), false);
        emitFlags(type);
        emitInterfacePart(type);
        writer.advance(InterfaceStruct.SIZE);
    }

    /**
     * Emits the entry flags.
     */
    private void emitFlags(ResolvedType type) {
        emitEntry(new TypeHelperEntry(context.getEntryRegistry(), type), 0);
        writer.writeNameAt(TypeStruct.NAME, type);
        byte typeFlags = computeFlags(type);
        emitTypeFlags(type.getTypeRef(), typeFlags);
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
            Symbol annotationSymbol = writer.getAnnotationSymbol(context.getAnnotationTable().getAnnotations(owner));
            writer.writeAddressAt(TypeStruct.annotationIndexOffset(), annotationSymbol);
        }
    }

    /**
     * Emits an entry reference.
     * 
     * @param helperEntry
     *            the entry encapsulating the expected value.
     * @param entryOffset
     *            the offset in the slot where to write the value.
     * @param slotIndex
     *            the slot index combined with the entry tag.
     */
    private void emitEntryRef(HelperEntry helperEntry, int entryOffset, int slotIndex) {
        ImageWriter writer = this.writer;
        Entry entry = helperEntry.getEntry();
        Architecture architecture = TargetConfig.architecture;
        // Each reference takes 8 reserved bytes, which is why emitEntry returns offset + 8.
        architecture.prepareEntry(writer.reserve(8), writer.getOffset() + entryOffset);
        int tag = slotIndex | architecture.getEntryTag();

        // Compact entries store the bare address. Otherwise the address carries a tag built from
        // the slot index and the architecture's entry tag.
        if (architecture.hasCompactEntries()) {
            writer.writeAddressAt(entryOffset + architecture.getEntryAddressOffset(), entry.getSymbol(writer));
        } else {
            writer.writeTaggedAddressAt(entryOffset + architecture.getEntryAddressOffset(), entry.getSymbol(writer), tag);
        }

        emitEntryAt(helperEntry, entryOffset);
    }

    /**
     * Emits the header and the body of an entry.
     * 
     * @param helperEntry
     *            the entry containing the value.
     * @param offset
     *            the offset in the entry slots.
     */
    private void emitEntryAt(HelperEntry helperEntry, int offset) {
        // Header and body both start past the entry header size, not at offset itself.
        int entryOffset = offset + TypeStruct.entryHeaderSize();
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
    protected void emitInterfacePart(ResolvedType type) {
        ImageOutputWriter writer = this.writer;
        SlotBuffer entrySlot = writer.reserve(InterfaceStruct.SIZE);
        int offset = currentOffset();
        SlotWriter.putChar(entrySlot, offset, '\0');

        writer.writeMethodsAt(TypeStruct.METHODS, type);

        if (type.getInterfaces().length > 0) {
            InterfaceStruct.setSuperInterfaces(entrySlot, offset, 0);
            writer.writeSuperInterfacesAt(InterfaceStruct.SUPER_INTERFACES, type);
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
    private void emitAccess(Symbol symbol, boolean checkAlignment) {
        if (checkAlignment) {
            Architecture architecture = TargetConfig.architecture;
            // A misaligned concrete class or array entry stops emission with error 101.
            if (!architecture.isAligned(this.currentOffset())) throw new ErrorMessages().error(101, "");
        }

        writer.writeSymbol(symbol);
    }

    /**
     * Emits an array type entry.
     */
    protected void emitArrayType(ArrayTypeInfo arrayType) {
        ArrayTypeRef typeRef = arrayType.getTypeRef();
        HelperEntry entry = new ArrayTypeHelperEntry(context.getEntryRegistry(), typeRef);
        emitEntry(entry, 0);
        // Array entries always carry flag bit 1. An inlinable array type gets 0x41.
        byte flags = 1;
        if (arrayType.isInlinable()) {
            flags |= 0x40;
        }
        emitTypeFlags(typeRef, flags);

        emitElementType(typeRef);
        emitAccess(writer.getArraySymbol(typeRef), true);

        writer.advance(ArrayTypeStruct.SIZE);
    }

    /**
     * Emits the element type of an array type entry.
     */
    private void emitElementType(ArrayTypeRef type) {
        SlotBuffer entrySlot = slotBuffer(ArrayTypeStruct.SIZE);
        int offset = currentOffset();
        // One-dimensional primitive arrays store their tag directly. Object arrays, and arrays of
        // arrays, instead store a relative reference at offset 16.
        if (type.isPrimitiveArray() && type.getDimensions() == 1) {
            ArrayTypeStruct.setPrimitiveTag(entrySlot, offset, type.getPrimitiveTag());
        } else {
            assert type.isObjectArray() || type.getDimensions() > 1;

            Symbol elementSymbol;
            // With more than one dimension, the element is the component array type. For example,
            // a two-dimensional array points to its one-dimensional array entry. Only
            // one-dimensional arrays point to the element class.
            if (type.getDimensions() > 1) {
                elementSymbol = writer.getArraySymbol(type.getComponentType());
            } else {
                assert type.getDimensions() == 1;
                assert type.isObjectArray();
                elementSymbol = writer.getElementTypeSymbol(type.getElementType());
            }
            ArrayTypeStruct.setElementType(entrySlot, offset, 0);
            writer.writeRelativeAt(ArrayTypeStruct.ELEMENT_TYPE, elementSymbol);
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
    private void emitClassPart(ResolvedType type) {
        SlotBuffer entry = slotBuffer(ClassStruct.SIZE);
        int entryOffset = currentOffset();
        ClassStruct.setSuperType(entry, entryOffset, 0);
        writer.writeSuperTypeAt(ClassStruct.SUPER_TYPE, type);

        ClassStruct.setInstanceSize(entry, entryOffset, 0);
        writer.writeInstanceSizeAt(ClassStruct.INSTANCE_SIZE, type);

        // Abstract classes stop after the super type and the instance size. The remaining fields
        // exist only in the concrete layout.
        if (!type.isAbstract()) {
            ConcreteClassStruct.setVirtualTable(entry, entryOffset, 0);
            writer.writeVirtualTableAt(ConcreteClassStruct.VIRTUAL_TABLE, type);
            ConcreteClassStruct.setVirtualTableSize(entry, entryOffset, 0);
            writer.writeVirtualTableSizeAt(ConcreteClassStruct.VIRTUAL_TABLE_SIZE, type);

            Names constants = context.getNames();
            ResolvedMethod staticInitializer = type.findMethod(constants.staticInitName, constants.voidDescriptor);
            ConcreteClassStruct.setStaticInitializer(entry, entryOffset, 0);
            // The static initializer field stays zero when the class declares no static
            // initializer with the void descriptor.
            if (staticInitializer != null) {
                writer.writeMethodAt(ConcreteClassStruct.STATIC_INITIALIZER, staticInitializer);
            }
            ConcreteClassStruct.setInterfaceTable(entry, entryOffset, 0);
            writer.writeInterfaceTableAt(ConcreteClassStruct.INTERFACE_TABLE, type);
        }
    }

    /**
     * Computes the flags of an entry.
     */
    protected byte computeFlags(ResolvedType type) {
        // Flag bits are: 4 abstract, 2 interface, 0x20 from hasNoCheckedMethod, 0x10 or 8 from the
        // static initializer method, and 0x40 inlinable. For example, a concrete inlinable class
        // with a static initializer that is static, and no checked method in its chain, gives 0x20
        // | 0x10 | 0x40 = 0x70.
        byte flags = type.isAbstract() ? (byte) 4 : (byte) 0;

        if (type.isInterface()) {
            flags |= 2;
        }
        if (type.isClass() && hasNoCheckedMethod(type)) {
            flags |= 0x20;
        }
        Names constants = context.getNames();
        ResolvedMethod staticInitializer = type.findMethod(constants.staticInitName, constants.voidDescriptor);
        // 0x10 and 8 exclude each other. A static initializer that is both static and native gets
        // only 0x10.
        if (staticInitializer != null) {
            if (staticInitializer.isStatic()) {
                flags |= 0x10;
            } else if (staticInitializer.isNative()) {
                flags |= 8;
            }
        }
        
        if (type.isInlinable()) {
            flags |= 0x40;
        }

        return flags;
    }

    /**
     * Walks up the superclasses up to the root class and returns false if one of them declares one of the two
     * checked methods.
     */
    private boolean hasNoCheckedMethod(ResolvedType type) {
        Names constants = context.getNames();
        ClassTypeRef owner = type.getTypeRef();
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
        return TargetConfig.architecture.toSlotIndex(uniqueId);
    }
}
