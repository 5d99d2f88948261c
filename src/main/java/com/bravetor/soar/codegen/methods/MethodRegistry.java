package com.bravetor.soar.codegen.methods;

import com.bravetor.soar.model.ResolvedMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The methods to emit, in order and without duplicates, and the stable ids of the image's entries.
 */
public class MethodRegistry implements Iterable<ResolvedMethod> {
    private final List<ResolvedMethod> methods = new ArrayList<>();
    private final Map<ResolvedMethod, Integer> indices = new HashMap<>();
    private final Map<Object, Integer> ids = new HashMap<>();

    /** Adds a method once. */
    public void add(ResolvedMethod m) {
        if (indices.putIfAbsent(m, methods.size()) == null) methods.add(m);
    }

    public boolean contains(ResolvedMethod m) {
        return indices.containsKey(m);
    }

    /** @return the position of the method, -1 when absent */
    public int indexOf(ResolvedMethod m) {
        Integer i = indices.get(m);
        return i == null ? -1 : i;
    }

    public int size() {
        return methods.size();
    }

    public ResolvedMethod[] toArray() {
        return methods.toArray(new ResolvedMethod[0]);
    }

    @Override
    public Iterator<ResolvedMethod> iterator() {
        return methods.iterator();
    }

    /** @return a stable id, from 1, for the key (by equals) */
    public int idOf(Object key) {
        return ids.computeIfAbsent(key, k -> ids.size() + 1);
    }
}
