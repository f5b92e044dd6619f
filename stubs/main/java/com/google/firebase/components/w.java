/*
 * Stand-in for the Firebase component runtime's lazy provider, under the name the bundled firebase
 * files use. Written from its caller (heartbeat.d_2).
 */
package com.google.firebase.components;

import com.google.firebase.m.b_2;

/** Asks the wrapped provider once, on the first get(), and keeps the answer. */
public class w<T> implements b_2<T> {
    private b_2<T> provider;
    private T value;

    public w(b_2<T> provider) {
        this.provider = provider;
    }

    @Override
    public synchronized T get() {
        if (provider != null) {
            value = provider.get();
            provider = null;
        }
        return value;
    }
}
