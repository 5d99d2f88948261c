package com.bravetor.soar.codegen;

import SOAR2R.lang.annotation.Nullable;

import com.fenreren.product.error.ErrorHandler;
import com.fenreren.product.error.NamedLocation;
import com.fenreren.query.symbols.Symbol;
import com.bravetor.soar.ResolverOptions;
import com.bravetor.soar.TypeHierarchy;
import com.bravetor.soar.codegen.link.Relocator;
import com.bravetor.soar.codegen.methods.MethodRegistry;
import com.bravetor.soar.codegen.output.CodeBuffer;
import com.bravetor.soar.codegen.output.DefaultCodeBuffer;
import com.bravetor.soar.codegen.writer.ImageOutputWriter;
import com.bravetor.soar.codegen.writer.ImageWriter;
import com.bravetor.soar.model.ResolutionUnit;
import com.bravetor.soar.model.ResolvedMethod;
import com.bravetor.soar.model.ResolvedType;
import com.bravetor.soar.model.refs.ArrayTypeRef;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.MemberRef;
import com.bravetor.soar.model.refs.StandardOrigin;
import com.bravetor.soar.model.refs.TypeRef;
import com.bravetor.soar.model.synthetic.SyntheticInstruction;
import com.bravetor.soar.model.synthetic.SyntheticMethod;
import com.bravetor.soar.support.DescriptorParser;
import com.bravetor.soar.support.Names;
import com.bravetor.soar.support.TypeNames;
import com.bravetor.soar.support.resources.DefaultResourceList;
import com.bravetor.soar.support.resources.ResourceList;

import ist.microjvm.RuntimeNames;

/**
 * Compiler with a synthetic main method and a resolved entry point.
 */
public class SoarCompiler extends AbstractCompiler {

    SyntheticMethod mainMethod;
    private @Nullable ResolvedMethod entryPoint;

    /**
     * Creates a new compiler.
     * 
     * @param javaType
     *            the type hierarchy.
     * @param constants
     *            the names used by the compiler.
     * @param dictionary
     *            the resolution unit.
     */
    public SoarCompiler(TypeHierarchy javaType, Names constants, ResolutionUnit dictionary) {
        super(javaType, constants, dictionary);

        // The constructor supports only standalone mode. The synthetic main method is registered
        // here, so it is in the registry from the start.
        assert isStandalone();
        mainMethod = createMainMethod();
        methodRegistry.add(mainMethod);
    }

    @Override
    public ResolutionUnit getUnit() {
        return (ResolutionUnit) super.getUnit();
    }

    @Override
    protected CodeBuffer createCodeBuffer(MethodRegistry type) {
        return new DefaultCodeBuffer(this, type);
    }

    private SyntheticMethod createMainMethod() {
        final String mainTypeName = RuntimeNames.mainType.toString();
        final ClassTypeRef mainType = getMainTypeRef();

        // The synthetic method has no instructions and is named after the runtime main type.
        return new SyntheticMethod(new NamedLocation(mainTypeName), mainTypeName, true, mainType,
                new SyntheticInstruction[0]);
    }

    @Override
    protected void emitTables(ImageWriter emitter) {
        // These four tables are written after the base tables, in this fixed order: strings,
        // methods, fields, types.
        super.emitTables(emitter);

        emitTable(emitter, getStringConstants(), emitter.getStringConstantsSymbol());
        emitTable(emitter, getMethodTable(), emitter.getMethodTableSymbol());
        emitTable(emitter, getFieldTable(), emitter.getFieldTableSymbol());
        emitTable(emitter, getTypeTable(), emitter.getTypeTableSymbol());
    }

    @Override
    protected void emitMethods(ImageWriter emitter) {
        // The synthetic main method is written before every other method.
        emitter.writeSyntheticMethod(mainMethod);

        super.emitMethods(emitter);

    }

    @Override
    protected void resolveEntryPoint() {
        ResolverOptions options = getOptions();
        ErrorHandler log = getErrorHandler();
        String entryPointName = options.mainClass;

        // Each failure reports an error and returns, leaving entryPoint null, so callers of
        // getEntryPoint must handle null.
        if (entryPointName == null) {
            log.report(new ErrorMessages().missingMainClass());
            return;
        }

        String entryPointType = TypeNames.toInternalName(entryPointName);
        TypeRef reference = getTypeRefFactory().createTypeRef(entryPointType, StandardOrigin.OPTIONS);
        ResolvedType readerizedEtry = findType(reference);
        if (readerizedEtry == null) {
            log.report(new ErrorMessages().mainClassNotFound(entryPointName));
            return;
        }

        ResolvedMethod entryPoint = findMethod(readerizedEtry, names.mainName, names.mainDescriptor);
        // A main method that exists but is not both public and static is reported the same way as
        // a missing one.
        if (entryPoint == null || !entryPoint.isPublic() || !entryPoint.isStatic()) {
            log.report(new ErrorMessages().mainMethodNotFound(entryPointName));
        } else {
            this.entryPoint = entryPoint;
            // Only a valid entry point is stored and marked.
            markEntryPoint(entryPoint);
        }
    }

    public @Nullable ResolvedMethod getEntryPoint() {
        return entryPoint;
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Resources are loaded after the base initialization.
        loadResources();
    }

    protected void loadResources() {
        loadResourceStrings();
    }

    private void loadResourceStrings() {
        ResourceList resourceManager = new DefaultResourceList();

        StandardOrigin mode = StandardOrigin.INTERNAL;
        // Only array descriptors reach this parser, so only onEntry and onPair are expected. Any
        // other event fails with AssertionError.
        DescriptorParser handler = new DescriptorParser<byte[]>(parserContext) {
            
            @Override
            protected void onEntry(int index, byte[] bytes) {
                ClassTypeRef constant = new ClassTypeRef(bytes, mode);
                SoarCompiler.this.addArrayType(new ArrayTypeRef(constant, index, mode));
            }

            @Override
            protected void onPair(int index, int tagByte) {
                SoarCompiler.this.addArrayType(new ArrayTypeRef((byte) tagByte, index, mode));
            }

            @Override
            protected void disable() {
                throw new AssertionError();
            }

            @Override
            protected void enable() {
                throw new AssertionError();
            }

            @Override
            protected void onIndex(int i) {
                throw new AssertionError();
            }

            @Override
            protected void onBytesBegin(byte[] name) {
                throw new AssertionError();
            }
        };

        String[] locations = resourceManager.getNames(false);
        for (String location : locations) {
            // Only names starting with "[" are passed on as array descriptors; other resource
            // names are ignored here.
            if (location.startsWith("[")) {
                handler.onCharString(location.toCharArray());
            }
        }
    }

    @Override
    protected ImageOutputWriter createWriter() {
        return super.createWriter();
    }

    @Override
    protected void prepareWriter(ImageOutputWriter emitter) {
        super.prepareWriter(emitter);
        // Runtime classes are added after the base preparation of the writer.
        addRuntimeClasses(emitter);
    }

    private void addRuntimeClasses(ImageWriter emitter) {
        StandardOrigin mode = StandardOrigin.INTERNAL;
        addFieldEntry(emitter, new MemberRef(
                new ClassTypeRef(names.runtimeClassName, mode), names.runtimeMethodName, names.voidDescriptor, mode));
        addFieldEntry(emitter, new MemberRef(
                new ClassTypeRef(names.helperClassName, mode), names.helperMethodName, names.voidDescriptor, mode));
    }

    private void addFieldEntry(ImageWriter emitter, MemberRef descriptor) {
        // The member is resolved and its symbol defined up front with kind 1, so the symbol exists
        // even if nothing else references it.
        Symbol reference = emitter.getResolvedSymbol(resolveMember(descriptor));
        reference.define();
        reference.kind = 1;
    }

    @Override
    public boolean isHidden(ClassTypeRef method) {
        // No class is hidden in this compiler.
        return false;
    }

    @Override
    protected Relocator createRelocator(ImageWriter writer, int iterationPasses) {
        return new Relocator(this, writer, iterationPasses);
    }

    @Override
    protected void writePatch(ImageWriter emitter, byte[] emitPointer, int toOffset, Symbol toReference,
            Symbol fromReference) {
                // The patch gets a data symbol in the same section as the target symbol, at the
                // target offset.
                Symbol fieldReference = emitter.createDataSymbol(emitPointer, toReference.section, toOffset);
                emitter.writeLink(fieldReference, toReference, fromReference);
            }
}
