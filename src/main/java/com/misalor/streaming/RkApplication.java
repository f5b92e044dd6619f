/*
 * Application entry point that enables MultiDex. On creation it initializes the app's singletons
 * with the application context, registers ForegroundTracker for activity lifecycle events, and
 * sets both media logging libraries from AppConfig's loggingEnabled flag.
 */
package com.misalor.streaming;

import android.app.Application;
import android.content.Context;

import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.mqtt.MqttManager;
import com.misalor.streaming.network.ThinqApiService;
import com.misalor.streaming.network.cmd.CmdManager;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.base.ForegroundTracker;

import androidx.multidex.MultiDex;

import lib.media.common.AppLogger;
import player.presentation.Logger;

public class RkApplication extends Application {

    private static final String TAG = RkApplication.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context base) {
        RkLog.info(TAG, "attachBaseContext");
        super.attachBaseContext(base);
        // MultiDex.install needs the base context already attached, so it follows
        // super.attachBaseContext.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RkLog.info(TAG, "onCreate()");

        MultiDex.install(this);

        // Each init receives the Application rather than an Activity, so the singletons hold a
        // context that lives as long as the process.
        AppPrefs.getInstance().init(this);
        ThinqApiService.getInstance().init(this);
        CmdManager.getInstance().init(this);
        MqttManager.getInstance().setContext(this);
        registerActivityLifecycleCallbacks(ForegroundTracker.getInstance());

        Logger.setEnabled(AppConfig.getInstance().loggingEnabled);
        AppLogger.setEnabled(AppConfig.getInstance().loggingEnabled);
    }

    @Override
    public void onLowMemory() {
        RkLog.info(TAG, "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, never on a production
        // device, so this ThinqApiService clear does not run in normal use.
        super.onTerminate();
        RkLog.info(TAG, "onTerminate()");
        ThinqApiService.getInstance().clear();
    }
}
