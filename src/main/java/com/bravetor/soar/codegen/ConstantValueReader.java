package com.bravetor.soar.codegen;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.model.refs.ArrayTypeRef;
import com.bravetor.soar.model.refs.ClassTypeRef;
import com.bravetor.soar.model.refs.ConstantRef;
import com.bravetor.soar.model.refs.MemberRef;
import com.bravetor.soar.model.refs.Origin;
import com.bravetor.soar.model.refs.SourcedRef;
import com.bravetor.soar.model.refs.TypeRef;
import com.bravetor.soar.support.DescriptorParser;

/**
 * Uses the parser events to create the type reference of a descriptor or a constant.
 */
public class ConstantValueReader extends DescriptorParser<byte[]> {

    private @Nullable SourcedRef source;
    private @Nullable TypeRef result;

    /**
     * The parser toggles this through beginParameters and endParameters. While it is false, onClass leaves
     * result unchanged.
     */
    private boolean enabled = true;

    /**
     * Creates a new reader.
     * 
     * @param compiler
     *            the compiler providing the parser context.
     */
    public ConstantValueReader(AbstractCompiler compiler) {
        super(compiler.getParserContext());
    }

    /**
     * Reads the type reference from the descriptor of a member.
     * 
     * @param member
     *            the member reference holding the descriptor
     * @return the type reference read
     */
    public @Nullable TypeRef readDescriptor(MemberRef member) {
        // source must be set before parsing, because every callback reads its origin from it and
        // asserts that it is non-null.
        source = member;
        result = null;
        // This calls the parser's own parseDescriptor. This class's parseDescriptor override does nothing, so outside
        // callers cannot start a parse through it.
        super.parseDescriptor(member.getDescriptor());
        return result;
    }

    /**
     * Reads the type reference from a constant.
     * 
     * @param constant
     *            the constant reference
     * @return the type reference read
     */
    public @Nullable TypeRef readConstant(ConstantRef constant) {
        source = constant;
        result = null;
        super.parseFieldType(constant.getDescriptor());
        return result;
    }

    @Override
    protected void onClass(byte[] className) {
        if (!this.enabled)
            return;

        SourcedRef source = this.source;
        assert source != null;
        Origin origin = source.getOrigin();
        result = new ClassTypeRef(className, origin);
    }

    @Override
    protected void beginParameters() {
        this.enabled = false;
    }

    @Override
    protected void endParameters() {
        this.enabled = true;
    }

    @Override
    protected void onObjectArray(int dimensions, byte[] elementName) {
        SourcedRef source = this.source;
        assert source != null;
        Origin origin = source.getOrigin();

        ClassTypeRef elementType = new ClassTypeRef(elementName, origin);
        // The element class type is wrapped in an array type that carries the dimensions reported by
        // the parser.
        result = new ArrayTypeRef(elementType, dimensions, origin);
    }

    @Override
    protected void onPrimitiveArray(int dimensions, int tag) {
        SourcedRef source = this.source;
        assert source != null;
        Origin origin = source.getOrigin();

        result = new ArrayTypeRef((byte) tag, dimensions, origin);
    }

    @Override
    protected void onPrimitive(int tag) {
    }

    /**
     * These public entry points do nothing, so the reader parses only through readDescriptor and
     * readConstant.
     */
    @Override
    public void onBytes(byte[] bytes) {
    }

    @Override
    public void parseDescriptor(char[] charArray) {
    }

    @Override
    public void parseDescriptor(byte[] rawBytes) {
    }

    @Override
    public void onCharArray(char[] descriptor) {
    }

    @Override
    public void parseFieldType(byte[] strBytes) {
    }

    @Override
    public void parseFieldType(char[] charString) {
    }
}
