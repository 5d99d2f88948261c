package com.bravetor.soar.support;

import com.bravetor.bytes.ByteInterner;

import java.nio.charset.StandardCharsets;

/**
 * Descriptor parser with the compiler's callbacks; the walk is {@link com.bravetor.soar.util.DescriptorParser}'s.
 * Method parameters are reported between {@link #disable()} and {@link #enable()}. Every public entry point parses
 * through a private routine, so subclasses may override them freely.
 *
 * @param <T> type of the class names (interned <code>byte[]</code>)
 */
public abstract class DescriptorParser<T> extends com.bravetor.soar.util.DescriptorParser<T> {
    private boolean parsingMethod;

    protected DescriptorParser(ByteInterner pool) {
        super(pool);
    }

    /** An array of objects: dimensions and element class. */
    protected abstract void onEntry(int dims, T elementName);

    /** An array of primitives: dimensions and the <code>newarray</code> type code. */
    protected abstract void onPair(int dims, int tag);

    /** A primitive, by its <code>newarray</code> type code. */
    protected abstract void onIndex(int tag);

    /** A class type. */
    protected abstract void onBytesBegin(T className);

    /** Start of the method parameters. */
    protected abstract void disable();

    /** End of the method parameters. */
    protected abstract void enable();

    /** Parses a field or method descriptor. */
    public void onRaw(byte[] descriptor) {
        parse(descriptor);
    }

    public void onBytes(byte[] descriptor) {
        parse(descriptor);
    }

    public void onChars(char[] descriptor) {
        parse(bytes(descriptor));
    }

    public void onCharArray(char[] descriptor) {
        parse(bytes(descriptor));
    }

    /** Parses a field descriptor. */
    public void onStringBytes(byte[] descriptor) {
        parseField(descriptor);
    }

    public void onCharString(char[] descriptor) {
        parseField(bytes(descriptor));
    }

    private void parse(byte[] descriptor) {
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
        if (parsingMethod) disable();
    }

    @Override
    protected void onParametersEnd() {
        enable();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onClassType(byte[] name) {
        onBytesBegin((T) name);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onArrayOfClassType(int dims, byte[] name) {
        onEntry(dims, (T) name);
    }

    @Override
    protected void onBaseType(int baseChar) {
        onIndex(TypeRefFactory.arrayTag(baseChar));
    }

    @Override
    protected void onArrayOfBaseType(int dims, int baseChar) {
        onPair(dims, TypeRefFactory.arrayTag(baseChar));
    }
}
