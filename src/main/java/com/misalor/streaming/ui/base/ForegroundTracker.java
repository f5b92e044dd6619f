/*
 * Counts started activities across the application to tell whether the app is in the background,
 * has just come back, or is already in the foreground. onActivityStarted raises the count and
 * onActivityStopped lowers it; reaching zero marks BACKGROUND and stops MqttManager.
 * DeviceControlActivity reads isReturnedToForeground.
 */
package com.misalor.streaming.ui.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.misalor.streaming.mqtt.MqttManager;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    public enum ForegroundState {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }
    private static volatile ForegroundTracker instance = null;
    private ForegroundTracker.ForegroundState state;
    /**
     * Correct only if these callbacks see every start and stop, from the first activity on.
     */
    private int startedCount;

    public ForegroundTracker() {
        // Before any start, isReturnedToForeground is false.
        this.state = ForegroundState.FOREGROUND;
        this.startedCount = 0;
    }

    public static ForegroundTracker getInstance() {
        if(instance == null) {
            synchronized(ForegroundTracker.class) {
                if(instance == null) {
                    instance = new ForegroundTracker();
                }
            }
        }

        return instance;
    }

    public boolean isReturnedToForeground() {
        return this.state.ordinal() == ForegroundState.RETURNED_TO_FOREGROUND.ordinal();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++this.startedCount;
        // The first start after zero, including the app's first launch, marks
        // RETURNED_TO_FOREGROUND; a second concurrent start replaces it with FOREGROUND.
        if(this.startedCount == 1) {
            this.state = ForegroundState.RETURNED_TO_FOREGROUND;
        } else if(this.startedCount > 1) {
            this.state = ForegroundState.FOREGROUND;
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --this.startedCount;
        if(this.startedCount == 0) {
            this.state = ForegroundState.BACKGROUND;
            MqttManager mqManager = MqttManager.getInstance();
            mqManager.stop();
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
