/*
 * Builds a space-separated list of "b()/c()" entries from f values. The set injected by the
 * component container is formatted once in the constructor. Entries from the d_2 registrar are
 * formatted again on every a() call, so anything added there later still shows up.
 */
package com.google.firebase.o;

import com.google.firebase.components.q;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements i {
    private final d_2 b;
    private final String a;

    c_2(Set<f> set, d_2 registrar) {
        // Formatted once here, so changes to the injected set after construction are not
        // reflected.
        this.a = d(set);
        this.b = registrar;
    }

    public static com.google.firebase.components.d_2<i> b() {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(i.class);
        builder.b(q.i(f.class));
        builder.e(b_2.b());
        return builder.c();
    }

    static i access$3700(com.google.firebase.components.e container) {
        return new c_2(container.b(f.class), d_2.a());
    }

    /**
     * For two f values with b()/c() of "x"/"1" and "y"/"2" this gives "x/1 y/2"; an empty set
     * gives an empty string.
     */
    private static String d(Set<f> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<f> it = set.iterator();
        while (it.hasNext()) {
            f next = it.next();
            sb.append(next.b());
            sb.append('/');
            sb.append(next.c());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String a() {
        // With no registrar entries the cached string is returned as is; otherwise a space and the
        // registrar entries follow it.
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.a);
        sb.append(' ');
        sb.append(d(this.b.b()));
        return sb.toString();
    }
}
