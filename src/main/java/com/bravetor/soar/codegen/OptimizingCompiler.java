/*
 * Extends the standalone compiler by tracking the unit's inline declarations. initialize maps each
 * declaration's constant to an InlineEntry before the base initialization runs. processMember
 * marks an entry inlined the first time its reachable member is processed, and keeps its naming
 * member and member. validate then checks the types of the inlined entries. When the image is
 * written, constants with an entry resolve to the placeholder symbol, and an extra patch targets
 * that placeholder. The inline table is written after the type table and handed to the code
 * buffer. createWriter must run before getInlineTable or writeInlineTable.
 */
package com.bravetor.soar.codegen;

import SOAR2R.lang.annotation.Nullable;

import com.fenreren.query.symbols.Symbol;
import com.bravetor.soar.TypeHierarchy;
import com.bravetor.soar.codegen.link.InliningRelocator;
import com.bravetor.soar.codegen.link.Relocator;
import com.bravetor.soar.codegen.output.CodeBuffer;
import com.bravetor.soar.codegen.output.ExceptionTable;
import com.bravetor.soar.codegen.output.RequiredElementsCollector;
import com.bravetor.soar.codegen.writer.ImageOutputWriter;
import com.bravetor.soar.codegen.writer.ImageWriter;
import com.bravetor.soar.model.InlineResolutionUnit;
import com.bravetor.soar.model.ResolvedMember;
import com.bravetor.soar.model.ResolvedMethod;
import com.bravetor.soar.model.refs.ArrayTypeRef;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.ConstantRef;
import com.bravetor.soar.model.refs.MemberRef;
import com.bravetor.soar.model.refs.StandardOrigin;
import com.bravetor.soar.model.refs.TypeRef;
import com.bravetor.soar.support.Names;
import com.bravetor.soar.support.TypeNames;
import com.bravetor.soar.support.TypeRefFactory;
import com.bravetor.soar.support.resources.DefaultResourceList;
import com.bravetor.collections.ArrayMap;

/**
 * Compiler that also tracks the inline declarations of the resolution unit.
 */
public class OptimizingCompiler extends SoarCompiler {

    /**
     * Pairs a declaration with the flag that processMember sets once the declaration's member is
     * first processed. The flag starts false.
     */
    static class InlineEntry {

        public final InlineResolutionUnit.InlineDeclaration declaration;
        public boolean inlined;

        public InlineEntry(InlineResolutionUnit.InlineDeclaration declaration) {
            this.declaration = declaration;
        }
    }

    /**
     * Field initializers run after the SoarCompiler constructor returns, so methodRegistry already
     * holds the synthetic main method here. This class does not override createCodeBuffer, so this
     * is SoarCompiler's DefaultCodeBuffer.
     */
    private final CodeBuffer codeBuffer = createCodeBuffer(methodRegistry);
    /**
     * Set by createWriter. getInlineTable asserts that it is non-null, so it must not be called
     * before the writer exists.
     */
    private @Nullable ExceptionTable inlineTable;
    private final ArrayMap<ConstantRef, InlineEntry> inlineEntries = new ArrayMap<>();
    /**
     * Number of entries marked inlined. Each entry adds at most one, because processMember asserts
     * that the flag was clear.
     */
    private int inlineCount;

    /**
     * Creates a new compiler.
     * 
     * @param hierarchy
     *            the type hierarchy.
     * @param names
     *            the names used by the compiler.
     * @param unit
     *            the resolution unit holding the inline declarations.
     */
    public OptimizingCompiler(TypeHierarchy hierarchy, Names names, InlineResolutionUnit unit) {
        super(hierarchy, names, unit);
    }

    @Override
    @Nullable
    public byte[] getCodeBytes() {
        return codeBuffer.toByteArray();
    }

    @Override
    protected ImageOutputWriter createWriter() {
        ImageOutputWriter writer = super.createWriter();
        // Each new writer gets a fresh table bound to it, replacing any earlier one.
        inlineTable = new ExceptionTable(writer);
        return writer;
    }

    public ExceptionTable getInlineTable() {
        ExceptionTable inlineTable = this.inlineTable;
        assert inlineTable != null;
        return inlineTable;
    }

    @Override
    protected Relocator createRelocator(ImageWriter writer, int passes) {
        return new InliningRelocator(this, writer, passes);
    }

    @Override
    protected void initialize() {
        // Entries are registered before addRequiredElements and super.initialize, so every later
        // lookup by constant finds them.
        for (InlineResolutionUnit.InlineDeclaration declaration : getUnit().getInlineDeclarations()) {
            inlineEntries.put(declaration.getConstant(), new InlineEntry(declaration));
        }

        // Required elements are added before super.initialize, and SoarCompiler's initialize ends
        // with loadResources.
        addRequiredElements();

        super.initialize();
    }

    private void addRequiredElements() {
        final InlineResolutionUnit unit = getUnit();
        RequiredElementsCollector collector = new RequiredElementsCollector(this);
        // The unit's own requirements are collected first, and the fixed types and members below
        // are added on top of them.
        unit.getRequirements().accept(collector);

        StandardOrigin origin = StandardOrigin.INTERNAL;
        
        // Adds one one-dimensional primitive array for each tag from 4 to 11. Further down, a
        // two-dimensional array with tag 5 is added.
        collector.addArrayType(new ArrayTypeRef((byte) 4, 1, origin));
        collector.addArrayType(new ArrayTypeRef((byte) 8, 1, origin));
        collector.addArrayType(new ArrayTypeRef((byte) 9, 1, origin));
        collector.addArrayType(new ArrayTypeRef((byte) 5, 1, origin));
        collector.addArrayType(new ArrayTypeRef((byte) 10, 1, origin));
        collector.addArrayType(new ArrayTypeRef((byte) 11, 1, origin));
        collector.addArrayType(new ArrayTypeRef((byte) 6, 1, origin));
        collector.addArrayType(new ArrayTypeRef((byte) 7, 1, origin));

        collector.addClassType(new ClassTypeRef(names.bootClassName, origin));
        collector.addClassType(new ClassTypeRef(names.rootClassName, origin));
        collector.addClassType(new ClassTypeRef(names.arrayElementClassName, origin));
        collector.addClassType(new ClassTypeRef(names.systemClassName, origin));
        collector.addClassType(new ClassTypeRef(names.errorClassName, origin));

        collector.addArrayType(new ArrayTypeRef((byte) 5, 2, origin));

        // One-dimensional arrays of the array element class and of the root class.
        collector.addArrayType(new ArrayTypeRef(new ClassTypeRef(names.arrayElementClassName, origin), 1, origin));
        collector.addArrayType(new ArrayTypeRef(new ClassTypeRef(names.rootClassName, origin), 1, origin));
        
        ClassTypeRef stringType = new ClassTypeRef(names.stringClassName, origin);
        // Only the string constructor with the void descriptor is required, whereas every declared
        // method of the exception class is added.
        collector.addMember(new MemberRef(stringType, names.constructorName, names.voidDescriptor, origin));
       
        ClassTypeRef exceptionType = new ClassTypeRef(names.exceptionClassName, origin);
        // resolveType is called here, so the exception class must already be resolvable during
        // initialize.
        for (ResolvedMethod method : resolveType(exceptionType).getDeclaredMethods()) {
            collector.addMember(method.getReference());
        }

        // Every default resource name is turned into an internal name and required as a class
        // type. The cast assumes the factory returns a ClassTypeRef for each name; any other
        // result throws ClassCastException.
        String[] resources = new DefaultResourceList().getNames(true);
        TypeRefFactory factory = getTypeRefFactory();
        for (String resourceName : resources) {
            ClassTypeRef resource = (ClassTypeRef) factory.createTypeRef(TypeNames.toInternalName(resourceName), origin);
            collector.addClassType(resource);
        }
    }

    @Override
    protected void validate() {
        super.validate();

        /*
         * Checks that the type read from the naming member of every inlined declaration is compatible with the
         * declaring type of its constant, and reports the first mismatch.
         */
        for (InlineResolutionUnit.InlineDeclaration declaration : getUnit().getInlineDeclarations()) {
            InlineEntry entry = inlineEntries.get(declaration.getConstant());
            // This holds because inlineEntries was filled from the same declarations in
            // initialize.
            assert entry != null;

            // Declarations that were never inlined, or that have no naming member, are not
            // checked.
            if (entry.inlined) {
                MemberRef namingMember = declaration.getNamingMember();
                if (namingMember != null) {
                    ConstantRef namingRef = declaration.getConstant();
                    // Both types are read from descriptors through ConstantValueReader, which
                    // leaves the result null for a primitive descriptor. Only class and array
                    // types pass the assertion below.
                    TypeRef namingType = getConstantType(namingRef);
                    TypeRef definingType = getMemberType(namingMember);

                    assert namingType != null && definingType != null;

                    // The member's type is the first argument and the constant's type the second.
                    if (!isCompatible(definingType, namingType)) {
                        String namingMemberQualifiedName = getNameFormatter().formatMember(namingMember);
                        String namingRefQualifiedName = getNameFormatter().formatConstant(namingRef);
                        getErrorHandler().errorIn(String.valueOf(declaration.getLocation()), new ErrorMessages().inlineTypeMismatch(namingMemberQualifiedName,
                                namingRefQualifiedName));
                        // Only the first mismatch is reported. For example, with three inlined
                        // declarations where the second mismatches, the third is never checked.
                        return;
                    }
                }
            }
        }
    }

    @Override
    public InlineResolutionUnit getUnit() {
        // The constructor passes an InlineResolutionUnit to the base, and this cast relies on
        // that.
        return (InlineResolutionUnit) super.getUnit();
    }

    public @Nullable TypeRef getMemberType(MemberRef member) {
        // A fresh reader is made on each call, because the reader keeps its source and its result
        // in fields.
        return new ConstantValueReader(this).readDescriptor(member);
    }

    @Override
    public void processMember(ResolvedMember member) {
        // Evaluated before super.processMember, so it reflects the member's state on entry.
        // Unreachable members and members already processed never reach the marking below.
        final boolean firstVisit = member.isReachable() && !isProcessed(member);

        super.processMember(member);

        if (firstVisit) {
            /*
             * Marks the matching inline declaration as inlined.
             */
            InlineEntry entry = inlineEntries.get(member.getConstantRef());
            // Members whose constant has no declaration get null and are left alone.
            if (entry != null) {
                assert !entry.inlined;
                entry.inlined = true;
                inlineCount++;

                InlineResolutionUnit.InlineDeclaration declaration = entry.declaration;
                MemberRef namingMember = declaration.getNamingMember();
                // Without a naming member nothing extra is kept, and validate and writeInlineTable
                // also skip the entry.
                if (namingMember != null) {
                    /*
                     * Keep the naming member and the member.
                     */
                    keepMember(namingMember);
                    keepMember(declaration.getMember());
                }
            }
        }
    }

    @Override
    protected void addCall(ResolvedMethod caller, ResolvedMethod callee) {
        super.addCall(caller, callee);

        // Runs after the base records the call. For example, a removed caller calling a kept
        // method of an inlinable type removes that method too. A callee that is already removed,
        // or whose owner is not inlinable, is untouched.
        if (caller.isRemoved()
                && !callee.isRemoved()
                && resolveType(callee.getReference().getOwner()).isInlinable()) {
            /*
             * A removed caller also removes a kept callee whose owner is inlinable.
             */
            callee.remove();
        }
    }

    public int getInlineCount() {
        return inlineCount;
    }

    private void writeInlineTable(ImageWriter writer) {
        ExceptionTable inlineTable = getInlineTable();
        // The table symbol is defined in the inline table section before any row is written, and
        // the end symbol is closed after the last row.
        writer.defineSymbol(ImageWriter.inlineTableSection, 4, inlineTable.tableSymbol);

        // Each row is 8 bytes: the constant's address at offset 0 and the member's address at
        // offset 4. For example, five entries, three of them inlined and two of those with a
        // naming member, give 16 bytes.
        int entrySize = 8;
        // For every inlined declaration with a naming member, write the constant and the member.
        for (InlineEntry entry : inlineEntries.values()) {

            if (!entry.inlined) continue;

            InlineResolutionUnit.InlineDeclaration declaration = entry.declaration;

            if (declaration.getNamingMember() == null) continue;

            MemberRef member = declaration.getMember();

            writer.writeAddressAt(0, writer.getConstantSymbol(declaration.getConstant()));
            writer.writeAddressAt(4, writer.getMemberSymbol(member));
            writer.advance(entrySize);
        }

        writer.closeSymbol(inlineTable.endSymbol);
    }

    @Override
    protected void emitPatches(ImageWriter writer) {
        super.emitPatches(writer);

        // One extra patch follows the base ones. SoarCompiler's writePatch makes a data symbol
        // from the patch bytes, placed in the placeholder's section at the patch offset, and links
        // it from the patch source symbol.
        writePatch(
                writer,
                writer.getPatchBytes(),
                writer.getPatchOffset(),
                writer.getPlaceholderSymbol(),
                writer.getPatchSourceSymbol());
    }

    @Override
    protected Symbol resolveConstantSymbol(ImageWriter writer, ConstantRef constant) {
        // Any constant with an entry takes the placeholder, whether or not it was inlined. All
        // other constants resolve through the base.
        boolean inline = (inlineEntries.get(constant) != null);
        if (inline) {
            return writer.getPlaceholderSymbol();
        } else {
            return super.resolveConstantSymbol(writer, constant);
        }
    }

    @Override
    protected void emitTypeTable(ImageOutputWriter writer, MethodEmitter generator) {
        super.emitTypeTable(writer, generator);

        // The inline table follows the type table, and it reaches the code buffer
        // only after it is written.
        writeInlineTable(writer);
        // Set only after writeInlineTable has run, so the code buffer receives a table whose rows
        // and end symbol are already written.
        codeBuffer.setInlineTable(getInlineTable());
    }

    @Override
    protected boolean mustKeep(ResolvedMethod method) {
        if (super.mustKeep(method)) {
            return true;
        }

        // Removed methods are kept as well, and so are methods whose attribute kind is anything
        // but NONE.
        if (method.isRemoved()) {
            return true;
        }

        if (method.getAttributes().getKind() != ResolvedMethod.Attributes.Kind.NONE) {
            return true;
        }

        return false;
    }
}
