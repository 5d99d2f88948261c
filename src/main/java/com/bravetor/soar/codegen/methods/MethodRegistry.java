/*
 * Collects the methods to emit and hands out numeric ids for image entries. Methods keep their
 * first-added order, with repeats ignored, and iteration follows that order. The id map is
 * separate and keyed by any object: type and array-type entries both draw their ids from it, so
 * they share a single numbering.
 */
package com.bravetor.soar.codegen.methods;

import com.bravetor.soar.model.ResolvedMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The methods to emit, in order and without duplicates, and the stable ids of the image's entries.
 */
public class MethodRegistry implements Iterable<ResolvedMethod> {
    private final List<ResolvedMethod> methods = new ArrayList<>();
    /**
     * The set gives fast duplicate checks, while the list keeps the order of emission.
     */
    private final Set<ResolvedMethod> added = new HashSet<>();
    private final Map<Object, Integer> ids = new HashMap<>();

    /** Adds a method once. */
    public void add(ResolvedMethod m) {
        if (added.add(m)) methods.add(m);
    }

    public boolean contains(ResolvedMethod m) {
        return added.contains(m);
    }

    @Override
    public Iterator<ResolvedMethod> iterator() {
        return methods.iterator();
    }

    /** @return a stable id, from 1, for the key (by equals) */
    public int idOf(Object key) {
        // ids.size() is read before the new key is stored. The first key gets 1 and the second
        // gets 2, and a key that is already present returns its old id.
        return ids.computeIfAbsent(key, k -> ids.size() + 1);
    }
}
