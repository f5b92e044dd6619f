/*
 * Runs a security verification with a timeout and limited retries. verifyAsync starts verify() on
 * a daemon VerifyThread and, alongside it, a RetryTimer that counts down TIMEOUT milliseconds and
 * ticks every INTERVAL. If the thread finishes first, the timer cancels itself on its next tick.
 * If the timer runs out, it sets the shared callback's ignoreEvent flag and then either reports
 * TIMEOUT_ERROR or starts a fresh SecurityCheckerNative attempt with one fewer retry. Subclasses
 * supply isRooted, verify and verifySync.
 */
package com.lge.securitychecker;

import android.content.Context;
import android.os.CountDownTimer;

import com.lge.securitychecker.util.SecurityLogger;

public abstract class SecurityChecker {
    private static final String TAG = "b";
    /**
     * Milliseconds each attempt may run before RetryTimer.onFinish acts. RETRY_COUNT is how many
     * extra attempts follow a timeout, and INTERVAL is the tick period in milliseconds at which
     * the timer checks whether the worker is done.
     */
    private int TIMEOUT = 10000;
    private int RETRY_COUNT = 1;
    private int INTERVAL = 500;
    protected SecurityCheckerCallbackIF callback = null;
    protected Context context;
    protected AppSettings appSettings;

    /**
     * Each constant carries the integer code that SecurityCheckerNative passes to native
     * verification; the codes run 0 to 23 in declaration order.
     */
    public enum AppType {
        UNKNOWN                         (0),
        TEST                            (1),
        SMART_THINQ                     (2),
        O2O_STORE                       (3),
        ROBOT_APP                       (4),
        ROBOT_GATEWAY                   (5),
        ROBOT_CNS_AGENT                 (6),
        ROBOT_PLATFORM                  (7),
        SIGNATURE                       (8),
        MOBILE_ON                       (9),
        O2O_USER                        (10),
        HOME_ROBOT                      (11),
        ROBOT_PLATFORM_NAVER_HOMEROBOT  (12),
        PRAL                            (13),
        LG_LAUNDRY_MANAGER              (14),
        LG_LAUNDRY_INSTALLER            (15),
        ROBOT_CLOUD_AGENT               (16),
        ROBOT_BASIC_UI                  (17),
        SMART_THINQ_NATIVE              (18),
        LAWN_ROBOT                      (19),
        SKINCARE_MANAGER                (20),
        THINQ_STREAMING                 (21),
        MAKITA                          (22),
        LG_HOME_IOT                     (23);

        private int code;
        AppType(int c) {
            this.code = c;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * RetryTimer also reads the callback, context and settings given here, to report a timeout or
     * to build the retry checker.
     */
    public SecurityChecker(Context context, SecurityCheckerCallbackIF callback, AppSettings appSettings) {
        this.context = context;
        this.callback = callback;
        this.appSettings = appSettings;
    }

    public abstract boolean isRooted();

    public abstract void verify();

    public abstract Object verifySync();

    public void verifyAsync() {
        verifyAsync(RETRY_COUNT);
    }

    /**
     * With the default count of 1, a first attempt still running after 10000 ms leads to a second
     * attempt started with count 0; if that one also times out, TIMEOUT_ERROR is reported about 20
     * seconds after the first call. CountDownTimer delivers its callbacks through a Handler bound
     * to the calling thread, so this needs a thread with a Looper.
     */
    public void verifyAsync(int retryCount) {
        SecurityChecker.VerifyThread worker = new SecurityChecker.VerifyThread(this);
        new SecurityChecker.RetryTimer(worker, TIMEOUT, retryCount, INTERVAL).start();

        // A daemon thread does not keep the VM from exiting if verify never returns.
        worker.setDaemon(true);
        worker.start();
    }

    public String getVersion() {
        return "3.0.2";
    }

    public String getBuildType() {
        return "product";
    }

    static class RetryTimer extends CountDownTimer {
        private SecurityChecker.VerifyThread worker;
        private int retryCount;

        private RetryTimer(SecurityChecker.VerifyThread worker, long millisInFuture, int retryCount, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.retryCount = retryCount;
            this.worker = worker;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            SecurityLogger.logInfo(TAG, "onTick(), " + millisUntilFinished);
            // Cancelling once the worker is done means onFinish never runs for that attempt, so a
            // finished attempt is not treated as a timeout.
            if (worker == null) {
                SecurityLogger.logInfo(TAG, "asyncTask == null");
                this.cancel();
            } else if (worker.done) {
                SecurityLogger.logInfo(TAG, "worker.isDone");
                this.cancel();
            }
        }

        @Override
        public void onFinish() {
            if (worker == null || worker.done) {
                SecurityLogger.logInfo(TAG, "onFinish(), worker == null or worker.isDone");
                return;
            }

            SecurityLogger.logInfo(TAG, "onFinish(), retryCount: " + retryCount);
            // Set before either branch, so a late result from the stalled worker is dropped; the
            // verdict below goes to onVerifyDone directly and a retry listens again.
            worker.checker.callback.ignoreEvent = true;
            // A negative count takes neither branch, so events stay ignored and nothing is
            // reported.
            if (retryCount == 0) {
                SecurityLogger.logInfo(TAG, "try to call onVerifyDone(TIMEOUT_ERROR)");
                worker.checker.callback.onVerifyDone(SecurityCheckerCallbackIF.VerifyResult.TIMEOUT_ERROR, null);
            } else if (retryCount > 0) {
                SecurityLogger.logInfo(TAG, "retry !!");
                retryCount--;
                worker.checker.callback.ignoreEvent = false;
                // The retry builds a SecurityCheckerNative that shares the same callback, context
                // and settings. It passes the decremented count, so the chain ends after
                // retryCount extra attempts.
                new SecurityCheckerNative(worker.checker.context, worker.checker.callback, worker.checker.appSettings).verifyAsync(retryCount);
            }
        }
    }

    static class VerifyThread extends Thread {
        SecurityChecker checker;
        public boolean done = false;

        public VerifyThread(SecurityChecker checker) {
            this.checker = checker;
        }

        @Override
        public void run() {
            checker.verify();
            done = true;
        }
    }
}
