/*
 * Decides which kind of heartbeat to report for a given SDK string, by asking a g obtained through
 * a provider. The component registration in b() declares Context and a set of e as dependencies.
 * b_2 passes the resolved container to access$3700, which calls the two-argument constructor. That
 * constructor wraps an a_2 provider in w and builds an executor whose threads come from c_2.
 */
package com.google.firebase.heartbeat;

import android.content.Context;

import com.google.firebase.components.q;
import com.google.firebase.components.w;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f {
    /**
     * One factory instance is shared by every executor built here.
     */
    private static final ThreadFactory b = c_2.a();
    private com.google.firebase.m.b_2<g> a;

    d_2(Context context, Set<e> set) {
        // Core size 0, maximum 1, 30-second keep-alive and an unbounded queue: at most one worker
        // runs, and it ends after 30 idle seconds.
        this(new w(com.google.firebase.heartbeat.a_2.a(context)), set, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), b));
    }

    d_2(com.google.firebase.m.b_2<g> provider, Set<e> set, Executor executor) {
        this.a = provider;
    }

    /**
     * Registers an f component that needs one Context and a set of e, and is created by the b_2
     * factory.
     */
    public static com.google.firebase.components.d_2<f> b() {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(f.class);
        builder.b(q.h(Context.class));
        builder.b(q.i(e.class));
        builder.e(b_2.b());
        return builder.c();
    }

    static f access$3700(com.google.firebase.components.e container) {
        return new d_2(container.a(Context.class), container.b(e.class));
    }

    static g access$3800(Context context) {
        return g.a(context);
    }

    static Thread access$3900(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    @Override
    public f.a_2 a(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        // Both checks run on every call with the same timestamp, the SDK check first, so neither
        // depends on the other's result.
        boolean shouldSendSdkHeartBeat = this.a.get().d(str, currentTimeMillis);
        boolean shouldSendGlobalHeartBeat = this.a.get().c(currentTimeMillis);
        // Both true gives COMBINED, only the global one GLOBAL, only the SDK one SDK, and neither
        // NONE.
        return (shouldSendSdkHeartBeat && shouldSendGlobalHeartBeat) ? f.a_2.COMBINED : shouldSendGlobalHeartBeat ? f.a_2.GLOBAL : shouldSendSdkHeartBeat ? f.a_2.SDK : f.a_2.NONE;
    }
}
