/*
 * Runs a single TimerTask on a fixed period and reports each run to a TimerListener. With isRetry,
 * the task calls onTick until retryCount reaches maxRetry; the next run then stops the timer and
 * calls onFinished. Without isRetry it calls onTick on every run until cancel. The task is built
 * once in the constructor and only scheduled by startPeriodic.
 */
package com.lge.octopus.tentacles.lte.connection;

import lib.media.common.AppLogger;

import java.util.Timer;
import java.util.TimerTask;

public class RetryTimer {
    private static final String TAG = "h";
    private int retryCount = 0;
    private Timer timer;
    private TimerTask task;
    private String logTag;

    public RetryTimer(final TimerListener listener, String logTagPostfix, final boolean isRetry, final int maxRetry) {
        logTag = TAG + logTagPostfix;
        task = new TimerTask() {
            @Override
            public void run() {
                AppLogger.debug(logTag, "[Timer]" + retryCount);
                if (isRetry) {
                    // With maxRetry 3, runs one to three tick while the count goes 0, 1, 2 and
                    // then 3. The fourth run finishes, one period after the last tick. With
                    // maxRetry 0, the first run finishes without any tick.
                    if (retryCount >= maxRetry) {
                        // Runs on the Timer's own thread; cancelling the Timer from inside its
                        // task stops all future runs.
                        stopTimer();
                        listener.onFinished();
                    } else {
                        listener.onTick();
                        retryCount++;
                    }
                } else {
                    listener.onTick();
                }
            }
        };
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            AppLogger.warn(logTag, "[stopTimer]");
        }
    }

    private void stopTimerTask() {
        if (task != null) {
            task.cancel();
            task = null;
            AppLogger.warn(logTag, "[stopTimerTask]");
        }
    }

    /**
     * The task is cancelled before the timer thread is stopped. A repeat call only logs, because
     * both helpers check for null.
     */
    public void cancel() {
        stopTimerTask();
        stopTimer();
        AppLogger.warn(logTag, "[cancel]");
    }

    /**
     * The first run comes after timePeriod ms and then every timePeriod ms, so 1000 gives runs at
     * 1 s, 2 s, 3 s. Scheduling an already-scheduled task makes Timer throw IllegalStateException,
     * which is logged here.
     */
    public void startPeriodic(long timePeriod) {
        timer = new Timer();
        try {
            timer.schedule(task, timePeriod, timePeriod);
        } catch (IllegalStateException exception) {
            AppLogger.warn(logTag, "Timer is canceled");
            exception.printStackTrace();
        }
    }

    public interface TimerListener {
        void onTick();

        void onFinished();
    }
}
