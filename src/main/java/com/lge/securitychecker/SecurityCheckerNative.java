/*
 * Concrete checker whose rooting check and verification run in native code. verify passes the
 * callback so results come back through it. verifySync passes null instead and returns the native
 * call's result directly. Both send the app type's code and the client credentials from
 * AppSettings.
 */
package com.lge.securitychecker;

import android.content.Context;
import android.content.res.AssetManager;

import com.lge.securitychecker.util.SecurityLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SecurityCheckerNative extends SecurityChecker {
    public static final String TAG = SecurityCheckerNative.class.getSimpleName();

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

    public SecurityCheckerNative(Context context, SecurityCheckerCallbackIF callback, AppSettings appSettings) {
        super(context, callback, appSettings);
    }

    @Override
    public boolean isRooted() {
        SecurityLogger.logInfo(TAG, "isRooted() start");
        boolean result = isRooted(context);
        SecurityLogger.logInfo(TAG, "isRooted() end");
        return result;
    }

    @Override
    public void verify() {
        SecurityLogger.logInfo(TAG, "verity start");
        // Requires a non-null context and appSettings with an app type set. The native call also
        // receives the asset manager and this class's class loader.
        verifyNative(context, context.getAssets(), SecurityCheckerNative.class.getClassLoader(),
                callback, appSettings.getAppType().getCode(), appSettings.getClientId(), appSettings.getClientSecret());
        SecurityLogger.logInfo(TAG, "verify end");
    }

    @Override
    public Object verifySync() {
        SecurityLogger.logInfo(TAG, "veritySync start");
        Object instance = verifyNative(context, context.getAssets(), SecurityCheckerNative.class.getClassLoader(),
                null, appSettings.getAppType().getCode(), appSettings.getClientId(), appSettings.getClientSecret());
        // A null result is only logged, so callers of verifySync must check for null themselves.
        if (instance == null) {
            SecurityLogger.logInfo(TAG, "instance == null error");
        }
        SecurityLogger.logInfo(TAG, "verifySync() done");
        return instance;
    }

    public native boolean isRooted(Context context);
    public native Object verifyNative(Context context, AssetManager assetManager, ClassLoader classLoader,
                               SecurityCheckerCallbackIF callbackIF, int ladCode, String clientId, String clientSecret);
}
