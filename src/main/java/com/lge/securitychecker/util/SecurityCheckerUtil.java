/*
 * Static helpers that pass strings to native encryption and decryption, and report the device's
 * build tags and SDK level. The same two native libraries are loaded when the class initializes,
 * each in its own try, so one missing library does not stop the other from loading.
 */
package com.lge.securitychecker.util;

import android.os.Build;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SecurityCheckerUtil {
    private static final String TAG = SecurityCheckerUtil.class.getSimpleName();

    static {
        try {
            System.loadLibrary("AppSuit");
        } catch (UnsatisfiedLinkError e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            SecurityLogger.logError(TAG, errors.toString());
        }

        try {
            System.loadLibrary("securitychecker-lib");
        } catch (UnsatisfiedLinkError e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            SecurityLogger.logError(TAG, errors.toString());
        }
    }

    /**
     * Empty input returns null without reaching native code; a null argument throws
     * NullPointerException from isEmpty. encryptString follows the same rule.
     */
    public static String decryptString(String encrypt) {
        if (encrypt.isEmpty())
            return null;
        else
            return decryptStringNative(encrypt);
    }

    public static String encryptString(String encrypt) {
        if (encrypt.isEmpty())
            return null;
        else
            return encryptStringNative(encrypt);
    }

    /**
     * Build.TAGS is the tag string of the running system build, read fresh on each call.
     */
    public static String getBuildTags() {
        String buildTags =  Build.TAGS;
        SecurityLogger.logInfo(TAG, "getBuildTags() : " + buildTags);
        return buildTags;
    }

    /**
     * This is the API level of the running device, not the level the app targets.
     */
    public static int getSDKVersion() {
        int version = Build.VERSION.SDK_INT;
        SecurityLogger.logInfo(TAG, "getSDKVersion() version: " + version);
        return version;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static native String decryptStringNative(String encrypt);
    public static native String encryptStringNative(String encrypt);
}
