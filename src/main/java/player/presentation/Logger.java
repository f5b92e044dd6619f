package player.presentation;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log that prefix every tag with TAG_PREFIX. The single
 * enabled flag is shared by all callers, so setEnabled(false) silences debug, info and error
 * output everywhere.
 */
public class Logger {
    private static String TAG_PREFIX = "[RK][ffplayer]";
    private static boolean enabled = true;

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(TAG_PREFIX + tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(TAG_PREFIX + tag, msg);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(TAG_PREFIX + tag, msg);
    }

    public static void setEnabled(boolean flag) {
        enabled = flag;
    }

}
