/*
 * Offsets for class structs, placed right after the type struct fields; each setter writes an int
 * at the struct start plus its offset.
 */
package ist.microjvm.structs;

import com.bravetor.soar.loader.io.SlotBuffer;

/**
 * Class struct: instance size at 16, super type at 20; an abstract class ends at 24.
 */
public class ClassStruct extends TypeStruct {

    public static final int INSTANCE_SIZE = 16;
    public static final int SUPER_TYPE = 20;
    /**
     * Static fields are hidden, not overridden: ConcreteClassStruct.SIZE is 36 while this stays
     * 24.
     */
    public static final int SIZE = 24;

    public static void setInstanceSize(SlotBuffer b, int start, int v) {
        b.putInt(start + INSTANCE_SIZE, v);
    }

    public static void setSuperType(SlotBuffer b, int start, int v) {
        b.putInt(start + SUPER_TYPE, v);
    }
}
