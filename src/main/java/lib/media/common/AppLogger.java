/*
 * Static logging front end over Android's Log: each level method adds a fixed prefix to the tag
 * and is skipped while the shared enabled flag is false, and the short names d, log and i only
 * forward to debug or info.
 */
package lib.media.common;

import android.util.Log;

/**
 * The one logger of the bundled libraries (relay, player, dev relay). Every level is gated by enabled.
 */
public class AppLogger {
    /**
     * With the tag "Relay", a message is logged under "[RK]Relay".
     */
    private static final String TAG_PREFIX = "[RK]";
    private static boolean enabled = true;

    public static void setEnabled(boolean flag) {
        enabled = flag;
    }

    public static void verbose(String tag, String msg) {
        if (enabled) Log.v(TAG_PREFIX + tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(TAG_PREFIX + tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(TAG_PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled) Log.w(TAG_PREFIX + tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(TAG_PREFIX + tag, msg);
    }
}
