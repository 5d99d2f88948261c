/*
 * Builds an exception message by joining its parts in order, with label i placed before part i
 * when a subclass supplies labels; the line, column, labels and special flag are fixed defaults
 * here that subclasses override.
 */
package com.fenreren.product.error;

/**
 * A message made of parts; part i is preceded by label i when there is one.
 */
public class ErrorMessage extends ProductError {

    private static final long serialVersionUID = 1L;

    /** Kind of message, free for subclasses. */
    protected int type;
    /** Parts of the message. */
    protected String[] messages = new String[0];

    public ErrorMessage() {
    }

    public ErrorMessage(String... messages) {
        this.messages = messages;
    }

    public int getLine() {
        return -1;
    }

    public int getColumn() {
        return -1;
    }

    public String[] getLabels() {
        return new String[0];
    }

    public boolean isSpecial() {
        return false;
    }

    @Override
    public String getMessage() {
        String[] labels = getLabels();
        StringBuilder b = new StringBuilder();
        // Parts beyond the end of the labels array get no label: labels {"", ": "} with parts
        // {"a", "b", "c"} give "a: bc".
        for (int i = 0; i < messages.length; i++) {
            if (i < labels.length && labels[i] != null) b.append(labels[i]);
            b.append(messages[i]);
        }
        return b.toString();
    }
}
