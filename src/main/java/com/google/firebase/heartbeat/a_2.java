/*
 * Supplies a g on each get() call by passing the stored Context through d_2, which returns
 * g.a(context).
 */
package com.google.firebase.heartbeat;

import android.content.Context;

final class a_2 implements com.google.firebase.m.b_2<g> {
    private final Context a;

    private a_2(Context context) {
        this.a = context;
    }

    public static com.google.firebase.m.b_2<g> a(Context context) {
        return new a_2(context);
    }

    @Override
    public g get() {
        return d_2.access$3800(this.a);
    }
}
