/*
 * Links a Feature against a Kernel image that KernelBuildTest builds once for the whole class,
 * then checks the log and the map for where each type came from. The Feature classes are compiled
 * together with the Kernel sources they reference, and those class files are then deleted, so the
 * Kernel types can only come from the Kernel. Each test calls link with a descriptor, a
 * certificate and extra files in its own directory. The failing cases then assert through
 * assertLogs that the build failed and logged the expected messages.
 */
package com.bravetor.soar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.DataOutputStream;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Feature linked against a Kernel image (kernelFilename), and its checks. */
class FeatureBuildTest {

    /**
     * Feature descriptor. The map later names feature.kf as the loading cause of its entry point,
     * f.Main.
     */
    static final String KF = "name=MyFeature\nversion=2.0\nentryPoint=f.Main\nrequiredTypes=f.Service\n";

    @TempDir
    static File shared;
    /**
     * Set once by buildKernelAndFeatureClasses; the tests only read them.
     */
    static File kernelImage, kernelClasses, featureClasses;

    @TempDir
    File tmp;

    @BeforeAll
    static void buildKernelAndFeatureClasses() throws Exception {
        // kernel() compiles the Kernel classes into shared/kernel, so kernelClasses points there.
        SoarRun r = KernelBuildTest.buildKernel(shared, new File(shared, "kout"));
        assertNull(r.failure, r.log());
        kernelImage = r.image;
        kernelClasses = new File(shared, "kernel");
        // the Kernel sources are compiled along, then their classes removed: the Feature gets them from the Kernel
        featureClasses = SoarRun.compile(new File(shared, "f"), Map.of(
                "k/Api.java", "package k; public class Api { public static int twice(int x) { return x; } }",
                "k/Secret.java", "package k; public class Secret extends com.bravetor.soar.rt.KernelObject { }",
                "f/Main.java", "package f; public class Main { public static int run() { return k.Api.twice(3); } }",
                "f/Service.java", "package f; public interface Service { int call(); }",
                "f/ServiceProxy.java", "package f; public class ServiceProxy implements Service { public int call() { return 1; } }",
                "f/Nat.java", "package f; public class Nat { public static native int peek(); }",
                "f/AbstractNat.java", "package f; public abstract class AbstractNat { public native int poke(); }",
                "f/Bad.java", "package f; public class Bad { public static Object make() { return new k.Secret(); } }"));
        // Only the files in the k package directory are removed; the f classes stay.
        for (File c : new File(featureClasses, "k").listFiles()) {
            c.delete();
        }
    }

    /** Links the Feature classes plus a directory holding feature.kf (text, none when null) and feature.cert. */
    SoarRun link(String name, String kernelFile, String kf, boolean cert, String... files) throws Exception {
        // Each call gets its own input directory, tmp/name, and output directory, tmp/name-out.
        File d = new File(tmp, name);
        if (kf != null) {
            SoarRun.write(d, "feature.kf", kf);
        }
        if (cert) {
            KernelBuildTest.cert(new File(d, "feature.cert"));
        }
        // files holds name and content pairs, so its length must be even.
        for (int i = 0; i < files.length; i += 2) {
            SoarRun.write(d, files[i], files[i + 1]);
        }
        // Creates the directory even when nothing was written into it, as in the 'none' case.
        d.mkdirs();
        // Only the Kernel file is set, not a main class. The runtime and the Kernel classes come
        // before the Feature classes and d on the path.
        return SoarRun.run(new File(tmp, name + "-out"), t -> t.setKernelFilename(kernelFile),
                SoarRun.runtime(), kernelClasses, featureClasses, d);
    }

    /**
     * Requires a failed build and each message as a substring of the log, so a message may be just
     * the start of a longer line.
     */
    static void assertLogs(SoarRun r, String... messages) {
        assertNotNull(r.failure, r.log());
        for (String m : messages) {
            assertTrue(r.log().contains(m), m + "\n" + r.log());
        }
    }

    @Test
    void linksAFeatureAgainstTheKernel() throws Exception {
        // feature.si declares f.Service as a shared interface with its call method, and the map
        // shows feature.si as the cause of loading f.ServiceProxy.
        SoarRun r = link("ok", kernelImage.getPath(), KF, true, "feature.si",
                "<sharedInterfaces><sharedInterface name=\"f.Service\"><method name=\"call\"/></sharedInterface></sharedInterfaces>");
        assertNull(r.failure, r.log());
        String log = r.log(), map = SoarRun.read(r.map);
        assertTrue(log.matches("(?s).*Loaded Feature MyFeature from file .*feature\\.kf.*"), log);
        // Types the Feature uses from the Kernel are reported as provided by it, are never read
        // from a class file, and get no descriptor in the map.
        assertTrue(log.contains("Loaded type k.Api provided by the Kernel (referenced by f.Main)"), log);
        assertTrue(log.contains("Loaded type java.lang.Object provided by the Kernel"), log);
        assertFalse(log.matches("(?s).*Loaded type (k\\.Api|java\\.lang\\.Object) from classfile.*"), log);
        // The map flags each path: the Kernel classes and the runtime as Kernel paths, the Feature
        // classes as not.
        assertTrue(map.contains("<path location=\"" + kernelClasses.getPath() + "\" kernel=\"true\"/>"), map);
        assertTrue(map.contains("<path location=\"" + SoarRun.runtime().getAbsolutePath() + "\" kernel=\"true\"/>"), map);
        assertTrue(map.contains("<path location=\"" + featureClasses.getPath() + "\" kernel=\"false\"/>"), map);
        assertTrue(map.matches("(?s).*descriptor=\"f\\.Main\"[^>]*loadingCause=\"[^\"]*feature\\.kf\".*"), map);
        assertTrue(map.matches("(?s).*descriptor=\"f\\.ServiceProxy\"[^>]*loadingCause=\"[^\"]*feature\\.si\".*"), map);
        assertFalse(map.contains("descriptor=\"k.Api\""), map);
        assertFalse(r.image.exists(), "a Feature is linked, not compiled");
    }

    @Test
    void reportsTheErrorsOfTheFeatureDescriptor() throws Exception {
        String k = kernelImage.getPath();
        assertLogs(link("none", k, null, false), "SOAR-L259: No Feature definition file found.");
        // two .kf, both without entryPoint: the first loaded gives 257, the second 251
        KernelBuildTest.cert(new File(tmp, "two/other.cert"));
        // Both descriptors come with a certificate file: other.cert was written just above, and
        // feature.cert is written by link.
        SoarRun r = link("two", k, "version=1\n", true, "other.kf", "version=1\n");
        assertLogs(r, "SOAR-L257: Missing entry point class.", "SOAR-L251: Duplicate .kf file");
        assertLogs(link("nocert", k, KF, false), "SOAR-L255: Missing expected certificate file ["
                + new File(tmp, "nocert/feature.cert").getPath() + "]");
        // cert is false here. A file named feature.cert is still written through files, but its
        // text is not a certificate.
        assertLogs(link("badcert", k, KF, false, "feature.cert", "not a certificate"),
                "SOAR-L256: Invalid certificate file [" + new File(tmp, "badcert/feature.cert").getPath() + "]");
        assertLogs(link("noversion", k, "entryPoint=f.Main\n", true), "SOAR-L254: Missing version.");
    }

    @Test
    void checksTheFeatureClasses() throws Exception {
        // Naming the three types in requiredTypes makes the build load and check them. k.Secret is
        // in the Kernel API list of buildKernel and extends KernelObject, yet access from f.Bad is
        // still refused.
        SoarRun r = link("code", kernelImage.getPath(), KF.replace("f.Service", "f.Nat,f.Bad,f.AbstractNat"), true);
        assertLogs(r, "SOAR-L260: Feature type cannot declare a native method ('f.Nat.peek()",
                "SOAR-L260: Feature type cannot declare a native method ('f.AbstractNat.poke()",
                "SOAR-L261: Feature Type 'f.Bad' cannot access type 'k.Secret' (reserved to Kernel).");
        // f.Main only uses k.Api, which does not extend KernelObject, so it gets no error.
        assertFalse(r.log().contains("Feature Type 'f.Main'"), r.log());
    }

    @Test
    void rejectsAKernelFileThatIsNotAKernelImage() throws Exception {
        File plain = new File(tmp, "plain");
        // The SOAR header with zero sections and zero symbols, so the file holds no metadata
        // section.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(plain))) {
            out.writeBytes("SOAR");
            out.writeByte(1);
            out.writeInt(0); // no section
            out.writeInt(0); // no symbol
        }
        assertLogs(link("nometa", plain.getPath(), KF, true), "SOAR-L252: Invalid Kernel file [" + plain.getPath()
                + "]: no metadata section.");

        File app = SoarRun.compile(new File(tmp, "app"), Map.of("a/Main.java",
                "package a; public class Main { public static void main(String[] args) { } }"));
        // A standalone image built with a main class gives 253 instead of 252: it is read, but it
        // is not a Kernel.
        SoarRun standalone = SoarRun.run(new File(tmp, "aout"), t -> t.setMainClass("a.Main"), SoarRun.runtime(), app);
        assertNull(standalone.failure, standalone.log());
        assertLogs(link("notkernel", standalone.image.getPath(), KF, true), "SOAR-L253: Invalid Kernel file ["
                + standalone.image.getPath() + "]: Not a Kernel.");
    }
}
