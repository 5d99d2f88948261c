package com.bravetor.soar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleBuildTest {

    @TempDir
    File tmp;

    @Test
    void compilesTheRuntimeAndAnApp() throws Exception {
        File app = SoarRun.compile(new File(tmp, "app"), Map.of("a/Main.java",
                "package a; public class Main { public static void main(String[] args) { } }"));
        SoarRun r = SoarRun.run(new File(tmp, "out"), t -> t.setMainClass("a.Main"), SoarRun.runtime(), app);
        assertTrue(r.failure == null, r.log());
        assertTrue(r.image.isFile() && r.map.isFile(), r.log());
    }
}
