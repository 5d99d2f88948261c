/*
 * Builds Kernel images from a few compiled classes and four files: the kernel.kf descriptor, its
 * certificate, the kernel.api list of exported types and members, and kernel.intern. The tests
 * then check the log, the map and the metadata read back from the image. The static helpers cert,
 * kernel and buildKernel are also used by FeatureBuildTest, which links against the image that
 * buildKernel makes. metadata reads an image through a DebugLoader whose error hooks return Kernel
 * file errors, as a Feature build does.
 */
package com.bravetor.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.debug.DebugLoader;
import com.bravetor.soar.loader.LoaderError;
import com.fenreren.classpath.ClasspathRoot;
import com.fenreren.debug.model.DebugInfo;
import com.fenreren.debug.model.DebugType;
import com.fenreren.product.error.ErrorHandler;
import com.fenreren.product.error.ProductError;

/** A Kernel build (kernel.kf, kernel.cert, kernel.api, kernel.intern) and the rules of its loaders. */
class KernelBuildTest {

    /**
     * Declares k.Ctx.slot as context local storage set up by k.Ctx.init, plus a Kernel property
     * k.prop. The error test adds a second declaration of the same slot with another init method.
     */
    static final String INTERN = "<kernelIntern><contextLocalStorage name=\"k.Ctx.slot\" "
            + "initMethod=\"k.Ctx.init()Ljava/lang/Object;\"/><property name=\"k.prop\" value=\"42\"/></kernelIntern>";

    /**
     * Created on first use and then reused by every cert call in the JVM; the synchronized cert
     * guards it.
     */
    private static File certificate;

    @TempDir
    File tmp;

    /** @return an X.509 certificate (PEM) made once with the JDK's keytool, copied to f */
    static synchronized File cert(File f) throws Exception {
        // The keystore and certificate go to a temp directory outside any test's TempDir, so they
        // outlive the test that made them.
        if (certificate == null) {
            File dir = Files.createTempDirectory("cert").toFile();
            File ks = new File(dir, "ks.p12");
            certificate = new File(dir, "x.cert");
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            // Two keytool runs on the same PKCS12 keystore. The first makes an RSA key pair with a
            // self-signed certificate under alias a. The second exports it with -rfc, which writes
            // PEM text.
            for (String[] args : new String[][] {
                    { "-genkeypair", "-alias", "a", "-keyalg", "RSA", "-storetype", "PKCS12",
                            "-dname", "CN=Kern, OU=Dev, O=Acme, L=Town, ST=State, C=FR" },
                    { "-exportcert", "-alias", "a", "-rfc", "-file", certificate.getPath() } }) {
                ProcessBuilder pb = new ProcessBuilder(keytool, "-keystore", ks.getPath(), "-storepass", "secret1");
                pb.command().addAll(java.util.List.of(args));
                // Output and errors are merged, and the exit code must be 0, so a failed keytool
                // run fails the test at once.
                assertEquals(0, pb.redirectErrorStream(true).start().waitFor());
            }
        }
        f.getParentFile().mkdirs();
        // Files.copy without options throws if the target exists, so f must not exist yet.
        Files.copy(certificate.toPath(), f.toPath());
        return f;
    }

    /**
     * Compiles the Kernel classes into dir/name and writes kernel.kf (kf text, none when null), kernel.cert,
     * kernel.api and kernel.intern.
     */
    static File kernel(File dir, String name, String kf, String api, String intern) throws Exception {
        // The classes compile into dir/name. k.Ctx provides the slot and init method named in
        // INTERN, k.Api the members the API list names, and k.Secret extends KernelObject.
        File k = SoarRun.compile(new File(dir, name), Map.of(
                "k/Main.java", "package k; public class Main { public static void main(String[] a) { } }",
                "k/Api.java", "package k; public class Api { public static int count;"
                        + " public static int twice(int x) { return 2 * x; } }",
                "k/Ctx.java", "package k; public class Ctx { public static Object slot;"
                        + " public static Object init() { return new Object(); } }",
                "k/Extra.java", "package k; public class Extra { }",
                "k/Secret.java", "package k; public class Secret extends com.bravetor.soar.rt.KernelObject { }"));
        // With kf null there is neither a descriptor nor a certificate, as the default Kernel test
        // needs.
        if (kf != null) {
            SoarRun.write(k, "kernel.kf", kf);
            cert(new File(k, "kernel.cert"));
        }
        // Always written; buildKernel asks for it through the resources entry of its descriptor.
        SoarRun.write(k, "k/res.txt", "hello");
        SoarRun.write(k, "kernel.api", api);
        SoarRun.write(k, "kernel.intern", intern);
        return k;
    }

    /** Builds the example Kernel (API: Object, k.Api and its members, k.Secret) into out. */
    static SoarRun buildKernel(File dir, File out) throws Exception {
        // k.Extra is loaded only because requiredTypes names it, which lets the map show kernel.kf
        // as its loading cause.
        File k = kernel(dir, "kernel", "name=MyKernel\nversion=1.0\nrequiredTypes=k.Extra\nresources=k/res.txt\n",
                "<require><type name=\"java.lang.Object\"/><type name=\"k.Api\"/><type name=\"k.Secret\"/>"
                        + "<method name=\"k.Api.twice(I)I\"/><field name=\"k.Api.count\"/></require>", INTERN);
        // The Kernel is built with a main class, like an application, with the runtime first on
        // the path.
        return SoarRun.run(out, t -> t.setMainClass("k.Main"), SoarRun.runtime(), k);
    }

    /** @return the metadata of an image, read back as a Feature build reads it */
    static DebugInfo metadata(File image) {
        // Uses no classpath roots: the image path goes straight to loadDebugInfo. Each hook maps a
        // failure to a Kernel error: missing metadata, a file that cannot be loaded, or an invalid
        // Kernel file with a reason.
        var loader = new DebugLoader(new ClasspathRoot[0], new ByteInterner(), new ErrorHandler()) {
            protected ProductError missingFileError(String name) {
                return new LoaderError().missingKernelMetadata(name);
            }

            protected ProductError invalidFileError(String name) {
                return new LoaderError().fileNotLoaded(name);
            }

            protected ProductError formatError(String name, String reason) {
                return new LoaderError().invalidKernelFile(name, reason);
            }

            // Gives the enclosing method access to the protected loadDebugInfo.
            DebugInfo read() {
                return loadDebugInfo(image.getPath());
            }
        };
        return loader.read();
    }

    @Test
    void buildsAKernelImageWithItsMetadata() throws Exception {
        SoarRun r = buildKernel(tmp, new File(tmp, "out"));
        assertNull(r.failure, r.log());
        String log = r.log(), map = SoarRun.read(r.map);
        assertTrue(log.matches("(?s).*Loaded Kernel MyKernel from file .*kernel\\.kf.*"), log);
        // Each type records the file that caused its loading: the API list, the intern file or the
        // descriptor's requiredTypes.
        assertTrue(map.matches("(?s).*descriptor=\"k\\.Api\"[^>]*loadingCause=\"[^\"]*kernel\\.api\".*"), map);
        assertTrue(map.matches("(?s).*descriptor=\"k\\.Ctx\"[^>]*loadingCause=\"[^\"]*kernel\\.intern\".*"), map);
        assertTrue(map.matches("(?s).*descriptor=\"k\\.Extra\"[^>]*loadingCause=\"[^\"]*kernel\\.kf\".*"), map);
        assertTrue(map.contains("<property name=\"k.prop\" value=\"42\""), map);
        assertTrue(map.matches("(?s).*<resource name=\"k/res.txt\".*"), map);

        // kernelFlag is 1 for an image built with kernel.kf, and 0 without one, as the next test
        // shows.
        DebugInfo info = metadata(r.image);
        assertNotNull(info);
        assertEquals(1, info.kernelFlag);
        Map<String, DebugType> types = new HashMap<>();
        for (DebugType t : info.getTypes()) {
            // Type names are stored in descriptor form, such as Lk/Api;, which is why the lookups
            // below use it.
            types.put(new String(t.name), t);
        }
        // Only the types listed in kernel.api are exported. k.Main (the main class) and k.Extra (a
        // required type) are loaded but not exported.
        assertTrue(types.get("Lk/Api;").isExported() && types.get("Ljava/lang/Object;").isExported(), types.keySet()::toString);
        assertFalse(types.get("Lk/Main;").isExported() || types.get("Lk/Extra;").isExported());
        // the required API method is kept, with its address
        boolean twice = false;
        for (var m : types.get("Lk/Api;").methods) {
            twice |= m.getName().equals("twice") && m.getDescriptor().equals("(I)I") && m.address > 0;
        }
        assertTrue(twice);
    }

    @Test
    void withoutKernelDescriptorTheDefaultKernelIsUsed() throws Exception {
        // kf is null, so there is no kernel.kf and no certificate. The build still succeeds, as an
        // ordinary image.
        File k = kernel(tmp, "k", null, "<require><type name=\"k.Api\"/></require>", "<kernelIntern/>");
        SoarRun r = SoarRun.run(new File(tmp, "out"), t -> t.setMainClass("k.Main"), SoarRun.runtime(), k);
        assertNull(r.failure, r.log());
        assertFalse(r.log().contains("Loaded Kernel"), r.log());
        assertEquals(0, metadata(r.image).kernelFlag);
    }

    @Test
    void reportsTheErrorsOfTheKernelFiles() throws Exception {
        // an invalid name (76), a broken file and one off the schema (69), a CLS field declared twice with
        // different init methods (263), no version (254)
        File k = kernel(tmp, "k", "name=K\n", "<require><type name=\"k.A\u0100pi\"/></require>",
                INTERN.replace("<property", "<contextLocalStorage name=\"k.Ctx.slot\" initMethod=\"k.Ctx.main()V\"/><property"));
        // Any .intern file on the path is parsed, not only kernel.intern; this one lacks its
        // closing tag.
        SoarRun.write(k, "broken.intern", "<kernelIntern>");
        // Well-formed, but it uses class where the API schema expects type.
        SoarRun.write(k, "other.api", "<require><class name=\"k.Api\"/></require>");
        SoarRun r = SoarRun.run(new File(tmp, "out"), t -> t.setMainClass("k.Main"), SoarRun.runtime(), k);
        // All five errors come from a single run, so loading continues after each error and the
        // build fails only at the end.
        FeatureBuildTest.assertLogs(r, "SOAR-L76: Unsupported Java symbol 'k.A\u0100pi'",
                "SOAR-L69: Error when parsing file [" + new File(k, "broken.intern").getPath() + "]",
                "SOAR-L69: Error when parsing file [" + new File(k, "other.api").getPath() + "]",
                "SOAR-L263: Duplicate context local storage definition for static field 'k.Ctx.slot'",
                "SOAR-L254: Missing version.");
    }
}
