/*
 * Models a method the compiler adds itself. It is always public, static when asked, has descriptor
 * ()V and an internal origin, and carries no bytecode but its own instruction array and source
 * location.
 */
package com.bravetor.soar.model.synthetic;

import com.fenreren.product.error.NamedLocation;
import com.bravetor.soar.model.ResolvedMethod;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.MemberRef;
import com.bravetor.soar.model.refs.StandardOrigin;

import java.nio.charset.StandardCharsets;

/**
 * A <code>()V</code> method the compiler makes itself; it has no bytecode.
 */
public class SyntheticMethod extends ResolvedMethod {
    private final NamedLocation location;
    private final SyntheticInstruction[] instructions;

    public SyntheticMethod(NamedLocation location, String name, boolean isStatic, ClassTypeRef owner,
            SyntheticInstruction[] instructions) {
        // 0x0001 is the public flag and 0x0008 the static flag, so a static method gets modifiers
        // 0x0009 and an instance method 0x0001. The null code makes getCode return null.
        super(new MemberRef(owner, name.getBytes(StandardCharsets.UTF_8), "()V".getBytes(StandardCharsets.UTF_8),
                StandardOrigin.INTERNAL), 0x0001 | (isStatic ? 0x0008 : 0), null);
        this.location = location;
        this.instructions = instructions;
        // Called in the constructor, so every synthetic method has gone through markReachable
        // before any caller sees it.
        markReachable();
    }

    public NamedLocation getLocation() {
        return location;
    }

    public SyntheticInstruction[] getInstructions() {
        return instructions;
    }
}
