/*
 * Adds to the shared compiler what a standalone image needs. A synthetic main method is created
 * and registered in the constructor and written before all other methods. An entry point is looked
 * up from the mainClass option, and array types are taken from the default resource list. When the
 * image is written, four more tables follow the base tables, two runtime methods are exported once
 * the writer is prepared, and each patch becomes a data symbol plus a link. OptimizingCompiler
 * builds on this class and overrides the relocator and several hooks.
 */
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

    /**
     * Set once in the constructor. emitMethods writes it ahead of the base methods.
     */
    SyntheticMethod mainMethod;
    /**
     * Stays null until resolveEntryPoint finds a public static main method. Every failure path
     * leaves it null.
     */
    private @Nullable ResolvedMethod entryPoint;

    /**
     * Creates a new compiler.
     * 
     * @param hierarchy
     *            the type hierarchy.
     * @param names
     *            the names used by the compiler.
     * @param unit
     *            the resolution unit.
     */
    public SoarCompiler(TypeHierarchy hierarchy, Names names, ResolutionUnit unit) {
        super(hierarchy, names, unit);

        // With assertions enabled, any setup that is not standalone fails here, before the main
        // method exists.
        assert isStandalone();
        mainMethod = createMainMethod();
        // Registered during construction, so the method registry already holds it when subclass
        // field initializers run.
        methodRegistry.add(mainMethod);
    }

    @Override
    public ResolutionUnit getUnit() {
        return super.getUnit();
    }

    @Override
    protected CodeBuffer createCodeBuffer(MethodRegistry registry) {
        return new DefaultCodeBuffer(this, registry);
    }

    private SyntheticMethod createMainMethod() {
        final String mainTypeName = RuntimeNames.mainType.toString();
        final ClassTypeRef mainType = getMainTypeRef();

        // The main method has an empty instruction array and a location named after the runtime
        // main type, and it is given the main type reference.
        return new SyntheticMethod(new NamedLocation(mainTypeName), mainTypeName, true, mainType,
                new SyntheticInstruction[0]);
    }

    @Override
    protected void emitTables(ImageWriter emitter) {
        super.emitTables(emitter);

        // Written after the base tables in a fixed order: strings, methods, fields, types.
        emitTable(emitter, getStringConstants(), emitter.getStringConstantsSymbol());
        emitTable(emitter, getMethodTable(), emitter.getMethodTableSymbol());
        emitTable(emitter, getFieldTable(), emitter.getFieldTableSymbol());
        emitTable(emitter, getTypeTable(), emitter.getTypeTableSymbol());
    }

    @Override
    protected void emitMethods(ImageWriter emitter) {
        emitter.writeSyntheticMethod(mainMethod);

        super.emitMethods(emitter);

    }

    @Override
    protected void resolveEntryPoint() {
        ResolverOptions options = getOptions();
        ErrorHandler log = getErrorHandler();
        String entryPointName = options.mainClass;

        if (entryPointName == null) {
            log.report(new ErrorMessages().missingMainClass());
            return;
        }

        // The option is turned into an internal name and looked up with the OPTIONS origin.
        String entryPointType = TypeNames.toInternalName(entryPointName);
        TypeRef reference = getTypeRefFactory().createTypeRef(entryPointType, StandardOrigin.OPTIONS);
        ResolvedType mainType = findType(reference);
        if (mainType == null) {
            log.report(new ErrorMessages().mainClassNotFound(entryPointName));
            return;
        }

        ResolvedMethod entryPoint = findMethod(mainType, names.mainName, names.mainDescriptor);
        // A main method that exists but is not both public and static gets the same not-found
        // report as a missing one.
        if (entryPoint == null || !entryPoint.isPublic() || !entryPoint.isStatic()) {
            log.report(new ErrorMessages().mainMethodNotFound(entryPointName));
        } else {
            this.entryPoint = entryPoint;
            // markEntryPoint runs only when the lookup succeeds.
            markEntryPoint(entryPoint);
        }
    }

    public @Nullable ResolvedMethod getEntryPoint() {
        return entryPoint;
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Resources load after the base initialization. In OptimizingCompiler, this whole method
        // runs only after its inline entries and required elements are set up.
        loadResources();
    }

    protected void loadResources() {
        loadResourceArrayTypes();
    }

    private void loadResourceArrayTypes() {
        ResourceList resources = new DefaultResourceList();

        StandardOrigin origin = StandardOrigin.INTERNAL;
        // Only array descriptors reach this parser, so only onObjectArray and onPrimitiveArray are expected. Any
        // other event fails with AssertionError.
        DescriptorParser parser = new DescriptorParser<byte[]>(parserContext) {
            
            @Override
            protected void onObjectArray(int dimensions, byte[] elementName) {
                // Object arrays wrap the element class in an array type that carries the
                // descriptor's dimension count. Both kinds of array type get the INTERNAL origin.
                ClassTypeRef elementType = new ClassTypeRef(elementName, origin);
                SoarCompiler.this.addArrayType(new ArrayTypeRef(elementType, dimensions, origin));
            }

            @Override
            protected void onPrimitiveArray(int dimensions, int tag) {
                SoarCompiler.this.addArrayType(new ArrayTypeRef((byte) tag, dimensions, origin));
            }

            @Override
            protected void beginParameters() {
                throw new AssertionError();
            }

            @Override
            protected void endParameters() {
                throw new AssertionError();
            }

            @Override
            protected void onPrimitive(int tag) {
                throw new AssertionError();
            }

            @Override
            protected void onClass(byte[] className) {
                throw new AssertionError();
            }
        };

        // getNames is called with false here, while OptimizingCompiler calls it with true.
        String[] resourceNames = resources.getNames(false);
        for (String resourceName : resourceNames) {
            // Only names starting with '[' are parsed; every other resource name is skipped.
            if (resourceName.startsWith("[")) {
                parser.parseFieldType(resourceName.toCharArray());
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
        // Runtime methods are exported after the base preparation of the writer.
        exportRuntimeMethods(emitter);
    }

    private void exportRuntimeMethods(ImageWriter emitter) {
        StandardOrigin origin = StandardOrigin.INTERNAL;
        exportMember(emitter, new MemberRef(
                new ClassTypeRef(names.runtimeClassName, origin), names.runtimeMethodName, names.voidDescriptor, origin));
        exportMember(emitter, new MemberRef(
                new ClassTypeRef(names.helperClassName, origin), names.helperMethodName, names.voidDescriptor, origin));
    }

    private void exportMember(ImageWriter emitter, MemberRef member) {
        // resolveMember must resolve the runtime member. Its symbol is then defined and its kind
        // set to 1, and exportRuntimeMethods does this for both runtime members.
        Symbol symbol = emitter.getResolvedSymbol(resolveMember(member));
        symbol.define();
        symbol.kind = 1;
    }

    @Override
    public boolean isHidden(ClassTypeRef type) {
        // No class type is hidden by this compiler.
        return false;
    }

    @Override
    protected Relocator createRelocator(ImageWriter writer, int passes) {
        // OptimizingCompiler replaces this with an InliningRelocator.
        return new Relocator(this, writer, passes);
    }

    @Override
    protected void writePatch(ImageWriter emitter, byte[] bytes, int toOffset, Symbol toReference,
            Symbol fromReference) {
                // The data symbol holds the patch bytes in the target symbol's section at
                // toOffset, and the link then ties it to both the target and the source symbol.
                Symbol dataSymbol = emitter.createDataSymbol(bytes, toReference.section, toOffset);
                emitter.writeLink(dataSymbol, toReference, fromReference);
            }
}
