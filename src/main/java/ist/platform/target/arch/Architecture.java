/*
 * Describes the target and helps write entry headers. The byte order is the only setting; every
 * other answer is fixed.
 */
package ist.platform.target.arch;

import com.bravetor.soar.loader.io.SlotBuffer;

/**
 * The target: 32-bit addresses, compact entries, structs aligned on 8 bytes, byte order from the options.
 */
public class Architecture {

    public static final int ALIGNMENT = 8;

    public final boolean bigEndian;

    public Architecture(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    /** {@code "big"} gives a big-endian target; anything else (default {@code "little"}) a little-endian one. */
    public static Architecture forEndianness(String endianness) {
        // equalsIgnoreCase also accepts "BIG", and a null endianness gives little-endian.
        return new Architecture("big".equalsIgnoreCase(endianness));
    }

    /** Zeroes the 8-byte entry header at {@code absOff}. */
    public void prepareEntry(SlotBuffer b, int absOff) {
        b.putInt(absOff, 0);
        b.putInt(absOff + 4, 0);
    }

    /** Tag combined with the slot index of a non-compact entry; fits in the alignment bits. */
    public int getEntryTag() {
        return 1;
    }

    public boolean hasCompactEntries() {
        return true;
    }

    /** Offset of the class address inside the entry header. */
    public int getEntryAddressOffset() {
        return 4;
    }

    public boolean isAligned(int offset) {
        // Only multiples of 8 pass: 24 does, 20 does not.
        return offset % ALIGNMENT == 0;
    }

    /** Slot index of an entry id; never 0. */
    public int toSlotIndex(int id) {
        // Keeps the low 14 bits and adds 1, so ids 0 and 0x4000 both give 1, and every result lies
        // between 1 and 0x4000.
        return (id & 0x3FFF) + 1;
    }
}
