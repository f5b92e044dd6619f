/*
 * Component factory holding a library name and an h.a_2 extractor. a(container) hands both, plus
 * the container, to h, which builds the f.
 */
package com.google.firebase.o;

final class g implements com.google.firebase.components.h {
    private final String a;
    private final h.a_2 b;

    private g(String libraryName, h.a_2 extractor) {
        this.a = libraryName;
        this.b = extractor;
    }

    public static com.google.firebase.components.h b(String libraryName, h.a_2 extractor) {
        return new g(libraryName, extractor);
    }

    @Override public Object a(com.google.firebase.components.e container) {
        return h.access$3700(this.a, this.b, container);
    }
}
