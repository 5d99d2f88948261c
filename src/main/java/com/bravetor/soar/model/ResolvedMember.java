/*
 * Holds a member's compiler ref, access flags and optional constant, plus a reachability flag that
 * starts false and can only be set, never cleared.
 */
package com.bravetor.soar.model;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.model.refs.ConstantRef;
import com.bravetor.soar.model.refs.MemberRef;

/**
 * A field or method of a resolved type (or a constant the compiler inlines), with its reachability.
 */
public class ResolvedMember {
    private final MemberRef reference;
    private final int modifiers;
    private final @Nullable ConstantRef constant;
    private boolean reachable;

    public ResolvedMember(MemberRef reference, int modifiers, @Nullable ConstantRef constant) {
        this.reference = reference;
        this.modifiers = modifiers;
        this.constant = constant;
    }

    public MemberRef getReference() {
        return reference;
    }

    /** @return the access flags of the class file */
    public int getModifiers() {
        return modifiers;
    }

    /**
     * Tests the static bit 0x0008; InlineResolutionUnit gives constant members exactly that flag,
     * so they report static.
     */
    public boolean isStatic() {
        return (modifiers & 0x0008) != 0;
    }

    /** @return the constant this member stands for, null for a field or method */
    public @Nullable ConstantRef getConstantRef() {
        return constant;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void markReachable() {
        reachable = true;
    }

    @Override
    public String toString() {
        // Prints the compiler ref, so two members with equal refs print alike.
        return reference.toString();
    }
}
