/*
 * Turns a LinkResult into the compiler's model. The constructor first resolves every linked type,
 * filling the maps from loader frames and fields to resolved members. It then replays the basic
 * and solved links as references from their source methods. Two TypeRef classes are in play: the
 * loader's in model.ref and the compiler's in model.refs. toTypeRef, toClassRef and toMemberRef
 * convert between them and intern the names in the shared pool.
 */
package com.bravetor.soar.model;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.ResolverOptions;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.bytecode.Frame;
import com.bravetor.soar.loader.bytecode.Instruction;
import com.bravetor.soar.loader.bytecode.SizedValue;
import com.bravetor.soar.loader.require.RefContainer;
import com.bravetor.soar.loader.require.RequireResult;
import com.bravetor.soar.model.link.BasicLink;
import com.bravetor.soar.model.link.SolvedLink;
import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.SpecialTypeRef;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.ConstantRef;
import com.bravetor.soar.model.refs.MemberRef;
import com.bravetor.soar.model.refs.TypeRef;
import com.bravetor.soar.support.TypeRefFactory;
import com.fenreren.product.error.ErrorHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The compiler's view of a link result: one {@link ResolvedType} per linked type, with
 * {@link ResolvedMethod}/{@link ResolvedMember} per method/field, each method knowing what its code references
 * (the link result's links, and the strings its code loads).
 */
public class ResolutionUnit {
    private static final Object[] NO_ANNOTATIONS = {};

    protected final LinkResult result;
    protected final LoaderContext context;
    protected final ByteInterner pool;
    private final TypeRefFactory typeRefs;
    private final byte[] stringDescriptor;
    /**
     * Keyed by compiler class ref and kept in link order; getTypes and findType read it.
     */
    private final Map<ClassTypeRef, ResolvedType> types = new LinkedHashMap<>();
    /**
     * Keyed by the loader's Frame and SizedValue objects by identity, so a solved link finds its
     * target only through the very object the link result holds.
     */
    private final Map<Object, ResolvedMember> members = new IdentityHashMap<>();
    /**
     * Keyed by loader method refs using their own equality; it finds a link's source method, and
     * subclasses reach it through getMethod.
     */
    private final Map<MethodRef, ResolvedMethod> methods = new HashMap<>();
    private final List<ResolvedType> roots = new ArrayList<>();
    /**
     * Null when the context has no requirements; getRequirements then builds an empty result.
     */
    private final @Nullable RefContainer requirements;

    public ResolutionUnit(LinkResult result, LoaderContext context) {
        this.result = result;
        this.context = context;
        this.pool = context.getInterner();
        this.typeRefs = new TypeRefFactory(pool);
        this.stringDescriptor = pool.intern("Ljava/lang/String;".getBytes(StandardCharsets.UTF_8));
        this.requirements = context.getRequirements();
        // Types named by the requirements are marked exported on their resolved type; field,
        // method and special-type requirements are ignored here.
        Set<com.bravetor.soar.model.ref.TypeRef> exported = new HashSet<>();
        if (requirements != null) requirements.accept(new RefContainer.Visitor() {
            public void visitField(FieldRef field) {
            }

            public void visitMethod(MethodRef method) {
            }

            public void visitType(com.bravetor.soar.model.ref.TypeRef type) {
                exported.add(type);
            }

            public void visitSpecialType(SpecialTypeRef type) {
            }
        });
        for (LinkedType t : result.getTypes()) {
            ResolvedType rt = resolve(t, exported.contains(t.name));
            types.put(rt.getTypeRef(), rt);
            if (t.isRoot()) roots.add(rt);
        }
        // Links are replayed only after every type exists, because addLink drops any link whose
        // source method is not yet in the map.
        for (BasicLink link : result.getBasicLinks()) addLink(link);
        for (SolvedLink link : result.getSolvedLinks()) addLink(link);
    }

    private ResolvedType resolve(LinkedType t, boolean exported) {
        // Builds the methods in frame order, registering each one under its frame and its method
        // ref before scanning its code for strings.
        ResolvedMethod[] declaredMethods = new ResolvedMethod[t.frames.length];
        for (int i = 0; i < declaredMethods.length; i++) {
            Frame frame = t.frames[i];
            ResolvedMethod method = declaredMethods[i] = new ResolvedMethod(toMemberRef(frame.getMethod()), frame.flags, frame.getLinkedCode());
            members.put(frame, method);
            methods.put(frame.getMethod(), method);
            addStrings(t, frame, method);
        }
        List<ResolvedMember> declaredFields = new ArrayList<>();
        // Instance fields come before static fields in the declared list; a null group means there
        // are no fields of that kind.
        for (SizedValue[] group : new SizedValue[][] { t.instanceFields, t.staticFields }) {
            if (group == null) continue;
            for (SizedValue v : group) {
                // The static bit comes from isStatic rather than from the flags: flags 0x0001 on a
                // static value become 0x0009, and 0x0009 on a non-static value become 0x0001.
                ResolvedMember field = new ResolvedMember(toMemberRef(v.node), (v.flags & ~0x0008) | (v.isStatic() ? 0x0008 : 0), null);
                members.put(v, field);
                declaredFields.add(field);
            }
        }
        ClassTypeRef[] interfaces = new ClassTypeRef[t.interfaces.length];
        for (int i = 0; i < interfaces.length; i++) interfaces[i] = toClassRef(t.interfaces[i]);
        // Interfaces get the interface flag 0x0200 added to their access flags; a missing super
        // name or source file becomes null.
        return new ResolvedType(toClassRef(t.name), t.superName == null ? null : toClassRef(t.superName), interfaces,
                t.accessFlags | (t.isInterface() ? 0x0200 : 0), declaredMethods, declaredFields.toArray(new ResolvedMember[0]),
                t.sourceFile == null ? null : new String(t.sourceFile, StandardCharsets.UTF_8), exported);
    }

    /** Strings loaded by <code>ldc</code>/<code>ldc_w</code>. */
    private void addStrings(LinkedType t, Frame frame, ResolvedMethod method) {
        Instruction[] code = frame.instructions;
        if (code == null) return;
        for (Instruction in : code) {
            if (in == null || (in.opcode != 0x12 && in.opcode != 0x13)) continue;
            // ldc carries a one-byte constant pool index and ldc_w a two-byte index, both directly
            // after the opcode.
            int i = in.opcode == 0x12 ? in.readU1(1) : in.readU2(1);
            // Tag 8 is the class file's String constant, so integer, float and class constants
            // loaded by ldc add no reference.
            if (t.code.hasTag(i, 8)) {
                method.addReference(new ConstantRef(t.code.entryName(i, pool), stringDescriptor, frame.getMethod().reason));
            }
        }
    }

    private void addLink(BasicLink link) {
        ResolvedMethod from = methods.get(link.from);
        if (from == null) return;
        // A solved link whose target was resolved here references that shared member object.
        // Otherwise a fresh ref is built from the link's destination, and a destination that is
        // neither a member ref nor a type ref adds nothing.
        ResolvedMember target = link instanceof SolvedLink ? members.get(((SolvedLink) link).target) : null;
        if (target != null) {
            from.addReference(target);
        } else if (link.to instanceof com.bravetor.soar.model.ref.MemberRef) {
            from.addReference(toMemberRef((com.bravetor.soar.model.ref.MemberRef) link.to));
        } else if (link.to instanceof com.bravetor.soar.model.ref.TypeRef) {
            from.addReference(toTypeRef((com.bravetor.soar.model.ref.TypeRef) link.to));
        }
    }

    /** @return the compiler ref of a loader type ref: an ArrayTypeRef for an array, else a ClassTypeRef */
    public TypeRef toTypeRef(com.bravetor.soar.model.ref.TypeRef t) {
        // Array names are passed to the factory as a UTF-8 string with the link's reason; all
        // other names become class refs.
        return t.isArray() ? typeRefs.createTypeRef(new String(t.getName(), StandardCharsets.UTF_8), t.reason) : toClassRef(t);
    }

    public ClassTypeRef toClassRef(com.bravetor.soar.model.ref.TypeRef t) {
        return new ClassTypeRef(pool.intern(t.getName()), t.reason);
    }

    /** A field given by name only gets an empty descriptor. */
    public MemberRef toMemberRef(com.bravetor.soar.model.ref.MemberRef m) {
        byte[] descriptor = m.getDescriptor();
        return new MemberRef(toClassRef(m.getOwner()), pool.intern(m.getName()), descriptor == null ? new byte[0] : pool.intern(descriptor), m.reason);
    }

    /** @return the method of that loader ref, or null when it is not linked */
    protected @Nullable ResolvedMethod getMethod(MethodRef m) {
        return methods.get(m);
    }

    public ResolvedType[] getTypes() {
        // Returns a fresh array on each call, in the order the types were inserted.
        return types.values().toArray(new ResolvedType[0]);
    }

    public @Nullable ResolvedType findType(ClassTypeRef ref) {
        return types.get(ref);
    }

    /** @return the types named by an option or a list file */
    public List<ResolvedType> getRoots() {
        return roots;
    }

    /** @return the Kernel API requirements, empty when no <code>kernel.api</code> was loaded */
    public RefContainer getRequirements() {
        RefContainer r = requirements;
        // A new empty result is built on each call when no requirements were loaded.
        return r != null ? r : new RequireResult(new com.bravetor.soar.model.ref.TypeRef[0], new SpecialTypeRef[0], new MethodRef[0], new FieldRef[0]);
    }

    public ResolverOptions getOptions() {
        return context.getOptions();
    }

    public ErrorHandler getErrorHandler() {
        return context.getErrorHandler();
    }

    public ByteInterner getInterner() {
        return pool;
    }

    /** @return true for a standalone link (no Feature against a Kernel) */
    public boolean isStandalone() {
        // The link is standalone only when the result is not a KernelLinkResult and no kernel file
        // option is set; either one alone makes it non-standalone.
        return !(result instanceof KernelLinkResult) && getOptions().kernelFilename == null;
    }

    /** @return true when a Kernel descriptor was loaded */
    public boolean isKernel() {
        return context.isKernel();
    }

    /** @return the annotations of a type: none, the loader reads no annotation attribute */
    public Object getAnnotations(TypeRef type) {
        return NO_ANNOTATIONS;
    }
}
