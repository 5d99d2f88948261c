/*
 * Labels for error trace messages; any trace part after the fourth gets no label.
 */
package com.fenreren.report.trace;

/**
 * Labels shared by all error traces: part 0 has none, the next parts are separated from the previous one.
 */
public final class TraceConstants {

    public static final String[] LABELS = { "", ": ", ": ", ": " };

    private TraceConstants() {
    }
}
