/*
 * Offsets and setters for an array type struct, which continues the common type struct fields that
 * end at 16.
 */
package ist.microjvm.structs;

import com.bravetor.soar.loader.io.SlotBuffer;

/**
 * Array type struct: at 16 either the primitive tag (byte) or the element type (relative address); ends at 20.
 */
public class ArrayTypeStruct extends TypeStruct {

    public static final int PRIMITIVE_TAG = 16;
    /**
     * Shares offset 16 with PRIMITIVE_TAG, so a struct holds one or the other, and the second
     * write overwrites the first.
     */
    public static final int ELEMENT_TYPE = 16;
    public static final int SIZE = 20;

    public static void setPrimitiveTag(SlotBuffer b, int start, byte tag) {
        b.putByte(start + PRIMITIVE_TAG, tag);
    }

    public static void setElementType(SlotBuffer b, int start, int v) {
        b.putInt(start + ELEMENT_TYPE, v);
    }
}
