/*
 * Checks how the resolver reads the types, constants, properties, resources, externresources and
 * immutables list files found on the classpath, and how options and Ant property sets add to those
 * files. Each entry and its source must then appear in the map file and the log. Every test builds
 * the app with app(), configures the task through main(), runs it with SoarRun and searches the
 * map with element().
 */
package com.bravetor.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.types.PropertySet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The classpath list files, the task's property sets and the map file sections they fill. */
class ClasspathListsTest {

    @TempDir
    File tmp;

    /**
     * Three classes: Main is the entry point, and Listed and Opt are rooted only by a list file or
     * an option.
     */
    private File app() throws Exception {
        return SoarRun.compile(new File(tmp, "app"), Map.of(
                "p/Main.java", "package p; public class Main { public static void main(String[] args) { } }",
                "p/Listed.java", "package p; public class Listed { }",
                "p/Opt.java", "package p; public class Opt { }"));
    }

    private static Consumer<SoarResolverTask> main(Consumer<SoarResolverTask> more) {
        return t -> {
            // The main class is set before more runs, so a test's own settings are applied last.
            t.setMainClass("p.Main");
            more.accept(t);
        };
    }

    /** Adds a nested property set holding the named project properties, set to the given values. */
    private static void propertySet(SoarResolverTask t, String... nameValues) {
        PropertySet set = new PropertySet();
        set.setProject(t.getProject());
        // nameValues alternates names and values; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            // The value is stored as a project property and the set refers to it only by name, so
            // the value comes from the project.
            t.getProject().setProperty(nameValues[i], nameValues[i + 1]);
            PropertySet.PropertyRef ref = new PropertySet.PropertyRef();
            ref.setName(nameValues[i]);
            set.addPropertyref(ref);
        }
        t.addPropertySet(set);
    }

    /** @return the element of the map's section with the given name attribute, or null */
    private static String element(String map, String section, String name) {
        // The lazy group with DOTALL takes the first section with that tag, across lines; the
        // assert fails the test when the section is missing.
        Matcher m = Pattern.compile("<" + section + ">(.*?)</" + section + ">", Pattern.DOTALL).matcher(map);
        assertTrue(m.find(), map);
        // Matches only a self-closing element whose name or descriptor attribute equals name
        // exactly; Pattern.quote keeps the dots in names like p.size literal.
        Matcher e = Pattern.compile("<\\w+ (?:name|descriptor)=\"" + Pattern.quote(name) + "\"[^>]*/>").matcher(m.group(1));
        return e.find() ? e.group() : null;
    }

    @Test
    void everyKindOfListFileShowsInTheMap() throws Exception {
        File app = app();
        // Each list file is written at the app root, so its source reads as the app path followed
        // by its file name.
        SoarRun.write(app, "p.types.list", "# roots\np.Listed\n");
        SoarRun.write(app, "p.constants.list", "p.size = 3\n");
        SoarRun.write(app, "a.properties.list", "app.x=1\n");
        // The leading slash of /data/b.bin is dropped, so the map and the log name it data/b.bin;
        // =16 sets its alignment.
        SoarRun.write(app, "r.resources.list", "data/a.bin\n/data/b.bin=16\n");
        SoarRun.write(app, "data/a.bin", "A");
        SoarRun.write(app, "data/b.bin", "BB");
        SoarRun.write(app, "data/d.bin", "D");
        // ext/absent.bin has no file. It must still appear in the map, but it is not copied.
        SoarRun.write(app, "e.externresources.list", "ext/e.bin\next/absent.bin\n");
        SoarRun.write(app, "ext/e.bin", "EEE");
        SoarRun.write(app, "i.immutables.list", "/imm/x.dat\n");
        File extDir = new File(tmp, "extern");
        SoarRun r = SoarRun.run(new File(tmp, "out"), main(t -> {
            t.setRootTypes("p.Opt");
            t.setRootResources("data/d.bin");
            t.setRootImmutables("imm/y.dat");
            t.setExternalResourcesDir(extDir.getPath());
            propertySet(t, "user.one", "u1");
        }), SoarRun.runtime(), app);
        assertNull(r.failure, r.log());
        String map = SoarRun.read(r.map);
        // Sources are printed as the absolute list path, so every expected value begins with this
        // prefix.
        String lists = app.getAbsolutePath() + "/";

        assertTrue(element(map, "types", "p.Listed").contains("loadingCause=\"" + lists + "p.types.list\""), map);
        assertTrue(element(map, "types", "p.Opt").contains("loadingCause=\"option rootTypes\""), map);
        assertEquals("<constant name=\"p.size\" value=\"3\" source=\"" + lists + "p.constants.list\"/>",
                element(map, "constants", "p.size"));
        assertEquals("<property name=\"app.x\" value=\"1\" source=\"" + lists + "a.properties.list\"/>",
                element(map, "properties", "app.x"));
        // Values from a property set carry the source user_option instead of a file.
        assertEquals("<property name=\"user.one\" value=\"u1\" source=\"user_option\"/>",
                element(map, "properties", "user.one"));
        // The two vendor keys are present even though no list or option defines them.
        assertNotNull(element(map, "properties", "java.vendor"), map);
        assertNotNull(element(map, "properties", "java.vendor.url"), map);
        assertTrue(element(map, "resources", "data/b.bin").contains("loadingCause=\"" + lists + "r.resources.list\""), map);
        assertTrue(element(map, "resources", "data/d.bin").contains("loadingCause=\"option rootResources\""), map);
        assertNotNull(element(map, "resources", "data/a.bin"), map);
        assertNotNull(element(map, "external_resources", "ext/e.bin"), map);
        assertNotNull(element(map, "external_resources", "ext/absent.bin"), map);

        String log = r.log();
        // A resource with an alignment logs it in parentheses; one without ends at the path, hence
        // the newline in the next check.
        assertTrue(log.contains("Loaded resource data/b.bin from " + lists + "data/b.bin (16 bytes aligned)"), log);
        assertTrue(log.contains("Loaded resource data/a.bin from " + lists + "data/a.bin\n"), log);
        assertTrue(log.contains("Added immutables entry imm/y.dat (option rootImmutables)"), log);
        assertTrue(log.contains("Added immutables entry imm/x.dat (" + lists + "i.immutables.list)"), log);
        // The extern resource is copied under the directory given by setExternalResourcesDir,
        // keeping its relative path.
        assertEquals("EEE", SoarRun.read(new File(extDir, "ext/e.bin")));
        assertFalse(new File(extDir, "ext/absent.bin").exists());
    }

    @Test
    void listsKeepTheFirstValueOptionsReplaceItVendorKeysWin() throws Exception {
        File app = app();
        File lib = new File(tmp, "lib");
        SoarRun.write(app, "a.properties.list", "dup=a\nover=list\njava.vendor=Mine\n");
        SoarRun.write(lib, "b.properties.list", "dup=b\nk.prop=1\n");
        SoarRun.write(app, "kernel.intern", "<kernelIntern><property name=\"k.prop\" value=\"42\"/></kernelIntern>");
        SoarRun r = SoarRun.run(new File(tmp, "out"), main(t -> {
            propertySet(t, "over", "first");
            propertySet(t, "over", "second", "java.vendor.url", "mine.example");
        }), SoarRun.runtime(), app, lib);
        assertNull(r.failure, r.log());
        String map = SoarRun.read(r.map);
        String a = app.getAbsolutePath() + "/a.properties.list";
        String b = lib.getAbsolutePath() + "/b.properties.list";

        // two lists: the first on the classpath is kept, a warning names both files
        assertEquals("<property name=\"dup\" value=\"a\" source=\"" + a + "\"/>", element(map, "properties", "dup"));
        // r.log is the list of log lines, so contains checks for an exact line.
        assertTrue(r.log.contains("SOAR-L72: Duplicate system property 'dup' defined by file [" + b
                + "]. (the selected one is defined by file [" + a + "])"), r.log());
        // a property without a file (kernel.intern) is read first and kept: "user defined"
        assertTrue(r.log.contains("SOAR-L72: Duplicate system property 'k.prop' defined by file [" + b
                + "]. (the selected one is defined by file [user defined])"), r.log());
        assertTrue(element(map, "properties", "k.prop").contains("value=\"42\""), map);
        // an option property replaces the list value silently; a later set replaces an earlier one
        assertEquals("<property name=\"over\" value=\"second\" source=\"user_option\"/>", element(map, "properties", "over"));
        assertFalse(r.log().contains("'over'"), r.log());
        // the vendor keys are written last, over lists and options
        assertEquals("<property name=\"java.vendor\" value=\"Acme\" source=\"user_option\"/>",
                element(map, "properties", "java.vendor"));
        assertFalse(element(map, "properties", "java.vendor.url").contains("mine.example"), map);
    }

    @Test
    void alignmentsGrowOnlyAndMustBePowersOfTwo() throws Exception {
        File app = app();
        File lib = new File(tmp, "lib");
        // For a.bin, app gives 8 and lib gives 2, and the smaller value adds nothing. b.bin has no
        // alignment in app and 32 in lib, which raises it.
        SoarRun.write(app, "a.resources.list", "data/a.bin=8\ndata/b.bin\n");
        SoarRun.write(lib, "b.resources.list", "data/a.bin=2\ndata/b.bin=32\n");
        SoarRun.write(app, "data/a.bin", "A");
        SoarRun.write(app, "data/b.bin", "B");
        SoarRun r = SoarRun.run(new File(tmp, "out"), main(t -> { }), SoarRun.runtime(), app, lib);
        assertNull(r.failure, r.log());
        String at = "Loaded resource data/a.bin from " + app.getAbsolutePath() + "/data/a.bin";
        String bt = "Loaded resource data/b.bin from " + app.getAbsolutePath() + "/data/b.bin";
        // a.bin has exactly one load line, the 8-byte one, while b.bin has both a plain line and a
        // 32-byte line.
        assertEquals(1, r.log.stream().filter(l -> l.startsWith(at)).count(), r.log());
        assertTrue(r.log.contains(at + " (8 bytes aligned)"), r.log());
        assertTrue(r.log.contains(bt), r.log());
        assertTrue(r.log.contains(bt + " (32 bytes aligned)"), r.log());
    }

    @Test
    void badListEntriesAreReported() throws Exception {
        File app = app();
        File lib = new File(tmp, "lib");
        SoarRun.write(app, "e.externresources.list", "ext/absent.bin\n");
        // Alignments 6, x and 0 are all rejected: 6 and 0 are not powers of two, and x is not an
        // integer.
        SoarRun.write(app, "bad.resources.list", "data/a.bin=6\ndata/a.bin=x\ndata/a.bin=0\ndata/missing.bin\next/absent.bin\n");
        SoarRun.write(app, "data/a.bin", "A");
        SoarRun.write(lib, "properties/x.system.properties", "# set\nfoo=bar\n");
        SoarRun.write(lib, "properties/y.system.properties", "# only a comment\n");
        SoarRun r = SoarRun.run(new File(tmp, "out"), main(t -> t.setRootResources("data/gone.bin")),
                SoarRun.runtime(), app, lib);
        // The errors make the run fail, yet each of them is still reported in the log.
        assertNotNull(r.failure, r.log());
        String log = r.log();
        String list = app.getAbsolutePath() + "/bad.resources.list";

        // 77 for each alignment that is not a power of two; the entry is dropped
        assertEquals(3, r.log.stream().filter(l -> l.equals(list + ": SOAR-L77: Invalid resource alignment for resource"
                + " 'data/a.bin'. Expected a power of 2 integer.")).count(), log);
        // With all three a.bin entries dropped, the existing data/a.bin file is never loaded.
        assertFalse(log.contains("Loaded resource data/a.bin"), log);
        // 74 names who asked for a missing resource; a missing extern resource is no error
        assertTrue(r.log.contains("SOAR-L74: Unknown classpath entry 'data/missing.bin' (" + list + ")."), log);
        assertTrue(r.log.contains("SOAR-L74: Unknown classpath entry 'data/gone.bin' (option rootResources)."), log);
        // ext/absent.bin is named in both the resources list and the extern list, and neither
        // produces a message.
        assertFalse(log.contains("'ext/absent.bin'"), log);
        // 78 only for a system properties file with entries
        assertTrue(r.log.contains("SOAR-L78: System properties file [properties/x.system.properties] in classpath entry ["
                + lib.getAbsolutePath() + "] must be renamed to [properties/x.properties.list]."), log);
        // y.system.properties holds only a comment line, so no rename is asked for it.
        assertFalse(log.contains("y.system.properties"), log);
    }
}
