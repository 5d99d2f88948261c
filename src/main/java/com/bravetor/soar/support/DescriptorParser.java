/*
 * Adapts the byte-level walk to typed callbacks: class names come out as T, primitive letters as
 * newarray type codes from TypeRefFactory.arrayTag, and method parameters are bracketed by
 * beginParameters and endParameters. parse chooses the method walk when the descriptor opens with
 * '(' and records that choice in parsingMethod. The base walk's onStart hook reads that flag to
 * decide whether to open a parameter list. Char-array inputs are first turned into UTF-8 bytes.
 */
package com.bravetor.soar.support;

import com.bravetor.bytes.ByteInterner;

import java.nio.charset.StandardCharsets;

/**
 * Descriptor parser with the compiler's callbacks; the walk is {@link com.bravetor.soar.util.DescriptorParser}'s.
 * Method parameters are reported between {@link #beginParameters()} and {@link #endParameters()}. Every public entry point parses
 * through a private routine, so subclasses may override them freely.
 *
 * @param <T> type of the class names (interned <code>byte[]</code>)
 */
public abstract class DescriptorParser<T> extends com.bravetor.soar.util.DescriptorParser<T> {
    /**
     * True only while parse runs a method walk; the finally in parse clears it even when the walk
     * throws, so a later field walk never calls beginParameters.
     */
    private boolean parsingMethod;

    protected DescriptorParser(ByteInterner pool) {
        super(pool);
    }

    /** An array of objects: dimensions and element class. */
    protected abstract void onObjectArray(int dims, T elementName);

    /** An array of primitives: dimensions and the <code>newarray</code> type code. */
    protected abstract void onPrimitiveArray(int dims, int tag);

    /** A primitive, by its <code>newarray</code> type code. */
    protected abstract void onPrimitive(int tag);

    /** A class type. */
    protected abstract void onClass(T className);

    /** Start of the method parameters. */
    protected abstract void beginParameters();

    /** End of the method parameters. */
    protected abstract void endParameters();

    /** Parses a field or method descriptor. */
    public void parseDescriptor(byte[] descriptor) {
        parse(descriptor);
    }

    public void onBytes(byte[] descriptor) {
        parse(descriptor);
    }

    public void parseDescriptor(char[] descriptor) {
        parse(bytes(descriptor));
    }

    public void onCharArray(char[] descriptor) {
        parse(bytes(descriptor));
    }

    /** Parses a field descriptor. */
    public void parseFieldType(byte[] descriptor) {
        // No method check here: a descriptor starting with '(' goes to the field walk, which
        // rejects '(' with IllegalArgumentException.
        parseField(descriptor);
    }

    public void parseFieldType(char[] descriptor) {
        parseField(bytes(descriptor));
    }

    private void parse(byte[] descriptor) {
        // An empty descriptor takes the field branch.
        if (descriptor.length > 0 && descriptor[0] == '(') {
            parsingMethod = true;
            try {
                parseMethodDescriptor(descriptor);
            } finally {
                parsingMethod = false;
            }
        } else {
            parseField(descriptor);
        }
    }

    private void parseField(byte[] descriptor) {
        parseFieldDescriptor(descriptor);
    }

    private static byte[] bytes(char[] chars) {
        return new String(chars).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void onStart() {
        // The base walk fires onStart before reading any type, which is why parse sets
        // parsingMethod before calling parseMethodDescriptor; field walks pass through without a
        // callback.
        if (parsingMethod) beginParameters();
    }

    @Override
    protected void onParametersEnd() {
        endParameters();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onClassType(byte[] name) {
        // Unchecked cast of the byte[] the base walk interned; T stands for that array type.
        onClass((T) name);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onArrayOfClassType(int dims, byte[] name) {
        onObjectArray(dims, (T) name);
    }

    @Override
    protected void onBaseType(int baseChar) {
        // Example: 'I' maps to 10 and 'Z' to 4.
        onPrimitive(TypeRefFactory.arrayTag(baseChar));
    }

    @Override
    protected void onArrayOfBaseType(int dims, int baseChar) {
        onPrimitiveArray(dims, TypeRefFactory.arrayTag(baseChar));
    }
}
