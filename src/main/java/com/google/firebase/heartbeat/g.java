package com.google.firebase.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, in SharedPreferences, when each SDK's heartbeat and the global one were last sent. A
 * heartbeat is due when none was sent yet or the last one is at least a day old; saying it is due
 * records the given time as sent.
 */
class g {
    private static final String PREFS_NAME = "com.google.firebase.heartbeat";
    private static final String GLOBAL_KEY = "global";
    private static final String SDK_KEY_PREFIX = "sdk/";
    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final SharedPreferences prefs;

    private g(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static g a(Context context) {
        return new g(context);
    }

    /** Whether the SDK's own heartbeat is due at the given time. */
    synchronized boolean d(String sdkName, long millis) {
        return due(SDK_KEY_PREFIX + sdkName, millis);
    }

    /** Whether the global heartbeat is due at the given time. */
    synchronized boolean c(long millis) {
        return due(GLOBAL_KEY, millis);
    }

    private boolean due(String key, long millis) {
        if (prefs.contains(key) && millis - prefs.getLong(key, 0L) < ONE_DAY_MILLIS) {
            return false;
        }
        prefs.edit().putLong(key, millis).apply();
        return true;
    }
}
