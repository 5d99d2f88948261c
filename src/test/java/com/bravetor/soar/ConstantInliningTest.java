/*
 * Checks that calls to the Constants getters with a literal key are replaced at build time by
 * loads of the values listed in p.constants.list. Each test compiles sources, adds the list next
 * to the classes through run, and builds an image with p.A as main class. The byte checks then
 * read the rewritten code of p.A.main back from the image by its symbol name. The last two tests
 * check the log for a value that does not parse as its getter's type, an undefined key and a key
 * that is not a literal.
 */
package com.bravetor.soar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import SOAR2R.linker.symbols.access.SymbolAccess;

/** Constant getter calls with a literal key become the constants of the {@code *.constants.list} files. */
class ConstantInliningTest {

    /**
     * Image symbol of p.A.main(String[]); SoarRun.code uses it to fetch the bytes of main from the
     * built image.
     */
    static final String MAIN = "_java_Lp_A_method_main_[Ljava_lang_String_V";

    /**
     * A fresh directory for each test, so the fixed app and out names never clash between tests.
     */
    @TempDir
    File tmp;

    /**
     * Compiles the sources into tmp/app and writes the constants list among those classes. It then
     * builds with the runtime ahead of app on the path, and returns a result that carries the
     * failure, if any, and the log.
     */
    private SoarRun run(Map<String, String> sources, String constants) throws Exception {
        File app = SoarRun.compile(new File(tmp, "app"), sources);
        SoarRun.write(app, "p.constants.list", constants);
        return SoarRun.run(new File(tmp, "out"), t -> t.setMainClass("p.A"), SoarRun.runtime(), app);
    }

    /**
     * Counts occurrences of part. Quoting makes dots and brackets in messages literal, and the -1
     * limit keeps trailing empty pieces, so a match at the very end still counts. For example
     * 'x.x' splits 'ax.xb' into two pieces, giving 1.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void getterCallsBecomeConstantsInTheImage() throws Exception {
        // Three getters of three types. main has no other reference to p.C, so the class value is
        // what names it.
        SoarRun r = run(Map.of("p/A.java", "package p; import com.bravetor.soar.rt.Constants; public class A {"
                + " static int n; static String s; static Class<?> c; public static void main(String[] args) {"
                + " n = Constants.getInt(\"app.count\"); s = Constants.getString(\"app.name\");"
                + " c = Constants.getClass(\"app.impl\"); } }",
                "p/C.java", "package p; public class C { }"),
                "# constants\napp.count=2\napp.name=Demo\napp.impl=p.C\n");
        assertNull(r.failure, r.log());
        byte[] code = SoarRun.code(r.image, MAIN);
        // ldc key (2) + invokestatic (3) + putstatic (3) each: now ldc_w of the constant, two nops, putstatic
        assertEquals(25, code.length);
        // The pool index after ldc_w and the field index after putstatic vary, so only the opcodes
        // and the nop bytes are compared at offsets 0, 8 and 16. Byte 24 is the return.
        for (int i = 0; i < 24; i += 8) {
            assertArrayEquals(new byte[] { 0x13, 0, 0, (byte) 0xb3 }, new byte[] { code[i], code[i + 3], code[i + 4],
                    code[i + 5] }, "statement at " + i);
        }
        // 0xb8 is the invokestatic opcode, so finding it here means a getter call was left in
        // main.
        for (byte b : code) {
            assertTrue(b != (byte) 0xb8, "a getter is still called");
        }
        // p.C is loaded only because of the class constant, since main never uses it directly.
        assertTrue(r.log().contains("Loaded type p.C from"), r.log());
        // ISO-8859-1 maps each byte to one char, so the raw data section can be searched for the
        // string value.
        assertTrue(new String(SymbolAccess.readSection(r.image, "data"), StandardCharsets.ISO_8859_1).contains("Demo"));
        // The symbol table must be loaded before entry can look up _java_inline_count. The first
        // value of that entry counts the rewritten calls: getInt, getString and getClass give 3.
        SymbolAccess.load(r.image);
        assertEquals(3, SymbolAccess.entry("_java_inline_count")[0], "one inline declaration per rewrite");
    }

    @Test
    void valuesTakeTheInstructionOfTheirType() throws Exception {
        // Builds 140 distinct literals, "s0" to "s139", joined by commas, for the array
        // initializer of the otherwise unused method big.
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 140; i++) {
            big.append(i == 0 ? "" : ",").append("\"s").append(i).append('"');
        }
        // the literals fill the pool first: the keys are loaded by ldc_w
        SoarRun r = run(Map.of("p/A.java", "package p; import com.bravetor.soar.rt.Constants; public class A {"
                + " static int i; static boolean z, t; static byte b; static char ch; static short sh; static long l;"
                + " static float f; static double d; static String s; static Class<?> c;"
                + " static String[] big() { return new String[] {" + big + "}; }"
                + " public static void main(String[] args) {"
                + " i = Constants.getInt(\"k.i\"); z = Constants.getBoolean(\"k.z\"); t = Constants.getBoolean(\"k.t\");"
                + " b = Constants.getByte(\"k.b\"); ch = Constants.getChar(\"k.ch\"); sh = Constants.getShort(\"k.sh\");"
                + " l = Constants.getLong(\"k.l\"); f = Constants.getFloat(\"k.f\"); d = Constants.getDouble(\"k.d\");"
                + " s = Constants.getString(\"k.s\"); c = Constants.getClass(\"k.c\"); } }"),
                "k.i=-70000\nk.z=false\nk.t=true\nk.b=-128\nk.ch=Z\nk.sh=-300\nk.l=9876543210\nk.f=1.5\nk.d=2.25\n"
                        + "k.s=Salut\nk.c=p.A\n");
        assertNull(r.failure, r.log());
        byte[] code = SoarRun.code(r.image, MAIN);
        // ldc_w key (3) + invokestatic (3) + putstatic (3) each
        byte[] ops = { 0x13, 0x03, 0x04, 0x10, 0x13, 0x13, 0x14, 0x13, 0x14, 0x13, 0x13 };
        // Eleven statements of 9 bytes each, plus the return, make 100 bytes.
        assertEquals(ops.length * 9 + 1, code.length);
        // Expected opcodes, in statement order. false and true become iconst_0 and iconst_1, and
        // -128 fits bipush. The long and the double take ldc2_w, and every other value, the char
        // and the short included, takes ldc_w.
        for (int k = 0; k < ops.length; k++) {
            // An opcode takes 1 byte for iconst (0x03, 0x04), 2 for bipush (0x10) and 3 for ldc_w
            // or ldc2_w. Nops fill the bytes up to at+5, and putstatic sits at at+6. For example
            // the byte statement, k=3, starts at 27: bipush at 27, its operand at 28, nops at 29
            // to 32, putstatic at 33.
            int at = 9 * k, size = ops[k] == 0x03 || ops[k] == 0x04 ? 1 : ops[k] == 0x10 ? 2 : 3;
            assertEquals(ops[k], code[at], "constant load of statement " + k);
            for (int j = at + size; j < at + 6; j++) {
                assertEquals(0, code[j], "nop padding of statement " + k);
            }
            assertEquals((byte) 0xb3, code[at + 6]);
        }
        assertEquals((byte) -128, code[28], "bipush operand");
        // the long entry added to the pool takes two slots: the float's entry follows it
        int li = (code[55] & 0xff) << 8 | code[56] & 0xff;
        assertEquals(li + 2, (code[64] & 0xff) << 8 | code[65] & 0xff);
        assertTrue(new String(SymbolAccess.readSection(r.image, "data"), StandardCharsets.ISO_8859_1).contains("Salut"));
    }

    @Test
    void badValuesAreReportedPerType() throws Exception {
        // Each row gives the getter suffix, the field type (also the key suffix) and a value that
        // cannot be read as that type. 128 and 40000 are outside the byte and short ranges, "ab"
        // has two chars, and "2,5" uses a comma as the decimal mark.
        String[][] bad = { { "Int", "int", "12x" }, { "Boolean", "boolean", "yes" }, { "Byte", "byte", "128" },
                { "Char", "char", "ab" }, { "Short", "short", "40000" }, { "Long", "long", "1.5" },
                { "Float", "float", "x" }, { "Double", "double", "2,5" } };
        Map<String, String> src = new LinkedHashMap<>();
        StringBuilder list = new StringBuilder(), main = new StringBuilder();
        // One class per type, so each error names its own method p.B<Type>.f(). main calls every
        // f, so p.A references each class.
        for (String[] t : bad) {
            src.put("p/B" + t[0] + ".java", "package p; public class B" + t[0] + " { static " + t[1]
                    + " v; static void f() { v = com.bravetor.soar.rt.Constants.get" + t[0] + "(\"k." + t[1] + "\"); } }");
            list.append("k.").append(t[1]).append('=').append(t[2]).append('\n');
            main.append(" B").append(t[0]).append(".f();");
        }
        src.put("p/A.java", "package p; public class A { public static void main(String[] args) {" + main + " } }");
        String log = run(src, list.toString()).log();
        for (String[] t : bad) {
            // Exactly one report per bad key. The file path inside the message depends on the temp
            // directory, so the value at its end is checked separately.
            assertEquals(1, count(log, "SOAR-L63: Constant 'k." + t[1] + "' cannot be loaded as type '" + t[1]
                    + "'. (Constant is required by method 'p.B" + t[0] + ".f()', but it is defined in file '"), log);
            assertTrue(log.contains("p.constants.list' with value '" + t[2] + "')."), log);
        }
    }

    @Test
    void undefinedAndNonLiteralKeys() throws Exception {
        // M asks for a key absent from the list. N forwards its parameter, so its key is not a
        // literal even though k.a is defined. Only the log is checked, not whether the build
        // failed.
        String log = run(Map.of("p/A.java", "package p; public class A { public static void main(String[] args) {"
                + " M.f(); N.f(\"k.a\"); } }",
                "p/M.java", "package p; class M { static int f() { return com.bravetor.soar.rt.Constants.getInt(\"k.none\"); } }",
                "p/N.java", "package p; class N { static int f(String k) { return com.bravetor.soar.rt.Constants.getInt(k); } }"),
                "k.a=1\n").log();
        assertEquals(1, count(log, "SOAR-L61: Constant 'k.none' is undefined (required by method 'p.M.f()')."), log);
        assertEquals(1, count(log, "SOAR-L62: Constant declaration in method 'p.N.f(java.lang.String)' requires a"
                + " constant key"), log);
    }
}
