/*
 * Checks ImageLayout and ImageBuffer against a real image built by the soar task. The test
 * compiles a class with one static of each storage size. It parses the image file directly to get
 * the section ranges and count the type symbols. It then loads the image through SymbolAccess and
 * compares the layout's getters with those figures. Finally it allocates two ImageBuffers, checks
 * their size, address, alignment and registration, and releases them.
 */
package ist.microjvm.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import SOAR2R.linker.symbols.Symbols;
import SOAR2R.linker.symbols.access.SymbolAccess;

import com.bravetor.soar.SoarRun;

class ImageLayoutTest {

    @TempDir
    File tmp;

    @Test
    void answersTheLayoutOfACompiledImage() throws Exception {
        // There is one static each of byte, short, int, long and reference, so every statics
        // section holds a field to check.
        File app = SoarRun.compile(new File(tmp, "app"), Map.of("p/A.java", "package p; public class A {"
                + " static byte b; static short s; static int i; static long l; static Object o;"
                + " public static void main(String[] args) { b = 1; s = 2; i = 3; l = 4; o = \"x\"; } }"));
        SoarRun r = SoarRun.run(new File(tmp, "out"), t -> t.setMainClass("p.A"), SoarRun.runtime(), app);
        assertNull(r.failure, r.log());

        // Section bases and sizes, and the type symbols, read from the file as the relocator lays it out.
        Map<String, int[]> sections = new HashMap<>();
        int types = 0;
        try (DataInputStream in = new DataInputStream(new FileInputStream(r.image))) {
            // Skips the 4-byte magic and the byte-order byte.
            in.skipBytes(5);
            int n = in.readInt(), symbols = in.readInt(), base = 0;
            for (int k = 0; k < n; k++) {
                String name = in.readUTF();
                int align = in.readInt(), size = in.readInt();
                // Rounds base up to the alignment, as Image does: base 10 with alignment 8 gives
                // (10 + 7) / 8 * 8 = 16.
                base = (base + align - 1) / align * align;
                sections.put(name, new int[] { base, base + size });
                base += size;
                in.skipBytes(size);
            }
            for (int k = 0; k < symbols; k++) {
                String name = in.readUTF();
                // Skips the value, size and kind, which are three 4-byte ints.
                in.skipBytes(12);
                // Only type-entry symbols are counted; array entries are named with _java_array_
                // and so are left out.
                if (name.startsWith("_java_L") && name.endsWith("_type")) types++;
            }
        }

        SymbolAccess.load(r.image);
        ImageLayout layout = new ImageLayout();
        int[][] statics = { { layout.getBt1Start(), layout.getBt1End() }, { layout.getBt2Start(), layout.getBt2End() },
                { layout.getBt4Start(), layout.getBt4End() }, { layout.getBt8Start(), layout.getBt8End() },
                { layout.getRefStart(), layout.getRefEnd() } };
        List<String> names = List.of("BT1", "BT2", "BT4", "BT8", "Ref");
        for (int k = 0; k < 5; k++) {
            assertArrayEquals(sections.get("statics_" + names.get(k)), statics[k], names.get(k));
            // The k-th letter of bsilo names the field expected in the k-th section, from b in BT1
            // through o in Ref.
            int field = Symbols.valueOf(SymbolAccess.lookup("_java_Lp_A_field_" + "bsilo".charAt(k)));
            assertTrue(statics[k][0] <= field && field < statics[k][1], names.get(k) + " field at " + field);
        }
        assertArrayEquals(sections.get("types"), new int[] { layout.getTableStart(), layout.getTableEnd() });
        assertEquals(layout.getTableEnd() - layout.getTableStart(), layout.getTableSize());
        assertEquals(types, layout.getClassCount());
        // Each of these tables is taken as one 4-byte word followed by 4 bytes per entry, so a
        // size of 44 means 10 entries.
        assertEquals((Symbols.sizeOf(SymbolAccess.lookup("_java_methods")) - 4) / 4, layout.getMethodCount());
        assertEquals((Symbols.sizeOf(SymbolAccess.lookup("_java_strings")) - 4) / 4, layout.getStringCount());
        assertTrue(layout.getStringCount() > 0 && layout.getMethodCount() > 0);
        // Looking up a symbol the image lacks yields a value of 0.
        assertEquals(0, Symbols.valueOf(SymbolAccess.lookup("_java_no_such_symbol")));

        // The buffer covers the image data up to the end of the statics; its addresses are its own.
        ImageBuffer buffer = new ImageBuffer(), other = new ImageBuffer();
        // The buffer's data covers the image from offset 0 to the end of statics_Ref.
        assertEquals(sections.get("statics_Ref")[1], buffer.data.length);
        assertTrue(Arrays.asList(ImageRegistry.getLayouts()).contains(buffer));
        int base = buffer.toAddress(0);
        // The buffer's address must lie at or past the end of the metadata section and on a
        // 16-byte boundary.
        assertTrue(base >= sections.get("metadata")[1] && base % 16 == 0, "buffer at " + base);
        // Two live buffers must be at least one buffer length apart.
        assertTrue(Math.abs(other.toAddress(0) - base) >= buffer.data.length, "buffers overlap");
        // The buffer getters return the layout's offsets shifted by the buffer's base address.
        assertEquals(base + layout.getBt4Start(), buffer.getBt4Start());
        assertEquals(base + layout.getRefEnd(), buffer.getRefEnd());
        assertEquals(base, buffer.toAddress(0));

        byte[] data = buffer.data;
        // free() clears data; the array is kept in a local so its address can still be checked
        // afterwards.
        buffer.free();
        assertNull(buffer.data);
        assertNotEquals(base, SymbolAccess.locate(data).address(), "released buffer keeps its address");
        // A second free() on the same buffer must not throw.
        buffer.free();
        other.free();
    }
}
