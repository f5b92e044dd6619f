/*
 * Stand-in for the Firebase component runtime's component declaration and its builder, under the
 * names the bundled firebase files use. Written from its callers (heartbeat.d_2, o.c_2, o.h).
 */
package com.google.firebase.components;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Declares what a component provides, what it depends on and the factory that builds it. */
public final class d_2<T> {
    private final Class<T> anInterface;
    private final Set<q> dependencies;
    private final h factory;

    private d_2(Class<T> anInterface, Set<q> dependencies, h factory) {
        this.anInterface = anInterface;
        this.dependencies = Collections.unmodifiableSet(dependencies);
        this.factory = factory;
    }

    /** Starts a component providing the type. */
    public static <T> b_2<T> a(Class<T> anInterface) {
        return new b_2<>(anInterface);
    }

    /** Starts a component that adds one object to the set of the type. */
    public static <T> b_2<T> h(Class<T> anInterface) {
        return new b_2<>(anInterface);
    }

    /** A component adding a ready object to the set of the type. */
    public static <T> d_2<T> g(T value, Class<T> anInterface) {
        b_2<T> builder = h(anInterface);
        builder.e(container -> value);
        return builder.c();
    }

    public Class<T> getInterface() {
        return anInterface;
    }

    public Set<q> getDependencies() {
        return dependencies;
    }

    public h getFactory() {
        return factory;
    }

    public static final class b_2<T> {
        private final Class<T> anInterface;
        private final Set<q> dependencies = new LinkedHashSet<>();
        private h factory;

        private b_2(Class<T> anInterface) {
            this.anInterface = anInterface;
        }

        public b_2<T> b(q dependency) {
            dependencies.add(dependency);
            return this;
        }

        public b_2<T> e(h factory) {
            this.factory = factory;
            return this;
        }

        public d_2<T> c() {
            return new d_2<>(anInterface, new LinkedHashSet<>(dependencies), factory);
        }
    }
}
