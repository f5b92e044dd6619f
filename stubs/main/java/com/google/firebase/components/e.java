/*
 * Stand-in for the Firebase component runtime's container, under the name the bundled firebase
 * files use. Written from its callers (heartbeat.d_2, o.c_2, o.h).
 */
package com.google.firebase.components;

import java.util.Set;

/** What a factory reads its dependencies from. */
public interface e {
    /** The one object registered for the type (a dependency declared with q.h). */
    <T> T a(Class<T> anInterface);

    /** Every object registered for the type (a dependency declared with q.i). */
    <T> Set<T> b(Class<T> anInterface);
}
