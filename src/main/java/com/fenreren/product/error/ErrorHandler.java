/*
 * Collects a run's problems. Errors pass through error, which counts them and keeps the text of
 * the first; warnings are counted and printed directly. A message's text falls back to the
 * exception class name when it has none. All output goes through print, which subclasses override
 * to route lines by level.
 */
package com.fenreren.product.error;

import SOAR2R.lang.annotation.Nullable;

/**
 * The error sink of a run: records errors and warnings, counts the errors and prints everything through
 * {@link #print(int, String)}. The levels match Ant's message levels.
 */
public class ErrorHandler {

    /**
     * Levels passed to print; ERROR and WARNING are used here, and VERBOSE by log.
     */
    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;
    public static final int VERBOSE = 3;

    private int errorCount;
    private int warningCount;
    @Nullable private String firstError;

    /** Records an error. */
    public void report(ProductError e) {
        error(text(e));
    }

    /** Records an error found in a file, printed as {@code file: message}. */
    public void errorIn(@Nullable String file, ProductError e) {
        error(file == null ? text(e) : file + ": " + text(e));
    }

    /** Records a warning; warnings do not count for {@link #hasErrors()}. */
    public void reportWarning(ProductError e) {
        warningCount++;
        print(WARNING, text(e));
    }

    public boolean hasErrors() {
        return errorCount > 0;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getWarningCount() {
        return warningCount;
    }

    /** @return the text of the first error recorded, or null */
    @Nullable
    public String getFirstError() {
        return firstError;
    }

    /** Prints a verbose trace line. */
    public void log(String msg) {
        print(VERBOSE, msg);
    }

    /** Records a message without a location: an error when it is fatal, a warning otherwise. */
    public void visitSimple(ErrorMessage message) {
        if (message.isFatal()) {
            report(message);
        } else {
            reportWarning(message);
        }
    }

    /** Same as {@link #visitSimple}, prefixed by the parent's line, column and (when not already there) message. */
    public void visitWithParent(LocatedError parent, ErrorMessage message) {
        String text = text(message);
        if (parent.message != null && !text.startsWith(parent.message)) {
            text = parent.message + ": " + text;
        }
        text = parent.line + ":" + parent.column + ": " + text;
        if (message.isFatal()) {
            error(text);
        } else {
            warningCount++;
            print(WARNING, text);
        }
    }

    /** Prints a line; the default goes to the standard error stream. */
    protected void print(int level, String text) {
        System.err.println(text);
    }

    private void error(String text) {
        // Post-increment: only the call that finds the count at zero stores firstError, so later
        // errors never replace it.
        if (errorCount++ == 0) {
            firstError = text;
        }
        print(ERROR, text);
    }

    private static String text(ProductError e) {
        String message = e.getMessage();
        // A null message prints as the error's fully qualified class name.
        return message == null ? e.getClass().getName() : message;
    }
}
