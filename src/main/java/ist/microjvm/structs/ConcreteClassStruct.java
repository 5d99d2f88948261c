/*
 * Offsets for a concrete class struct, continuing after ClassStruct's 24 bytes; each setter writes
 * at the struct start plus its offset.
 */
package ist.microjvm.structs;

import com.bravetor.soar.loader.io.SlotBuffer;

/**
 * Concrete class struct: interface table at 24, virtual table start (u16) at 28 and size (u16) at 30, static
 * initializer at 32; ends at 36.
 */
public class ConcreteClassStruct extends ClassStruct {

    public static final int INTERFACE_TABLE = 24;
    public static final int VIRTUAL_TABLE = 28;
    public static final int VIRTUAL_TABLE_SIZE = 30;
    public static final int STATIC_INITIALIZER = 32;
    /**
     * Hides ClassStruct.SIZE, so code that names ClassStruct.SIZE still gets 24.
     */
    public static final int SIZE = 36;

    public static void setInterfaceTable(SlotBuffer b, int start, int v) {
        b.putInt(start + INTERFACE_TABLE, v);
    }

    public static void setVirtualTable(SlotBuffer b, int start, int v) {
        // The virtual table start is stored as a 16-bit field and must fit in that width, as must
        // the size written at offset 30.
        b.putShort(start + VIRTUAL_TABLE, v);
    }

    public static void setVirtualTableSize(SlotBuffer b, int start, int v) {
        b.putShort(start + VIRTUAL_TABLE_SIZE, v);
    }

    public static void setStaticInitializer(SlotBuffer b, int start, int v) {
        b.putInt(start + STATIC_INITIALIZER, v);
    }
}
