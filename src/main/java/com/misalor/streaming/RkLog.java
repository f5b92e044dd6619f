/*
 * Logcat wrapper that prefixes each message with the calling file, method and line. Every public
 * level method returns early when AppConfig's loggingEnabled is false, then calls printLog with a
 * stack index and a level code. dumpLong splits long text into numbered chunks.
 */
package com.misalor.streaming;

import android.text.TextUtils;
import android.util.Log;

import com.misalor.streaming.config.AppConfig;

public class RkLog {

    public static void debug(String... logText) {
        if (isLoggingDisabled()) return;
        printLog(4, 0, logText);
    }

    /**
     * Uses stack index 5, one frame further out than debug, so the location printed is the caller
     * of whoever called this; when called from dumpLong, that is dumpLong's caller.
     */
    public static void debugFromCaller(String... logText) {
        if (isLoggingDisabled()) return;
        printLog(5, 0, logText);
    }

    public static void error(String... logText) {
        if (isLoggingDisabled()) return;
        printLog(4, 3, logText);
    }

    public static void info(String... logText) {
        if (isLoggingDisabled()) return;
        printLog(4, 1, logText);
    }

    private static boolean isLoggingDisabled() {
        return !AppConfig.getInstance().loggingEnabled;
    }

    public static void dumpLong(String longText) {
        if (TextUtils.isEmpty(longText)) {
            return;
        }

        int LOG_CHUNK_SIZE = 3000;
        final int length = longText.length();
        if (length < LOG_CHUNK_SIZE) {
            RkLog.debugFromCaller(longText);
            return;
        }


        String msg;
        // Text under 3000 characters was logged whole above. For length 7000, max is 2, giving
        // chunks 0-3000, 3000-6000 and 6000-7000. For a length of exactly 6000, the last chunk is
        // empty but is still logged.
        int max = length / LOG_CHUNK_SIZE;

        for (int i = 0; i <= max; i++) {
            int offset = i * LOG_CHUNK_SIZE;

            if (i < max) {
                msg = longText.substring(offset, LOG_CHUNK_SIZE * (i + 1));
            } else {
                msg = longText.substring(offset, length);
            }

            RkLog.debugFromCaller("[logDump][" + i + "] : " + msg);
        }
    }

    // stackIndex selects the stack frame whose file, method and line are printed
    private static void printLog(int stackIndex, int logLevel, String[] logText) {

        // One argument gives the bare [RK][Streaming] tag. Two arguments append the first to that
        // tag and use the second as the message. Any other count leaves both the tag and the
        // message empty.
        String logTag = "";
        String msg = "";

        switch (logText.length) {
            case 1:
                logTag = "[RK][Streaming]";
                msg = logText[0];
                break;
            case 2:
                logTag = "[RK][Streaming]" + logText[0];
                msg = logText[1];
                break;
        }

        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        StackTraceElement ste = stacks[stackIndex];
        String methodName = ste.getMethodName();
        String logString = String.format("[%s>%s():%d] %s\n", ste.getFileName(), methodName, ste.getLineNumber(), msg);

        // Level codes are 0 debug, 1 info, 2 warn, 3 error and 5 verbose; any other code logs
        // nothing.
        switch (logLevel) {
            case 0:
                Log.d(logTag, logString);
                break;
            case 1:
                Log.i(logTag, logString);
                break;
            case 2:
                Log.w(logTag, logString);
                break;
            case 3:
                Log.e(logTag, logString);
                break;
            case 5:
                Log.v(logTag, logString);
                break;
        }
    }

    public static void verbose(String... logText) {
        if (isLoggingDisabled()) return;
        printLog(4, 5, logText);
    }

}
