/*
 * Reads the bundled required.list once, in the constructor, into entries, and serves a filtered
 * copy of it on each getNames call. The resource is looked up relative to this class's package.
 */
package com.bravetor.soar.support.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The list bundled with the compiler, <code>required.list</code> beside this class: one entry a line (a Java
 * class name or an array descriptor such as <code>[[I</code>), <code>#</code> comments. Empty when absent.
 */
public class DefaultResourceList implements ResourceList {
    public static final String RESOURCE = "required.list";

    private final List<String> entries = new ArrayList<>();

    public DefaultResourceList() {
        InputStream in = DefaultResourceList.class.getResourceAsStream(RESOURCE);
        if (in == null) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null;) {
                // Everything from the first '#' on is dropped and the rest is trimmed; lines left
                // empty are skipped, while duplicates and file order are kept.
                int hash = line.indexOf('#');
                String s = (hash < 0 ? line : line.substring(0, hash)).trim();
                if (!s.isEmpty()) entries.add(s);
            }
        } catch (IOException e) {
            throw new IllegalStateException(RESOURCE, e);
        }
    }

    @Override
    public String[] getNames(boolean classNames) {
        List<String> out = new ArrayList<>();
        for (String s : entries) {
            // Entries beginning with '[' are array descriptors and are left out when only class
            // names are asked for.
            if (!classNames || !s.startsWith("[")) out.add(s);
        }
        return out.toArray(new String[0]);
    }
}
