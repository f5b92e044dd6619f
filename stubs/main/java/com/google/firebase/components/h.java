/*
 * Stand-in for the Firebase component runtime's factory type, under the name the bundled firebase
 * files use. Written from its callers (heartbeat.b_2, o.b_2, o.g).
 */
package com.google.firebase.components;

/** Builds a component's object from what the container hands it. */
public interface h {
    Object a(e container);
}
