/*
 * Builds the inputs for the soar Ant task tests and runs the task in the same JVM. runtime()
 * compiles the example runtime once and caches its directory. compile(dest, sources) writes source
 * strings to disk and compiles them against that runtime. run() passes those directories to a
 * SoarResolverTask on a fresh Project and returns a SoarRun with the captured log, any
 * BuildException, and the expected image and map paths. code() reads a written image back through
 * StandaloneBuildTest.Image to pull out one method's bytes.
 */
package com.bravetor.soar;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * Test support: compiles the example runtime library and small applications, and runs the soar Ant task on them.
 */
public final class SoarRun {

    /**
     * Output directory of the compiled runtime; it stays null until the first runtime() call and
     * is then shared by every test in the JVM.
     */
    private static File runtime;

    /** Messages the task logged (all levels), and the failure of the build, if any. */
    public final List<String> log = new ArrayList<>();
    /**
     * Null when the task completed; it is set instead of throwing, so tests can assert on the
     * error message.
     */
    public BuildException failure;
    /**
     * The image is out/name and the map is out/name.map; these are only expected paths, and
     * nothing here creates the files.
     */
    public final File image;
    public final File map;

    private SoarRun(File out, String name) {
        image = new File(out, name);
        map = new File(out, name + ".map");
    }

    public String log() {
        return String.join("\n", log);
    }

    /** @return the classes of example/runtime, compiled once (list files copied) */
    public static synchronized File runtime() throws IOException {
        // Being synchronized and checking for null means the two javac runs happen once per JVM,
        // even if test classes start in parallel.
        if (runtime == null) {
            File dir = new File("target/test-runtime");
            File base = new File("example/runtime/java.base");
            // The java.base sources are compiled as a patch of the platform module so they can
            // stand in for classes such as java.lang.Object; this runs before rt, which shares the
            // same output directory.
            compile(dir, base, null, "--patch-module", "java.base=" + base.getAbsolutePath());
            compile(dir, new File("example/runtime/rt"), null);
            write(dir, "runtime.types.list", read(new File("example/runtime/rt/runtime.types.list")));
            runtime = dir;
        }
        return runtime;
    }

    /** Writes each source (path → text) under src and compiles them against the runtime into dest. */
    public static File compile(File dest, Map<String, String> sources) throws IOException {
        // Sources go to a sibling directory named after dest with -src appended, so tmp/app gets
        // tmp/app-src; keys are relative paths such as p/Main.java.
        File src = new File(dest.getPath() + "-src");
        for (Map.Entry<String, String> e : sources.entrySet()) {
            write(src, e.getKey(), e.getValue());
        }
        // Calling runtime() here compiles the runtime first if needed, since the application
        // classes are compiled against it.
        return compile(dest, src, runtime().getPath());
    }

    private static File compile(File dest, File srcDir, String classpath, String... extra) throws IOException {
        dest.mkdirs();
        List<String> args = new ArrayList<>(List.of("-g", "-nowarn", "-d", dest.getPath()));
        if (classpath != null) {
            args.addAll(List.of("-cp", classpath));
        }
        args.addAll(List.of(extra));
        // Every .java file under srcDir, at any depth, is passed to javac; try-with-resources
        // closes the walk stream.
        try (Stream<java.nio.file.Path> files = Files.walk(srcDir.toPath())) {
            args.addAll(files.map(Object::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList()));
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Null streams make javac use the standard console streams; any nonzero exit code becomes
        // an exception naming the source directory.
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on " + srcDir);
        }
        return dest;
    }

    public static File write(File dir, String path, String content) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    public static String read(File f) throws IOException {
        // ISO-8859-1 maps every byte to one character, so any file content reads without decoding
        // errors.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * @return the code the image holds under the method symbol {@code name} (its record without the length word;
     *         sections laid out from 0, each at its alignment), or null when there is no such symbol
     */
    public static byte[] code(File image, String name) throws IOException {
        StandaloneBuildTest.Image read = new StandaloneBuildTest.Image(image);
        int[] s = read.symbols.get(name);
        // s[0] is the symbol's offset in the joined sections and s[1] is its size; the first 4
        // bytes are the length word, so a value of 100 with size 20 returns bytes 104 to 119.
        return s == null ? null : java.util.Arrays.copyOfRange(read.bytes, s[0] + 4, s[0] + s[1]);
    }

    /**
     * Runs the soar task with outputDir = out, outputName = "app", the given classpath, then the options.
     */
    public static SoarRun run(File out, Consumer<SoarResolverTask> options, File... classpath) {
        SoarRun r = new SoarRun(out, "app");
        Project project = new Project();
        project.init();
        // Every logged message, at any priority, is appended to the run's log; all other build
        // events are ignored.
        project.addBuildListener(new BuildListener() {
            public void messageLogged(BuildEvent e) {
                r.log.add(e.getMessage());
            }
            public void buildStarted(BuildEvent e) { }
            public void buildFinished(BuildEvent e) { }
            public void targetStarted(BuildEvent e) { }
            public void targetFinished(BuildEvent e) { }
            public void taskStarted(BuildEvent e) { }
            public void taskFinished(BuildEvent e) { }
        });
        SoarResolverTask task = new SoarResolverTask();
        task.setProject(project);
        task.setTaskName("soar");
        task.setOutputDir(out.getPath());
        task.setOutputName("app");
        task.createClasspath().setPath(Stream.of(classpath).map(File::getPath).collect(Collectors.joining(File.pathSeparator)));
        // The options consumer runs after the defaults, so a test can set the main class or
        // override any default.
        options.accept(task);
        // Only BuildException is caught; other runtime exceptions from the task still fail the
        // calling test.
        try {
            task.execute();
        } catch (BuildException e) {
            r.failure = e;
        }
        return r;
    }
}
