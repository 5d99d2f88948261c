/*
 * Common layout of type structs. The class, interface and array structs inherit these offsets and
 * add their own fields from 16 onward.
 */
package ist.microjvm.structs;

import com.bravetor.soar.loader.io.SlotBuffer;

/**
 * Layout of a type struct in the image: 8-byte entry header, annotation index at 8, flags byte at 12, name byte at
 * 13, interface method count (u16) at 14. The setters write at {@code structStart + FIELD}.
 */
public class TypeStruct {

    public static final int ANNOTATION_INDEX = 8;
    public static final int FLAGS = 12;
    public static final int NAME = 13;
    public static final int METHODS = 14;

    protected TypeStruct() {
    }

    /** Header word of a struct holding {@code n} index slots. */
    public static int encode(int n) {
        // Shifts the count left by three bits, so 5 slots give 40; the low three bits stay free,
        // matching the 8-byte alignment.
        return n << 3;
    }

    public static int entryHeaderSize() {
        return 8;
    }

    public static boolean hasAnnotationIndex() {
        return true;
    }

    /**
     * Returns the same value as ANNOTATION_INDEX, 8, which is directly after the entry header.
     */
    public static int annotationIndexOffset() {
        return ANNOTATION_INDEX;
    }

    public static void setFlags(SlotBuffer b, int start, byte flags) {
        b.putByte(start + FLAGS, flags);
    }

    public static void setAnnotationIndex(SlotBuffer b, int start, int v) {
        b.putInt(start + ANNOTATION_INDEX, v);
    }
}
