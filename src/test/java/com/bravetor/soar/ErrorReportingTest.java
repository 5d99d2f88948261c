/*
 * Checks how build problems are reported. A duplicate system property gives a warning and the
 * build still succeeds, a main class without main fails the build with that first error, and an
 * ErrorHandler subclass records the level and text of each trace it prints. The other tests build
 * messages straight from the LoaderError, ErrorCodes and ErrorMessages builders. They check how
 * arguments fill the templates and how each builder call changes the fatal and recoverable flags
 * of a LoaderError.
 */
package com.bravetor.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bravetor.soar.codegen.ErrorMessages;
import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.ErrorCodes;
import com.bravetor.soar.loader.location.Location;
import com.fenreren.product.error.ErrorHandler;
import com.fenreren.product.error.LocatedError;
import com.fenreren.report.trace.ErrorTrace;

/** Error messages and traces. */
class ErrorReportingTest {

    @TempDir
    File tmp;

    @Test
    void warningsPassErrorsFailAndTracesPrintThroughTheHandler() throws Exception {
        File app = SoarRun.compile(new File(tmp, "app"), Map.of(
                "q/Main.java", "package q; public class Main { public static void main(String[] a) { } }",
                "q/NoMain.java", "package q; public class NoMain { }"));
        // The same key appears in two lists. app comes before extra on the path, so the value 1
        // from a.properties.list is kept, and the warning names b.properties.list.
        File first = SoarRun.write(app, "a.properties.list", "q.key=1\n");
        File extra = new File(tmp, "extra");
        File second = SoarRun.write(extra, "b.properties.list", "# again\nq.key=2\n");
        String warning = "SOAR-L72: Duplicate system property 'q.key' defined by file [" + second.getAbsolutePath()
                + "]. (the selected one is defined by file [" + first.getAbsolutePath() + "])";

        SoarRun ok = SoarRun.run(new File(tmp, "out"), t -> t.setMainClass("q.Main"), SoarRun.runtime(), app, extra);
        assertNull(ok.failure, ok.log());
        assertTrue(ok.log.contains(warning), ok.log());
        // The map written by the build holds only the kept value.
        assertTrue(SoarRun.read(ok.map).contains("name=\"q.key\" value=\"1\""), SoarRun.read(ok.map));

        // the build fails with the first error, not with the warning printed before it
        SoarRun bad = SoarRun.run(new File(tmp, "bad"), t -> t.setMainClass("q.NoMain"), SoarRun.runtime(), app, extra);
        assertNotNull(bad.failure, bad.log());
        assertEquals("SOAR-C105: Main class 'q.NoMain' has no public static main(String[]) method.", bad.failure.getMessage());
        assertTrue(bad.log.contains(warning), bad.log());

        List<String> printed = new ArrayList<>();
        // Collects each printed line as 'level text' instead of printing it. The level is 0 for
        // the two traces counted as errors and 1 for the three counted as warnings.
        ErrorHandler handler = new ErrorHandler() {
            @Override
            protected void print(int level, String text) {
                printed.add(level + " " + text);
            }
        };
        // A trace built on this parent prints the two numbers as '3:7: ' before the parent's text
        // and its own.
        LocatedError parent = new LocatedError("unexpected token", 3, 7);
        ErrorTrace.createSimple("plain").accept(handler);
        ErrorTrace.createPair("first", "second").accept(handler);
        // The boolean gives level 0 when true and level 1 when false, as the recorded lines show.
        ErrorTrace.createWrapping(parent, "cannot read list", true).accept(handler);
        ErrorTrace.createFromCause(parent, "entry skipped", false).accept(handler);
        // errorIn puts the file name before the message and prints at level 0.
        handler.errorIn("f.list", new LoaderError().invalidResourceAlignment("r"));
        assertEquals(List.of("1 plain", "1 first: second", "0 3:7: unexpected token: cannot read list",
                "1 3:7: unexpected token: entry skipped",
                "0 f.list: SOAR-L77: Invalid resource alignment for resource 'r'. Expected a power of 2 integer."), printed);
        assertEquals(2, handler.getErrorCount());
        assertEquals(3, handler.getWarningCount());
        // The first error is kept without its level: it is the wrapping trace, printed before the
        // errorIn one.
        assertEquals("3:7: unexpected token: cannot read list", handler.getFirstError());
    }

    @Test
    void templatesTakeTheirArgumentsByIndex() {
        assertEquals("SOAR-L63: Constant 'k' cannot be loaded as type 'int'. (Constant is required by method 'p.A.f()', "
                + "but it is defined in file 'c.list' with value 'x').",
                new LoaderError().constantTypeMismatch("int", new Location("k", "x", "c.list"), "p.A.f()").getMessage());
        // Arguments are placed by index, not in call order: the third, b, names the defining file
        // and the second, a, the selected one.
        assertEquals("SOAR-L60: Duplicate constant 'k' defined by file [b]. (the selected one is defined by file [a])",
                new LoaderError().duplicateConstant("k", "a", "b").getMessage());
        // an argument is inserted as it is, never expanded again
        assertEquals("SOAR-L351: a \\1 b", new LoaderError().plainMessage("a \\1 b", false).getMessage());
        // a code without template
        assertEquals("SOAR-L100: error 100 [t, 0xff]", new LoaderError().withHexValue("t", 255).getMessage());
        // The number 41 is added to the end of the fixed internal error text, which has code 0.
        assertEquals("SOAR-L0: Internal SOAR error. Please contact Examplesoft support. (41)",
                new ErrorCodes().internalError(41).getMessage());
        // codegen messages: own prefix and templates
        assertEquals("SOAR-C106: Type of 'p.A.f' is not compatible with constant 'k'.",
                new ErrorMessages().inlineTypeMismatch("p.A.f", "k").getMessage());
        assertEquals("SOAR-C101: Unaligned type entry.", new ErrorMessages().error(101, "").getMessage());
    }

    @Test
    void flagRulesOfLoaderError() {
        // A new builder is recoverable and not fatal until a call changes its flags.
        LoaderError e = new LoaderError();
        assertTrue(e.isRecoverable());
        assertFalse(e.isFatal());
        e.missingClasspathFile("x");
        // missingClasspathFile clears recoverable, sets fatal and raises the severity to HIGH.
        assertFalse(e.isRecoverable());
        assertTrue(e.isFatal());
        assertEquals(SoarError.Severity.HIGH, e.getSeverity());
        e.featureNativeMethod("m"); // recoverable again, fatal kept
        assertTrue(e.isRecoverable());
        assertTrue(e.isFatal());

        e = new LoaderError().plainMessage("a", true);
        assertTrue(e.isFatal());
        assertFalse(e.isRecoverable());
        // plainMessage sets both flags from its argument on every call, so false undoes the
        // earlier true.
        e.plainMessage("a", false);
        assertFalse(e.isFatal());
        assertTrue(e.isRecoverable());
        e.deprecatedFeature("m", true); // fatal, recoverable untouched
        assertTrue(e.isFatal() && e.isRecoverable());
        // A fresh builder, so no flag carries over from the calls above.
        e = new LoaderError().duplicateNativeDefinition(3, "i");
        assertTrue(e.isFatal() && e.isRecoverable());

        // codes 200..250 only; any other is an internal error (41), the builder is left as it was
        LoaderError ranged = new LoaderError().withCodeInRange(250, "x");
        assertEquals(250, ranged.getCode());
        // The out-of-range call throws a new LoaderError with code 0 instead of returning. That
        // error is fatal and not recoverable, while ranged keeps code 250 and its message.
        LoaderError internal = assertThrows(LoaderError.class, () -> ranged.withCodeInRange(199, "y"));
        assertEquals(0, internal.getCode());
        assertTrue(internal.isFatal() && !internal.isRecoverable());
        assertEquals(250, ranged.getCode());
        assertEquals("SOAR-L250: No specified Kernel filename.", ranged.getMessage());
    }
}
