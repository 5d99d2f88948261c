/*
 * Static wrappers that write byte, char, short and int values into a SlotBuffer at a given offset.
 */
package ist.microjvm.memory;

import com.bravetor.soar.loader.io.SlotBuffer;

/**
 * Stores values into a {@link SlotBuffer} in the target byte order.
 */
public final class SlotWriter {

    private SlotWriter() {
    }

    public static void putByte(SlotBuffer b, int off, byte v) {
        b.putByte(off, v);
    }

    public static void putChar(SlotBuffer b, int off, char v) {
        // A char goes through putShort, so it takes the same two bytes as a short.
        b.putShort(off, v);
    }

    public static void putShort(SlotBuffer b, int off, short v) {
        b.putShort(off, v);
    }

    public static void putInt(SlotBuffer b, int off, int v) {
        b.putInt(off, v);
    }
}
