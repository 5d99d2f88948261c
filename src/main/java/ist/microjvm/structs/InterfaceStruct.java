/*
 * Extends the type struct fields with one int field, written by setSuperInterfaces at the struct
 * start plus 16.
 */
package ist.microjvm.structs;

import com.bravetor.soar.loader.io.SlotBuffer;

/**
 * Interface struct: super interface list at 16; ends at 24.
 */
public class InterfaceStruct extends TypeStruct {

    public static final int SUPER_INTERFACES = 16;
    public static final int SIZE = 24;

    public static void setSuperInterfaces(SlotBuffer b, int start, int v) {
        b.putInt(start + SUPER_INTERFACES, v);
    }
}
