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
     * Tracks one inline declaration and whether its member has been processed as reachable.
     * inlined changes from false to true at most once.
     */
    static class MethodEntry {

        public final InlineResolutionUnit.InlineDeclaration method;
        public boolean inlined;

        public MethodEntry(InlineResolutionUnit.InlineDeclaration method) {
            this.method = method;
        }
    }

    /**
     * This is initialized after the superclass constructor, so methodRegistry already holds the
     * synthetic main method.
     */
    private final CodeBuffer codeBuffer = createCodeBuffer(methodRegistry);
    /**
     * Set by createWriter. getExceptionTable asserts that it is non-null, so it must not be called
     * before the writer exists.
     */
    private @Nullable ExceptionTable exceptionTable;
    /**
     * Keyed by constant, so a later declaration with the same constant replaces the earlier entry.
     */
    private final ArrayMap<ConstantRef, MethodEntry> methodEntries = new ArrayMap<>();
    private int inlineCount;

    /**
     * Creates a new compiler.
     * 
     * @param hierarchy
     *            the type hierarchy.
     * @param constants
     *            the names used by the compiler.
     * @param staticReferences
     *            the resolution unit holding the inline declarations.
     */
    public OptimizingCompiler(TypeHierarchy hierarchy, Names constants, InlineResolutionUnit staticReferences) {
        super(hierarchy, constants, staticReferences);
    }

    @Override
    @Nullable
    public byte[] getCodeBytes() {
        return codeBuffer.toByteArray();
    }

    @Override
    protected ImageOutputWriter createWriter() {
        ImageOutputWriter writer = super.createWriter();
        exceptionTable = new ExceptionTable(writer);
        return writer;
    }

    public ExceptionTable getExceptionTable() {
        ExceptionTable exceptionTable = this.exceptionTable;
        assert exceptionTable != null;
        return exceptionTable;
    }

    @Override
    protected Relocator createRelocator(ImageWriter contextPatcher, int iterationPasses) {
        return new InliningRelocator(this, contextPatcher, iterationPasses);
    }

    @Override
    protected void initialize() {
        // Entries are registered before addMethodEntries and super.initialize, so every later
        // lookup by constant finds them.
        for (InlineResolutionUnit.InlineDeclaration method : getUnit().getInlineDeclarations()) {
            methodEntries.put(method.getConstant(), new MethodEntry(method));
        }

        addMethodEntries();

        super.initialize();
    }

    private void addMethodEntries() {
        final InlineResolutionUnit sourcesEntry = getUnit();
        RequiredElementsCollector h = new RequiredElementsCollector(this);
        sourcesEntry.getRequirements().accept(h);

        StandardOrigin m = StandardOrigin.INTERNAL;
        
        // Primitive tags 4 through 11 are each registered as one-dimensional arrays. Tag 5 also
        // gets a two-dimensional form below.
        h.addArrayType(new ArrayTypeRef((byte) 4, 1, m));
        h.addArrayType(new ArrayTypeRef((byte) 8, 1, m));
        h.addArrayType(new ArrayTypeRef((byte) 9, 1, m));
        h.addArrayType(new ArrayTypeRef((byte) 5, 1, m));
        h.addArrayType(new ArrayTypeRef((byte) 10, 1, m));
        h.addArrayType(new ArrayTypeRef((byte) 11, 1, m));
        h.addArrayType(new ArrayTypeRef((byte) 6, 1, m));
        h.addArrayType(new ArrayTypeRef((byte) 7, 1, m));

        h.addClassType(new ClassTypeRef(names.bootClassName, m));
        h.addClassType(new ClassTypeRef(names.rootClassName, m));
        h.addClassType(new ClassTypeRef(names.arrayElementClassName, m));
        h.addClassType(new ClassTypeRef(names.systemClassName, m));
        h.addClassType(new ClassTypeRef(names.errorClassName, m));

        h.addArrayType(new ArrayTypeRef((byte) 5, 2, m));

        h.addArrayType(new ArrayTypeRef(new ClassTypeRef(names.arrayElementClassName, m), 1, m));
        h.addArrayType(new ArrayTypeRef(new ClassTypeRef(names.rootClassName, m), 1, m));
        
        ClassTypeRef stringType = new ClassTypeRef(names.stringClassName, m);
        h.addMember(new MemberRef(stringType, names.stringMethodName, names.voidDescriptor, m));
       
        ClassTypeRef exceptionType = new ClassTypeRef(names.exceptionClassName, m);
        // Every declared method of the exception class is required, not only the referenced ones.
        for (ResolvedMethod operation : resolveType(exceptionType).getDeclaredMethods()) {
            h.addMember(operation.getReference());
        }

        String[] resources = new DefaultResourceList().getNames(true);
        TypeRefFactory operation = getTypeRefFactory();
        // Resource names here are read with getNames(true), whereas SoarCompiler reads its array
        // descriptors with false.
        for (String resourceName : resources) {
            ClassTypeRef resource = (ClassTypeRef) operation.createTypeRef(TypeNames.toInternalName(resourceName), m);
            h.addClassType(resource);
        }
    }

    @Override
    protected void validate() {
        super.validate();

        /*
         * Checks that the type read from the naming member of every inlined declaration is compatible with the
         * declaring type of its constant, and reports the first mismatch.
         */
        for (InlineResolutionUnit.InlineDeclaration m : getUnit().getInlineDeclarations()) {
            MethodEntry entry = methodEntries.get(m.getConstant());
            // This holds because methodEntries was filled from the same declarations in
            // initialize.
            assert entry != null;

            if (entry.inlined) {
                MemberRef namingMember = m.getNamingMember();
                if (namingMember != null) {
                    ConstantRef namingRef = m.getConstant();
                    TypeRef namingType = getDeclaringType(namingRef);
                    TypeRef definingType = readEntry(namingMember);

                    assert namingType != null && definingType != null;

                    if (!isCompatible(definingType, namingType)) {
                        String namingMemberQualifiedName = getNameFormatter().formatMember(namingMember);
                        String namingRefQualifiedName = getNameFormatter().formatConstant(namingRef);
                        getErrorHandler().errorIn(String.valueOf(m.getLocation()), new ErrorMessages().inlineTypeMismatch(namingMemberQualifiedName,
                                namingRefQualifiedName));
                        // Only the first mismatch is reported; the remaining declarations are not
                        // checked.
                        return;
                    }
                }
            }
        }
    }

    @Override
    public InlineResolutionUnit getUnit() {
        return (InlineResolutionUnit) super.getUnit();
    }

    public @Nullable TypeRef readEntry(MemberRef descriptor) {
        return new ConstantValueReader(this).readDescriptor(descriptor);
    }

    @Override
    public void processMember(ResolvedMember method) {
        // This is computed before super.processMember, which may mark the member processed. After
        // that call, isProcessed can no longer show a first visit.
        final boolean defaultMethod = method.isReachable() && !isProcessed(method);

        super.processMember(method);

        if (defaultMethod) {
            /*
             * Marks the matching inline declaration as inlined.
             */
            MethodEntry entry = methodEntries.get(method.getConstantRef());
            if (entry != null) {
                // Each declaration may be marked only once.
                assert !entry.inlined;
                entry.inlined = true;
                inlineCount++;

                InlineResolutionUnit.InlineDeclaration readerizedMethod = entry.method;
                MemberRef namingMember = readerizedMethod.getNamingMember();
                // Declarations without a naming member are still counted, but their members are
                // not kept and they are left out of the inline table.
                if (namingMember != null) {
                    /*
                     * Keep the naming member and the member.
                     */
                    keepMember(namingMember);
                    keepMember(readerizedMethod.getMember());
                }
            }
        }
    }

    @Override
    protected void addCall(ResolvedMethod definition, ResolvedMethod callee) {
        super.addCall(definition, callee);

        // Removal propagates only from a removed caller to a kept callee whose owner type is
        // inlinable.
        if (definition.isRemoved()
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

    private void writeInlineTable(ImageWriter contextPatcher) {
        ExceptionTable exceptionTable = getExceptionTable();
        contextPatcher.defineSymbol(ImageWriter.inlineTableSection, 4, exceptionTable.tableSymbol);

        // Each record is 8 bytes: the constant address at 0 and the member address at 4. For
        // example, three qualifying declarations take 24 bytes.
        int entrySize = 8;
        // For every inlined declaration with a naming member, write the constant and the member.
        for (MethodEntry entry : methodEntries.values()) {

            if (!entry.inlined) continue;

            InlineResolutionUnit.InlineDeclaration method = entry.method;

            if (method.getNamingMember() == null) continue;

            MemberRef member = method.getMember();

            contextPatcher.writeAddressAt(0, contextPatcher.getConstantSymbol(method.getConstant()));
            contextPatcher.writeAddressAt(4, contextPatcher.getMemberSymbol(member));
            contextPatcher.advance(entrySize);
        }

        contextPatcher.closeSymbol(exceptionTable.rootSymbol);
    }

    @Override
    protected void emitPatches(ImageWriter contextPatcher) {
        super.emitPatches(contextPatcher);

        writePatch(
                contextPatcher,
                contextPatcher.getPatchBytes(),
                contextPatcher.getPatchOffset(),
                contextPatcher.getPlaceholderSymbol(),
                contextPatcher.getPatchSourceSymbol());
    }

    @Override
    protected Symbol resolveConstantSymbol(ImageWriter contextPatcher, ConstantRef member) {
        // Any constant with an inline declaration, inlined or not, resolves to the placeholder
        // symbol, which emitPatches passes to writePatch.
        boolean inline = (methodEntries.get(member) != null);
        if (inline) {
            return contextPatcher.getPlaceholderSymbol();
        } else {
            return super.resolveConstantSymbol(contextPatcher, member);
        }
    }

    @Override
    protected void emitTypeTable(ImageOutputWriter outputter, MethodEmitter generator) {
        super.emitTypeTable(outputter, generator);

        // The inline table follows the type table, and the exception table reaches the code buffer
        // only after it is written.
        writeInlineTable(outputter);
        codeBuffer.setExceptionTable(getExceptionTable());
    }

    @Override
    protected boolean mustKeep(ResolvedMethod method) {
        if (super.mustKeep(method)) {
            return true;
        }

        // Removed methods, and methods with any attribute kind other than NONE, are kept as well.
        if (method.isRemoved()) {
            return true;
        }

        if (method.getAttributes().getKind() != ResolvedMethod.Attributes.Kind.NONE) {
            return true;
        }

        return false;
    }
}
