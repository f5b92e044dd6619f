/*
 * Singleton component factory whose a(container) asks d_2 to build a d_2 from the container's
 * dependencies.
 */
package com.google.firebase.heartbeat;

import com.google.firebase.components.h;

final class b_2 implements h {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static h b() {
        return a;
    }

    @Override public Object a(com.google.firebase.components.e container) {
        return d_2.access$3700(container);
    }
}
