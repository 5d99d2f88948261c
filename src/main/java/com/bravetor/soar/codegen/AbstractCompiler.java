/*
 * Compiles a resolution unit into image bytes in fixed stages. Reachability starts from the root
 * types, two required runtime members and the entry point, with each newly kept member queued on a
 * worklist. Processing a member keeps its owner and everything its code references. The drain
 * repeats until keepOverriders adds no method of a kept type that overrides a reachable one.
 * Methods that are reachable or must be kept then fill the registry, from which the method table,
 * the virtual tables and the writer output are derived. The state is per instance and filled
 * during compile, so the table getters are complete only after reachability.
 */
package com.bravetor.soar.codegen;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.ResolverOptions;
import com.bravetor.soar.TypeHierarchy;
import com.bravetor.soar.codegen.link.Relocator;
import com.bravetor.soar.codegen.methods.MethodRegistry;
import com.bravetor.soar.codegen.output.CodeBuffer;
import com.bravetor.soar.codegen.writer.ImageOutputWriter;
import com.bravetor.soar.codegen.writer.ImageWriter;
import com.bravetor.soar.model.ResolutionUnit;
import com.bravetor.soar.model.ResolvedMember;
import com.bravetor.soar.model.ResolvedMethod;
import com.bravetor.soar.model.ResolvedType;
import com.bravetor.soar.model.refs.ArrayTypeRef;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.ConstantRef;
import com.bravetor.soar.model.refs.MemberRef;
import com.bravetor.soar.model.refs.StandardOrigin;
import com.bravetor.soar.model.refs.TypeRef;
import com.bravetor.soar.model.synthetic.SyntheticMethod;
import com.bravetor.soar.support.Names;
import com.bravetor.soar.support.TypeNames;
import com.bravetor.soar.support.TypeRefFactory;
import com.fenreren.product.error.ErrorHandler;
import com.fenreren.query.symbols.Symbol;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compiles a resolution unit into an image: {@link #compile()} runs initialize, the entry point, the reachability
 * worklist over the code's references, validate, the writing (tables, methods, type table, patches) and the
 * relocation. The constructor only stores its arguments.
 */
public abstract class AbstractCompiler {
    /** Passes of the relocator. */
    protected static final int PASSES = 4;

    private final TypeHierarchy hierarchy;
    protected final Names names;
    private final ResolutionUnit unit;
    /**
     * Every method to emit, filled once reachability is done; emitMethods, the virtual tables and
     * the method table read it.
     */
    protected final MethodRegistry methodRegistry = new MethodRegistry();
    /** The run's intern pool, the one the loader used. */
    protected final ByteInterner parserContext;
    private final TypeRefFactory typeRefFactory;
    private final TypeNames nameFormatter = new TypeNames();

    /**
     * Members marked reachable but not yet processed; the reachable flag keeps each one from being
     * queued twice.
     */
    private final ArrayDeque<ResolvedMember> worklist = new ArrayDeque<>();
    /**
     * Stops a member from being processed again when it is reached a second time.
     */
    private final Set<ResolvedMember> processed = new HashSet<>();
    /**
     * keepType adds a type only after its superclass and interfaces, so iteration meets supertypes
     * first.
     */
    private final Set<ResolvedType> keptTypes = new LinkedHashSet<>();
    /**
     * Array types in registration order, each with the inlinable flag of its element class.
     */
    private final Map<ArrayTypeRef, ArrayTypeInfo> arrayTypes = new LinkedHashMap<>();
    private final Set<ConstantRef> strings = new LinkedHashSet<>();
    /**
     * References that did not link, kept as the refs themselves and turned into log lines by
     * validate.
     */
    private final Set<Object> unresolved = new LinkedHashSet<>();
    private @Nullable ResolvedMethod entryPoint;
    /**
     * Built on first use by getMethodTable and cached; null until then.
     */
    private @Nullable ResolvedMethod[] methodTable;
    /**
     * Per-type virtual table cache; a subclass starts from a copy of its superclass's list, never
     * the list itself.
     */
    private final Map<ResolvedType, List<ResolvedMethod>> vtables = new HashMap<>();
    private final Map<ResolvedType, Integer> vtableIndices = new HashMap<>();
    private @Nullable byte[] image;

    protected AbstractCompiler(TypeHierarchy hierarchy, Names names, ResolutionUnit unit) {
        this.hierarchy = hierarchy;
        this.names = names;
        this.unit = unit;
        // mustKeep and vtable compare names by reference, which relies on names and member refs
        // sharing this one pool.
        this.parserContext = unit.getInterner();
        this.typeRefFactory = new TypeRefFactory(parserContext);
    }

    /**
     * Compiles the unit.
     *
     * @return the image file, null when an error was reported
     */
    public @Nullable byte[] compile() {
        ErrorHandler errors = getErrorHandler();
        try {
            initialize();
            resolveEntryPoint();
            // Errors reported while keeping the roots or finding the entry point end the compile
            // with null.
            if (errors.hasErrors()) return null;
            // Drains the worklist, then keeps overriders of reachable methods; those can reference
            // new types and methods, so the loop repeats until a pass keeps nothing new.
            do {
                for (ResolvedMember m; (m = worklist.poll()) != null;) processMember(m);
            } while (keepOverriders());
            // Only methods of kept types are considered; natives, static initializers and the
            // entry point are registered even when never reached.
            for (ResolvedType t : keptTypes) {
                for (ResolvedMethod m : t.getDeclaredMethods()) {
                    if (m.isReachable() || mustKeep(m)) methodRegistry.add(m);
                }
            }
            // A subclass's validate can report errors, which the following check turns into a null
            // result.
            validate();
            if (errors.hasErrors()) return null;
            ImageOutputWriter writer = createWriter();
            prepareWriter(writer);
            emitTables(writer);
            emitMethods(writer);
            emitTypeTable(writer, new MethodEmitter(this, writer));
            emitPatches(writer);
            // A failed relocation returns null without storing the image, so getImage stays null.
            if (!createRelocator(writer, PASSES).relocate()) return null;
            image = writer.toByteArray();
            return getCodeBytes();
        } catch (ErrorMessages e) {
            errors.report(e);
            return null;
        }
    }

    /** @return the relocated image file, null before or after a failed compile */
    public @Nullable byte[] getImage() {
        return image;
    }

    public @Nullable byte[] getCodeBytes() {
        return image;
    }

    // ---- context

    public boolean isStandalone() {
        return unit.isStandalone();
    }

    public ResolutionUnit getUnit() {
        return unit;
    }

    public Names getNames() {
        return names;
    }

    public ByteInterner getParserContext() {
        return parserContext;
    }

    public ResolverOptions getOptions() {
        return unit.getOptions();
    }

    public ErrorHandler getErrorHandler() {
        return unit.getErrorHandler();
    }

    public TypeRefFactory getTypeRefFactory() {
        return typeRefFactory;
    }

    public TypeNames getNameFormatter() {
        return nameFormatter;
    }

    public MethodRegistry getEntryRegistry() {
        return methodRegistry;
    }

    /** @return the table of the types' annotations */
    public ResolutionUnit getAnnotationTable() {
        return unit;
    }

    /** @return false: the loader reads no annotation attribute */
    public boolean hasAnnotations(TypeRef type) {
        return false;
    }

    public ClassTypeRef getMainTypeRef() {
        return new ClassTypeRef(names.bootClassName, StandardOrigin.INTERNAL);
    }

    /** @return true when the type's name is not emitted */
    public boolean isHidden(ClassTypeRef type) {
        return false;
    }

    protected abstract CodeBuffer createCodeBuffer(MethodRegistry registry);

    // ---- lookups

    /** @return the linked class type, null for an array or an unknown type */
    public @Nullable ResolvedType findType(TypeRef ref) {
        // Only a class ref can name a linked type; anything else yields null without asking the
        // unit.
        return ref instanceof ClassTypeRef ? unit.findType((ClassTypeRef) ref) : null;
    }

    /** @return the linked type; a missing one is an error */
    public ResolvedType resolveType(ClassTypeRef ref) {
        ResolvedType t = findType(ref);
        // Throws instead of returning null; compile catches the error and reports it.
        if (t == null) throw new ErrorMessages().error(107, ref.toString());
        return t;
    }

    /** @return the method declared by the type or its nearest superclass, or null */
    public @Nullable ResolvedMethod findMethod(ResolvedType type, byte[] name, byte[] descriptor) {
        // Walks superclasses only, not interfaces, and stops at the first superclass that is not
        // linked.
        for (ResolvedType t = type; t != null; t = t.getSuperclass() == null ? null : findType(t.getSuperclass())) {
            ResolvedMethod m = t.findMethod(name, descriptor);
            if (m != null) return m;
        }
        return null;
    }

    /** @return the member, looked up in its owner and its superclasses (and interfaces for a field), or null */
    public @Nullable ResolvedMember findMember(MemberRef ref) {
        ResolvedType owner = findType(ref.getOwner());
        if (owner == null) return null;
        byte[] descriptor = ref.getDescriptor();
        // A descriptor starting with an open parenthesis is a method; anything else, an empty
        // descriptor included, is looked up as a field.
        if (descriptor.length > 0 && descriptor[0] == '(') return findMethod(owner, ref.getName(), descriptor);
        return findField(owner, ref.getName(), 0);
    }

    private @Nullable ResolvedMember findField(ResolvedType t, byte[] name, int depth) {
        ResolvedMember f = t.findField(name);
        // Interfaces are searched before the superclass, each depth-first, and depth stops the
        // search after 256 levels so a cyclic chain ends.
        if (f != null || depth > 255) return f;
        for (ClassTypeRef i : t.getInterfaces()) {
            ResolvedType it = findType(i);
            if (it != null && (f = findField(it, name, depth + 1)) != null) return f;
        }
        ClassTypeRef s = t.getSuperclass();
        ResolvedType st = s == null ? null : findType(s);
        return st == null ? null : findField(st, name, depth + 1);
    }

    /** @return the member; a missing one is an error */
    public ResolvedMember resolveMember(MemberRef ref) {
        ResolvedMember m = findMember(ref);
        if (m == null) throw new ErrorMessages().error(107, ref.toString());
        return m;
    }

    /** @return the type of the constant's value */
    public @Nullable TypeRef getConstantType(ConstantRef constant) {
        return new ConstantValueReader(this).readConstant(constant);
    }

    public boolean isCompatible(TypeRef type, TypeRef target) {
        return hierarchy.isAssignable(type, target);
    }

    // ---- reachability

    /** Keeps what the image always needs: the root types and the runtime members that the writer exports. */
    protected void initialize() {
        // Root types are kept and also marked referenced, as types named by code are in
        // processMember.
        for (ResolvedType t : unit.getRoots()) keepType(t).markReferenced();
        StandardOrigin origin = StandardOrigin.INTERNAL;
        // Two members named in Names, each a no-argument void method; resolveMember throws when
        // one is not linked, which fails the compile.
        keepRequired(new MemberRef(new ClassTypeRef(names.runtimeClassName, origin), names.runtimeMethodName, names.voidDescriptor, origin));
        keepRequired(new MemberRef(new ClassTypeRef(names.helperClassName, origin), names.helperMethodName, names.voidDescriptor, origin));
    }

    private void keepRequired(MemberRef ref) {
        keep(resolveMember(ref));
    }

    /** Hook: finds the entry point and calls {@link #markEntryPoint}. */
    protected void resolveEntryPoint() {
    }

    /**
     * Records the entry point for mustKeep and prepareWriter, then keeps it.
     */
    protected void markEntryPoint(ResolvedMethod m) {
        entryPoint = m;
        keep(m);
    }

    /** Keeps the type, its supertypes and its static initializer. */
    public ResolvedType keepType(ResolvedType t) {
        // An already kept type returns at once, which also saves repeated work on shared
        // supertypes.
        if (keptTypes.contains(t)) return t;
        ClassTypeRef s = t.getSuperclass();
        ResolvedType st = s == null ? null : findType(s);
        // Supertypes are kept first so they precede t in keptTypes; unlinked supertypes are
        // skipped without an error.
        if (st != null) keepType(st);
        for (ClassTypeRef i : t.getInterfaces()) {
            ResolvedType it = findType(i);
            if (it != null) keepType(it);
        }
        // The static initializer is queued only when t is newly added.
        if (keptTypes.add(t)) {
            ResolvedMethod init = t.findMethod(names.staticInitName, names.voidDescriptor);
            if (init != null) keep(init);
        }
        return t;
    }

    private void keep(ResolvedMember m) {
        // The reachable flag is the membership test, so a member enters the worklist at most once,
        // even across the override rounds.
        if (!m.isReachable()) {
            m.markReachable();
            worklist.add(m);
        }
    }

    /** Keeps a member, when it is linked. */
    public void keepMember(MemberRef ref) {
        ResolvedMember m = findMember(ref);
        if (m != null) keep(m);
    }

    public boolean isProcessed(ResolvedMember m) {
        return processed.contains(m);
    }

    /** Processes a reachable member once: keeps its owner and follows what its code references. */
    public void processMember(ResolvedMember member) {
        // Ignores members not marked reachable and those already handled, so each member is
        // processed at most once.
        if (!member.isReachable() || !processed.add(member)) return;
        ResolvedType owner = findType(member.getReference().getOwner());
        if (owner != null) keepType(owner);
        if (!(member instanceof ResolvedMethod)) return;
        ResolvedMethod caller = (ResolvedMethod) member;
        for (Object ref : caller.getReferences()) {
            // Member refs are swapped for their linked member before dispatch; an unlinked one is
            // recorded in unresolved.
            if (ref instanceof MemberRef) {
                ResolvedMember target = findMember((MemberRef) ref);
                if (target == null) unresolved.add(ref);
                else ref = target;
            }
            // Calls go through addCall, which a subclass can override; the base version only keeps
            // the callee.
            if (ref instanceof ResolvedMethod) {
                addCall(caller, (ResolvedMethod) ref);
            } else if (ref instanceof ResolvedMember) {
                keep((ResolvedMember) ref);
            } else if (ref instanceof ClassTypeRef) {
                ResolvedType t = findType((ClassTypeRef) ref);
                if (t == null) unresolved.add(ref);
                else keepType(t).markReferenced();
            } else if (ref instanceof ArrayTypeRef) {
                ArrayTypeRef arrayType = (ArrayTypeRef) ref;
                // An object array needs a linked element class, since addArrayType would otherwise
                // throw through resolveType; arrays of primitives are always registered.
                if (arrayType.isObjectArray() && findType(arrayType.getElementType()) == null) unresolved.add(ref);
                else addArrayType(arrayType);
            } else if (ref instanceof ConstantRef) {
                // The set keeps the order in which constants were first met and drops duplicates.
                strings.add((ConstantRef) ref);
            }
        }
    }

    protected void addCall(ResolvedMethod caller, ResolvedMethod callee) {
        keep(callee);
    }

    /** Keeps the instance methods of kept types that override a reachable method. @return true if one was added */
    private boolean keepOverriders() {
        boolean added = false;
        for (ResolvedType t : new ArrayList<>(keptTypes)) {
            for (ResolvedMethod m : t.getDeclaredMethods()) {
                // Candidates are instance methods not yet reachable whose name does not start with
                // '<', which leaves out constructors and static initializers.
                if (!m.isReachable() && !m.isStatic() && m.getReference().getName()[0] != '<'
                        && overridesReachable(t, m.getReference(), 0)) {
                    keep(m);
                    added = true;
                }
            }
        }
        // True sends compile back to drain the worklist, since newly kept overriders may reference
        // more code.
        return added;
    }

    private boolean overridesReachable(ResolvedType t, MemberRef ref, int depth) {
        // Interfaces first, then the superclass; each is checked directly and then recursively, so
        // a method reachable in any ancestor counts.
        List<ClassTypeRef> supers = new ArrayList<>(List.of(t.getInterfaces()));
        if (t.getSuperclass() != null) supers.add(t.getSuperclass());
        for (ClassTypeRef s : supers) {
            ResolvedType st = findType(s);
            if (st == null || depth > 255) continue;
            ResolvedMethod m = st.findMethod(ref.getName(), ref.getDescriptor());
            // && binds first: this reads as found and reachable, or reachable further up from st.
            if (m != null && m.isReachable() || overridesReachable(st, ref, depth + 1)) return true;
        }
        return false;
    }

    /** @return true for a method kept even when unreachable: static initializers, natives, the entry point */
    protected boolean mustKeep(ResolvedMethod m) {
        // The name test is by reference, so it holds only for names from the shared intern pool.
        return m == entryPoint || m.isNative() || m.getReference().getName() == names.staticInitName;
    }

    /** Registers an array type, its component types and its element class. */
    public void addArrayType(ArrayTypeRef a) {
        if (arrayTypes.containsKey(a)) return;
        // Keeping the element class may queue its static initializer; an unlinked element class
        // throws here.
        ResolvedType element = a.isObjectArray() ? keepType(resolveType(a.getElementType())) : null;
        // Primitive arrays record false for the inlinable flag.
        arrayTypes.put(a, new ArrayTypeInfo(a, element != null && element.isInlinable()));
        // Registers each shallower array too: adding a three-dimension array also adds the two-
        // and one-dimension ones.
        if (a.getDimensions() > 1) addArrayType(a.getComponentType());
    }

    /** Logs the references of kept code to elements that are not linked. */
    protected void validate() {
        // Each unresolved reference is logged once, in the order it was first met, because the set
        // drops duplicates.
        for (Object r : unresolved) getErrorHandler().log("Unresolved reference " + r);
    }

    // ---- tables

    /** @return the kept types, supertypes first */
    public ResolvedType[] getTypes() {
        return keptTypes.toArray(new ResolvedType[0]);
    }

    public ResolvedType[] getTypeTable() {
        return getTypes();
    }

    public Collection<ArrayTypeInfo> getArrayTypes() {
        return arrayTypes.values();
    }

    /** @return the strings loaded by kept code */
    public ConstantRef[] getStringConstants() {
        return strings.toArray(new ConstantRef[0]);
    }

    /** @return the static fields of the kept types */
    public ResolvedMember[] getFieldTable() {
        List<ResolvedMember> fields = new ArrayList<>();
        for (ResolvedType t : keptTypes) {
            for (ResolvedMember f : t.getFields()) {
                // Only static fields, in kept-type order and then in the order getFields returns
                // them.
                if (f.isStatic()) fields.add(f);
            }
        }
        return fields.toArray(new ResolvedMember[0]);
    }

    /** @return the virtual tables of the concrete classes one after the other, then the other kept methods */
    public ResolvedMethod[] getMethodTable() {
        // Computed once; registry or kept-type changes after the first call are not reflected.
        ResolvedMethod[] table = methodTable;
        if (table == null) {
            List<ResolvedMethod> all = new ArrayList<>();
            for (ResolvedType t : keptTypes) {
                // Abstract types get no slice, so getVirtualTableIndex answers 0 for them.
                if (t.isAbstract()) continue;
                // Each concrete class's slice starts at the table's current length: if the first
                // class has 3 slots, the next class starts at 3.
                vtableIndices.put(t, all.size());
                all.addAll(vtable(t));
            }
            // A registered method already placed through a virtual table is not added again, but
            // an inherited method appears once in each class slice that contains it.
            Set<ResolvedMethod> seen = new HashSet<>(all);
            for (ResolvedMethod m : methodRegistry) {
                if (seen.add(m)) all.add(m);
            }
            methodTable = table = all.toArray(new ResolvedMethod[0]);
        }
        return table;
    }

    /** @return the start of the type's virtual table in {@link #getMethodTable()}, 0 for an abstract type */
    public int getVirtualTableIndex(ResolvedType t) {
        // Builds the table if needed so that the indices exist.
        getMethodTable();
        Integer i = vtableIndices.get(t);
        return i == null ? 0 : i;
    }

    public int getVirtualTableSize(ResolvedType t) {
        // Calls vtable directly, so it works before the method table is built, but only after the
        // registry is filled.
        return t.isAbstract() ? 0 : vtable(t).size();
    }

    /** The superclass's slots (overridden ones replaced), then the type's new kept instance methods. */
    private List<ResolvedMethod> vtable(ResolvedType t) {
        List<ResolvedMethod> v = vtables.get(t);
        if (v != null) return v;
        ClassTypeRef s = t.getSuperclass();
        // An interface starts with an empty table even when it has a superclass set.
        ResolvedType st = s == null || t.isInterface() ? null : findType(s);
        // Copied so that overriding in t leaves the superclass's table unchanged.
        v = st == null ? new ArrayList<>() : new ArrayList<>(vtable(st));
        // Cached before the loop; the loop fills this same list, so the cached table ends up
        // complete.
        vtables.put(t, v);
        for (ResolvedMethod m : t.getDeclaredMethods()) {
            // Skips statics, names starting with '<' and unregistered methods, so only kept
            // instance methods take slots.
            if (m.isStatic() || m.getReference().getName()[0] == '<' || !methodRegistry.contains(m)) continue;
            int slot = -1;
            for (int i = 0; i < v.size() && slot < 0; i++) {
                if (v.get(i).getReference().getName() == m.getReference().getName()
                        && v.get(i).getReference().getDescriptor() == m.getReference().getDescriptor()) slot = i;
            }
            if (slot < 0) v.add(m);
            else v.set(slot, m);
        }
        return v;
    }

    // ---- writing

    protected ImageOutputWriter createWriter() {
        return new ImageOutputWriter(this);
    }

    /** Exports the entry point as <code>entry_point</code>. */
    protected void prepareWriter(ImageOutputWriter writer) {
        ResolvedMethod entry = entryPoint;
        // Without an entry point, no alias is defined.
        if (entry != null) writer.defineAlias("entry_point", writer.getResolvedSymbol(entry));
    }

    /** Base tables: the statics sections. */
    protected void emitTables(ImageWriter writer) {
        writer.writeStatics(getFieldTable());
    }

    /** A table <code>[n, address...]</code> in the tables section under the given symbol. */
    protected void emitTable(ImageWriter writer, Object[] elements, Symbol table) {
        writer.defineSymbol(ImageWriter.tableSection, 4, table);
        // A count first, then one slot per element, each slot as wide as the 4 bytes that advance
        // skips.
        writer.writeInt(elements.length);
        for (Object element : elements) {
            // Writes the address at the current position and then moves past it.
            writer.writeAddressAt(0, symbolOf(writer, element));
            writer.advance(4);
        }
        writer.closeSymbol(writer.newSymbol());
    }

    private Symbol symbolOf(ImageWriter writer, Object element) {
        if (element instanceof ResolvedType) return writer.getTypeSymbol((ResolvedType) element);
        if (element instanceof ResolvedMember) return writer.getResolvedSymbol((ResolvedMember) element);
        // Anything that is neither a type nor a member is cast to a constant ref, so any other
        // kind throws ClassCastException.
        return resolveConstantSymbol(writer, (ConstantRef) element);
    }

    protected Symbol resolveConstantSymbol(ImageWriter writer, ConstantRef constant) {
        return writer.getConstantSymbol(constant);
    }

    /** Writes every registered method but the synthetic ones, with its linked bytecode. */
    protected void emitMethods(ImageWriter writer) {
        for (ResolvedMethod m : methodRegistry) {
            // Synthetic methods stay in the registry, and so in the method table, but get no
            // written body here.
            if (!(m instanceof SyntheticMethod)) writer.writeMethod(m, m.getCode());
        }
    }

    protected void emitTypeTable(ImageOutputWriter writer, MethodEmitter generator) {
        // The base version hands the whole type table to the emitter.
        generator.emitBody();
    }

    /** Hook for patches written after the type table. */
    protected void emitPatches(ImageWriter writer) {
    }

    protected abstract void writePatch(ImageWriter writer, byte[] bytes, int offset, Symbol to, Symbol from);

    protected Relocator createRelocator(ImageWriter writer, int passes) {
        return new Relocator(this, writer, passes);
    }
}
