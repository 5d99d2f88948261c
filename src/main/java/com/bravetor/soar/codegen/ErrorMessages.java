/*
 * Builds the compiler's fatal errors as one mutable object. Each helper stores a numbered code and
 * its arguments, then returns the same instance so it can be handed straight to an error handler.
 * The inherited error type turns the code into text through the template array and the prefix.
 */
package com.bravetor.soar.codegen;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.SoarError;

/**
 * Errors of the compiler; each method sets code and args and returns this.
 */
public class ErrorMessages extends SoarError {

    private static final long serialVersionUID = 1L;

    /** Templates indexed by code; a backslash and a digit N stand for argument N. */
    public static final String[] messages = new String[110];
    static {
        // Only codes 101 to 107 have templates. Every other slot of the 110-entry array stays
        // null, so a code outside that set has no text.
        messages[101] = "Unaligned type entry\\0.";
        messages[102] = "Undefined symbol '\\0'.";
        messages[103] = "Missing entry point class.";
        messages[104] = "Main class '\\0' cannot be found.";
        messages[105] = "Main class '\\0' has no public static main(String[]) method.";
        messages[106] = "Type of '\\0' is not compatible with constant '\\1'.";
        messages[107] = "'\\0' required by the compiler cannot be found.";
    }

    public ErrorMessages() {
        // Every error of this class is fatal.
        fatal = true;
    }

    @Override
    public String[] getMessages() {
        return messages;
    }

    @Override
    protected @Nullable String getPrefix() {
        return "SOAR-C";
    }

    /**
     * Passes the detail as argument 0 only. The Relocator uses this with code 102 for undefined
     * symbols.
     */
    public ErrorMessages error(int code, String detail) {
        return set(code, detail);
    }

    public ErrorMessages missingMainClass() {
        return set(103);
    }

    public ErrorMessages mainClassNotFound(String className) {
        return set(104, className);
    }

    public ErrorMessages mainMethodNotFound(String className) {
        return set(105, className);
    }

    public ErrorMessages inlineTypeMismatch(String member, String constant) {
        return set(106, member, constant);
    }

    /**
     * Overwrites both code and args, so calling a second helper on one instance replaces the first
     * error entirely.
     */
    private ErrorMessages set(int code, String... args) {
        this.code = code;
        this.args = args;
        return this;
    }
}
