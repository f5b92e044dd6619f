/*
 * Stand-in for the Firebase runtime's provider type, under the name the bundled firebase files use.
 * Written from its callers (heartbeat.a_2, components.w).
 */
package com.google.firebase.m;

/** Hands out an object on demand. */
public interface b_2<T> {
    T get();
}
