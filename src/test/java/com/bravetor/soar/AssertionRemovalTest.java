/*
 * Compiles small Java sources, runs the resolver on them and inspects the bytes of the generated
 * methods. It checks that javac's assert instructions become zero bytes (nops) by default and stay
 * when executeAssertions is set, and it checks the warnings for an assert shape that cannot be
 * removed and for an unsupported opcode.
 */
package com.bravetor.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The assertion code javac writes becomes nops, unless executeAssertions is set. */
class AssertionRemovalTest {

    /**
     * The name under which the code of p.A.main(String[]) is looked up in the image.
     */
    static final String MAIN = "_java_Lp_A_method_main_[Ljava_lang_String_V";

    @TempDir
    File tmp;

    private static void assertNops(byte[] code, int from, int to) {
        // Zero is the nop opcode, and the range excludes to, so assertNops(code, 3, 23) checks
        // bytes 3 to 22.
        for (int i = from; i < to; i++) {
            assertEquals(0, code[i], "nop at " + i);
        }
    }

    @Test
    void assertionsRemovedByDefaultAndKeptOnRequest() throws Exception {
        File app = SoarRun.compile(new File(tmp, "app"), Map.of("p/A.java", "package p; public class A {"
                + " static int r; public static void main(String[] args) { int x = args.length;"
                + " assert x > 0 : \"msg\"; Object y = args; assert y != null; r = x; } }"));
        // 0: aload_0 arraylength istore_1, 3-22: first assert, 23: aload_0 astore_2, 25-42: second, 43: iload_1
        SoarRun r = SoarRun.run(new File(tmp, "out"), t -> t.setMainClass("p.A"), SoarRun.runtime(), app);
        assertNull(r.failure, r.log());
        assertFalse(r.log().contains("SOAR-L56"), r.log());
        // <clinit> only sets the assertion flag, in 17 bytes: ldc 2, invokevirtual 3, ifne 3,
        // iconst_1 1, goto 3, iconst_0 1, putstatic 3, return 1.
        byte[] main = SoarRun.code(r.image, MAIN), clinit = SoarRun.code(r.image, "_java_Lp_A_method_<clinit>_V");
        // 0x2a is aload_0 and 0x1b is iload_1: the instructions around each assert must stay in
        // place.
        assertEquals(0x2a, main[0]);
        assertNops(main, 3, 23);
        assertEquals(0x2a, main[23]);
        assertNops(main, 25, 43);
        assertEquals(0x1b, main[43]);
        assertEquals(17, clinit.length);
        // Every byte except the final return at 16 becomes a nop.
        assertNops(clinit, 0, 16);

        SoarRun k = SoarRun.run(new File(tmp, "kept"), t -> {
            t.setMainClass("p.A");
            t.setExecuteAssertions(true);
        }, SoarRun.runtime(), app);
        assertNull(k.failure, k.log());
        assertTrue(k.log().contains("SOAR-L56: Java assertions are enabled"), k.log());
        main = SoarRun.code(k.image, MAIN);
        clinit = SoarRun.code(k.image, "_java_Lp_A_method_<clinit>_V");
        // With assertions kept, each assert still starts with getstatic (0xb2) at 3 and ends with
        // athrow (0xbf) at 22 and 42.
        assertEquals((byte) 0xb2, main[3]);
        assertEquals((byte) 0xbf, main[22]);
        assertEquals((byte) 0xbf, main[42]);
        // ldc (0x12) at 0 and putstatic (0xb3) at 13 match the <clinit> offsets listed above.
        assertEquals(0x12, clinit[0]);
        assertEquals((byte) 0xb3, clinit[13]);
    }

    @Test
    void bothJavacPatterns() throws Exception {
        // The 140 literals add 140 String and 140 Utf8 entries, 280 in all. The class constant
        // then comes after index 255 and must be loaded with the three-byte ldc_w.
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 140; i++) {
            big.append(i == 0 ? "" : ",").append("\"s").append(i).append('"');
        }
        // the literals fill the pool first: <clinit> loads the class with ldc_w; the nested class loads its outer
        // class; the jump of the assert in the then-branch targets the end of the else-branch
        File app = SoarRun.compile(new File(tmp, "app"), Map.of("p/A.java", "package p; public class A {"
                + " static int r; static String[] big() { return new String[] {" + big + "}; }"
                + " public static void main(String[] args) { int x = args.length;"
                + " if (x > 1) { assert x > 2; } else { r = 5; } new In().run(x); }"
                + " static class In { void run(int x) { assert x != 3; r += x; } } }"));
        SoarRun r = SoarRun.run(new File(tmp, "out"), t -> t.setMainClass("p.A"), SoarRun.runtime(), app);
        assertNull(r.failure, r.log());
        byte[] clinit = SoarRun.code(r.image, "_java_Lp_A_method_<clinit>_V");
        // One byte longer than the 17 in the first test, because ldc_w takes 3 bytes instead of 2.
        assertEquals(18, clinit.length, "ldc_w, invokevirtual, ifne, iconst_1, goto, iconst_0, putstatic, return");
        assertNops(clinit, 0, 17);
        byte[] inner = SoarRun.code(r.image, "_java_Lp_A$In_method_<clinit>_V");
        assertEquals(17, inner.length);
        assertNops(inner, 0, 16);
        // 3: iload_1 iconst_1 if_icmple 27; 8: getstatic, 11: ifne 31, 14-26: test and throw; 27: iconst_5 putstatic
        byte[] main = SoarRun.code(r.image, MAIN);
        // 0xa4 is if_icmple, the test of the then-branch, which must survive.
        assertEquals((byte) 0xa4, main[5]);
        assertNops(main, 8, 11);
        assertEquals((byte) 0xa7, main[11], "the jump becomes a goto to the code after the else-branch");
        // Reads the two offset bytes as a signed big-endian value: 20 from the goto at 11 lands at
        // 31, past the else-branch.
        assertEquals(20, main[12] << 8 | main[13] & 0xff);
        assertNops(main, 14, 27);
        assertEquals(0x08, main[27]);
        byte[] run = SoarRun.code(r.image, "_java_Lp_A$In_method_run_IV");
        // The whole assert at the start of run is removed, so its first kept instruction is
        // getstatic at 19.
        assertNops(run, 0, 19);
        assertEquals((byte) 0xb2, run[19], "getstatic r");
    }

    @Test
    void unknownShapeAndUnknownOpcode() throws Exception {
        File app = SoarRun.compile(new File(tmp, "app"), Map.of(
                "p/A.java", "package p; public class A { public static void main(String[] args) {"
                        + " B.f(args.length); C.z(); } }",
                "p/B.java", "package p; class B { static void f(int x) {"
                        + " assert x > 0 : switch (x) { case -1 -> throw new Error(); default -> \"m\"; }; } }",
                "p/C.java", "package p; class C { static int z() { return 4660; } }"));
        // sipush 4660, ireturn: the return becomes the reserved opcode breakpoint (0xca)
        File c = new File(app, "p/C.class");
        byte[] b = Files.readAllBytes(c.toPath());
        // Looks for sipush 0x1234 (4660) followed by ireturn; i + 3 < b.length keeps all four
        // reads in bounds, and every match is patched.
        for (int i = 0; i + 3 < b.length; i++) {
            if (b[i] == 0x11 && b[i + 1] == 0x12 && b[i + 2] == 0x34 && b[i + 3] == (byte) 0xac) {
                b[i + 3] = (byte) 0xca;
            }
        }
        Files.write(c.toPath(), b);
        String log = SoarRun.run(new File(tmp, "out"), t -> t.setMainClass("p.A"), SoarRun.runtime(), app).log();
        // A switch expression with a throw in the assert message is a shape the remover does not
        // handle, which gives L57; the patched opcode gives L65.
        assertTrue(log.contains("SOAR-L57: Assertion code cannot be removed in method 'p.B.f(int)'."), log);
        assertTrue(log.contains("SOAR-L65: Unsupported bytecode instruction 'breakpoint' in method 'p.C.z()'."), log);
        log = SoarRun.run(new File(tmp, "kept"), t -> {
            t.setMainClass("p.A");
            t.setExecuteAssertions(true);
        }, SoarRun.runtime(), app).log();
        // With assertions kept nothing is removed, so the unknown shape raises no warning.
        assertFalse(log.contains("SOAR-L57"), log);
    }
}
