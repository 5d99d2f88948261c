/*
 * Builds one small application once, runs the soar task on it, and checks the resulting log and
 * image in the tests that follow. build() compiles eight sources against the runtime, deletes
 * Gone.class so that one reference cannot be resolved, and parses the image into the shared Image.
 * The assertions read that Image by symbol name and byte offset. The error test reuses the
 * compiled classes with bad main classes and classpaths, and each case expects one exact message.
 * Image rebuilds the addressable data by joining the file's sections at their alignments, which
 * are the same offsets the symbol values refer to.
 */
package com.bravetor.soar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Resolve and compile a standalone application from the Ant task. */
class StandaloneBuildTest {

    @TempDir
    static File tmp;
    static File app;
    static SoarRun run;
    static Image image;

    @BeforeAll
    static void build() throws IOException {
        // Main reaches Box only through Shape and Base. Unused is never referenced from Main, and
        // Gone is referenced only from a branch that never runs. Hidden and Instance exist for the
        // main-method checks below.
        app = SoarRun.compile(new File(tmp, "app"), Map.of(
                "p/Main.java", "package p; public class Main {"
                        + " static int count; static final long[] TABLE; int inst;"
                        + " static { TABLE = new long[4]; count = 3; }"
                        + " public static void main(String[] args) {"
                        + "  Shape s = new Box(count); Main m = new Main(); m.inst = s.size(); TABLE[1] = m.inst;"
                        + "  if (count < 0) Gone.touch(); } }",
                "p/Shape.java", "package p; public interface Shape { int size(); }",
                "p/Base.java", "package p; public abstract class Base implements Shape {"
                        + " long weight; protected void finalize() { } }",
                "p/Box.java", "package p; public class Box extends Base { private final int side;"
                        + " public Box(int side) { this.side = side; } public int size() { return side * side; } }",
                "p/Unused.java", "package p; public class Unused { static void f() { new Box(1); } }",
                "p/Gone.java", "package p; public class Gone { static void touch() { } }",
                "p/Hidden.java", "package p; public class Hidden { static void main(String[] a) { } }",
                "p/Instance.java", "package p; public class Instance { public void main(String[] a) { } }"));
        // Deleting the compiled Gone leaves Main with a reference the task cannot find on the
        // classpath; setup fails if the delete does not succeed.
        assertTrue(new File(app, "p/Gone.class").delete());
        run = SoarRun.run(new File(tmp, "out"), t -> t.setMainClass("p.Main"), SoarRun.runtime(), app);
        // The log is passed as the failure message, so a failed build shows everything the task
        // reported.
        assertNull(run.failure, run.log());
        image = new Image(run.image);
    }

    @Test
    void loadsTheReachableClosureAndWritesImageAndMap() throws IOException {
        Set<String> loaded = new TreeSet<>();
        for (String line : run.log) {
            // A line such as "Loaded type p.Box" splits into three words, and the third is the
            // type name.
            if (line.startsWith("Loaded type ")) loaded.add(line.split(" ")[2]);
        }
        // The loaded set must equal this list exactly, so Unused, Gone and any runtime class that
        // is not reached must not appear.
        assertEquals(new TreeSet<>(Arrays.asList("p.Main", "p.Shape", "p.Base", "p.Box", "java.lang.Object",
                "java.lang.String", "java.lang.Class", "java.lang.System", "java.lang.Error", "java.lang.Throwable",
                "com.bravetor.soar.rt.Boot", "com.bravetor.soar.rt.Runtime", "com.bravetor.soar.rt.Helper")), loaded);
        assertTrue(run.log.contains("Ignored type p.Gone (not found in classpath)"), run.log());
        assertTrue(SoarRun.read(run.map).contains("<type descriptor=\"p.Box\""), SoarRun.read(run.map));

        for (String s : new String[] { "Lp_Main_type", "Lp_Shape_type", "Lp_Base_type", "Lp_Box_type",
                "Lp_Main_method_main_[Ljava_lang_String_V", "Lp_Main_method_<clinit>_V", "Lp_Main_method_<init>_V",
                "Lp_Box_method_<init>_IV", "Lp_Box_method_size_I", "Lp_Main_field_count", "Lp_Main_field_TABLE",
                "types", "methods", "fields", "entry_point", "statics_BT4_start", "statics_Ref_end" }) {
            // Every image symbol carries the _java_ prefix in front of the mangled type, method or
            // field name.
            assertNotNull(image.symbols.get("_java_" + s), s);
        }
        // Unused is compiled but unreachable, so no type entry is written for it.
        assertNull(image.symbols.get("_java_Lp_Unused_type"));
        // statics: count in BT4, TABLE in Ref, between their section markers
        assertEquals(image.value("_java_statics_BT4_start"), image.value("_java_Lp_Main_field_count"));
        assertEquals(image.value("_java_statics_Ref_start"), image.value("_java_Lp_Main_field_TABLE"));
        // The Ref section is 4 bytes, a single reference slot, so TABLE is the only reference
        // static in the image.
        assertEquals(4, image.value("_java_statics_Ref_end") - image.value("_java_statics_Ref_start"));
        // each kept method's code: length, then the bytecode as javac wrote it (nothing to rewrite here)
        int main = image.value("_java_Lp_Main_method_main_[Ljava_lang_String_V");
        assertEquals(main, image.value("_java_entry_point"));
        int length = image.data.getInt(main);
        // A method symbol's size is the code length plus the 4-byte length word in front of it.
        assertEquals(image.symbols.get("_java_Lp_Main_method_main_[Ljava_lang_String_V")[1], length + 4);
        byte[] code = Arrays.copyOfRange(image.bytes, main + 4, main + 4 + length);
        byte[] classfile = Files.readAllBytes(new File(app, "p/Main.class").toPath());
        // Finding these bytes inside Main.class at a positive offset shows they were copied from
        // the class file unchanged.
        assertTrue(indexOf(classfile, code) > 0, "main's code is not javac's");
    }

    /** Flags: 4 abstract, 2 interface, 0x10 static initializer, 0x20 no finalize()/writeReplace() up to the root. */
    @Test
    void typeTableHoldsFlagsAndSizes() {
        // Main expects 0x10 for its static initializer plus 0x20, since neither Main nor Object
        // declares finalize().
        assertEquals(0x30, image.flags("Lp_Main_type"));
        // Shape expects 0x04 for abstract plus 0x02 for interface, with no 0x20.
        assertEquals(0x06, image.flags("Lp_Shape_type"));
        // Base declares finalize(), so it lacks 0x20 and keeps only the abstract flag.
        assertEquals(0x04, image.flags("Lp_Base_type"));
        // Box inherits finalize() from Base, so no flag is expected.
        assertEquals(0x00, image.flags("Lp_Box_type"));
        assertEquals(0x20, image.flags("Ljava_lang_Object_type"));
        // instance size (header 8, fields aligned on their size) at 16, super type at 20
        assertEquals(12, image.data.getInt(image.value("_java_Lp_Main_type") + 16));
        // Base's long weight is aligned to 8, so it starts right after the 8-byte header and the
        // size is 16.
        assertEquals(16, image.data.getInt(image.value("_java_Lp_Base_type") + 16));
        // Box adds its int side to Base's 16, giving 20.
        assertEquals(20, image.data.getInt(image.value("_java_Lp_Box_type") + 16));
        assertEquals(image.value("_java_Lp_Base_type"), image.data.getInt(image.value("_java_Lp_Box_type") + 20));
        // static initializer at 32; interface: instance method count at 14
        assertEquals(image.value("_java_Lp_Main_method_<clinit>_V"), image.data.getInt(image.value("_java_Lp_Main_type") + 32));
        // Shape declares the single instance method size(), and the count is read as a short.
        assertEquals(1, image.data.getShort(image.value("_java_Lp_Shape_type") + 14));
        // concrete entries (index slot + 36) come before the abstract ones (slot 4 + 24)
        int abstracts = image.value("_java_types_abstract");
        // _java_types_abstract marks where the abstract entries begin in the table.
        assertTrue(image.value("_java_Lp_Box_type") < abstracts && image.value("_java_Lp_Base_type") > abstracts);
        // The word just before an entry, its index slot, is expected to be 8 for Box and 4 for
        // Base.
        assertEquals(8, image.data.getInt(image.value("_java_Lp_Box_type") - 4));
        assertEquals(4, image.data.getInt(image.value("_java_Lp_Base_type") - 4));
        int shape = image.value("_java_Lp_Shape_type"), base = image.value("_java_Lp_Base_type");
        // Shape and Base are adjacent abstract entries of 4 + 24 = 28 bytes each, so their
        // addresses differ by 28 in either order.
        assertEquals(28, Math.abs(base - shape));
        // arrays: [J holds its primitive tag, [[C and [Ljava/lang/String; the relative address of their element
        assertEquals(11, image.bytes[image.value("_java_array_AJ") + 16]);
        int chars2 = image.value("_java_array_AAC");
        // The word at +16 is relative to its own position: an entry at 1000 holding -200 gives
        // 1000 + 16 - 200 = 816, which must be the char[] entry.
        assertEquals(image.value("_java_array_AC"), chars2 + 16 + image.data.getInt(chars2 + 16));
        int strings = image.value("_java_array_ALjava_lang_String");
        assertEquals(image.value("_java_Ljava_lang_String_type"), strings + 16 + image.data.getInt(strings + 16));
    }

    @Test
    void entryPointAndClasspathErrorsFailTheBuild() throws IOException {
        File rt = SoarRun.runtime();
        File out = new File(tmp, "bad");
        // With no main class set the task fails with C103; every run in this test reuses the same
        // output directory.
        assertFailure("SOAR-C103: Missing entry point class.", SoarRun.run(out, t -> { }, rt, app));
        assertFailure("SOAR-C104: Main class 'p.Nope' cannot be found.", SoarRun.run(out, t -> t.setMainClass("p.Nope"), rt, app));
        // a main that is not public, not static, or not main(String[])
        for (String c : new String[] { "p.Hidden", "p.Instance", "p.Shape" }) {
            assertFailure("SOAR-C105: Main class '" + c + "' has no public static main(String[]) method.",
                    SoarRun.run(out, t -> t.setMainClass(c), rt, app));
        }
        File missing = new File(tmp, "missing");
        // A classpath entry that does not exist fails the build with L59, which names its absolute
        // path.
        assertFailure("SOAR-L59: Classpath file [" + missing.getAbsolutePath() + "] does not exist.",
                SoarRun.run(out, t -> t.setMainClass("p.Main"), rt, app, missing));
        // None of the failed runs may leave an image file behind.
        assertTrue(!new File(out, "app").exists());
    }

    private static void assertFailure(String message, SoarRun r) {
        // The exception message must also appear, word for word, as a line in the task's log.
        assertNotNull(r.failure, r.log());
        assertEquals(message, r.failure.getMessage());
        assertTrue(r.log.contains(message), r.log());
    }

    private static int indexOf(byte[] in, byte[] part) {
        // Checks every start offset in turn and returns the first match or -1; an empty part
        // matches at 0.
        for (int i = 0; i + part.length <= in.length; i++) {
            if (Arrays.equals(in, i, i + part.length, part, 0, part.length)) return i;
        }
        return -1;
    }

    /** The image file: sections laid out from 0, each aligned; symbols name → {value, size, kind}. */
    static final class Image {
        /**
         * Maps each name to {value, size, kind}, where the value is an offset into bytes.
         */
        final Map<String, int[]> symbols = new HashMap<>();
        final byte[] bytes;
        final ByteBuffer data;

        Image(File f) throws IOException {
            try (DataInputStream in = new DataInputStream(Files.newInputStream(f.toPath()))) {
                byte[] magic = new byte[4];
                in.readFully(magic);
                assertArrayEquals("SOAR".getBytes(), magic);
                // One byte selects the data's byte order, with 1 meaning little endian; the header
                // counts and section sizes are still read big endian by DataInputStream.
                ByteOrder order = in.readByte() == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
                int sections = in.readInt(), count = in.readInt();
                java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
                for (int i = 0; i < sections; i++) {
                    // The section name is read only to advance the stream.
                    in.readUTF();
                    int alignment = in.readInt();
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    while (all.size() % alignment != 0) all.write(0);
                    all.write(b);
                }
                for (int i = 0; i < count; i++) {
                    // Array initializers evaluate left to right, so the three ints are stored in
                    // file order as value, size, kind.
                    symbols.put(in.readUTF(), new int[] { in.readInt(), in.readInt(), in.readInt() });
                }
                bytes = all.toByteArray();
                // data reads multi-byte values in the image's own byte order; it wraps bytes, so
                // both views see the same content.
                data = ByteBuffer.wrap(bytes).order(order);
            }
        }

        int value(String name) {
            int[] s = symbols.get(name);
            // A missing symbol fails the test with its name rather than throwing a
            // NullPointerException.
            assertNotNull(s, name);
            return s[0];
        }

        int flags(String type) {
            // The flags byte sits 12 bytes into a type entry and is masked to the range 0 to 255.
            return bytes[value("_java_" + type) + 12] & 0xFF;
        }
    }
}
