package com.google.firebase.o;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The process-wide library versions that c_2 adds after the ones registered as components.
 */
public class d_2 {
    private static final d_2 a = new d_2();

    private final Set<f> versions = new LinkedHashSet<>();

    private d_2() {
    }

    public static d_2 a() {
        return a;
    }

    /** Adds a library version; one already there stays where it is. */
    public synchronized void register(String libraryName, String version) {
        versions.add(f.a(libraryName, version));
    }

    /** A copy of the versions registered so far. */
    public synchronized Set<f> b() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
    }
}
