/*
 * Singleton component factory whose a(container) asks c_2 to build an i from the container's set
 * of f.
 */
package com.google.firebase.o;

final class b_2 implements com.google.firebase.components.h {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static com.google.firebase.components.h b() {
        return a;
    }

    @Override public Object a(com.google.firebase.components.e container) {
        return c_2.access$3700(container);
    }
}
