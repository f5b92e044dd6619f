/*
 * Stand-in for the Firebase component runtime's dependency declaration, under the name the bundled
 * firebase files use. Written from its callers (heartbeat.d_2, o.c_2, o.h).
 */
package com.google.firebase.components;

/** One dependency of a component: a type, needed either as one object or as the set of all. */
public final class q {
    private final Class<?> anInterface;
    private final boolean set;

    private q(Class<?> anInterface, boolean set) {
        this.anInterface = anInterface;
        this.set = set;
    }

    /** Needs the one object of the type. */
    public static q h(Class<?> anInterface) {
        return new q(anInterface, false);
    }

    /** Needs the set of every object of the type (may be empty). */
    public static q i(Class<?> anInterface) {
        return new q(anInterface, true);
    }

    public Class<?> getInterface() {
        return anInterface;
    }

    public boolean isSet() {
        return set;
    }
}
