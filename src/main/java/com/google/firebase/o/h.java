/*
 * Helpers that register f components pairing a library name with a version string, either fixed or
 * read from the Context.
 */
package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.q;

public class h {
    /**
     * Registers an already built f value under f.class, with no dependencies.
     */
    public static com.google.firebase.components.d_2<?> a(String libraryName, String version) {
        return com.google.firebase.components.d_2.g(f.a(libraryName, version), f.class);
    }

    /**
     * The version is computed when the component is resolved, by applying the extractor to the
     * container's Context.
     */
    public static com.google.firebase.components.d_2<?> b(String libraryName, a_2<Context> extractor) {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.h(f.class);
        builder.b(q.h(Context.class));
        builder.e(g.b(libraryName, extractor));
        return builder.c();
    }

    static f access$3700(String libraryName, a_2 extractor, com.google.firebase.components.e container) {
        return f.a(libraryName, extractor.a((Context) container.a(Context.class)));
    }

    /**
     * Turns an input of type T, here a Context, into the string used as the f version.
     */
    public interface a_2<T> {
        String a(T t);
    }
}
