/*
 * Posts delayed timeout messages on a main-thread Handler. When one fires, its type becomes an
 * error or state callback on the current ConnectionListener. Callers schedule a type before
 * starting an operation and cancel it when the operation succeeds, as RacSession does with type 1
 * around the TCP relay init. A single shared instance is kept, and each getInstance call replaces
 * its listener.
 */
package com.lge.octopus.tentacles.lte.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TimeoutManager {
    private static TimeoutManager instance = null;
    private ConnectionListener listener;

    public static TimeoutManager getInstance(ConnectionListener listener) {
        if (instance == null) {
            instance = new TimeoutManager();
        }
        instance.setListener(listener);
        return instance;
    }

    public void cancelMessage(int type) {
        if (handler != null) {
            if (handler.hasMessages(type)) {
                handler.removeMessages(type);
            }
        }
    }

    /**
     * Type 3 waits 10 s and all other types 500 ms. Any pending message of the same type is
     * removed first, so rescheduling restarts the countdown: type 1 scheduled at 0 ms and again at
     * 300 ms fires once, at 800 ms.
     */
    public void scheduleMessage(int type) {
        if (handler != null) {
            Message message = handler.obtainMessage(type);

            long delayMillis = 500L;
            if (3 == type) {
                delayMillis = 10000L;
            }
            cancelMessage(type);
            handler.sendMessageDelayed(message, delayMillis);
        }
    }

    public void setListener(ConnectionListener connectionListener) {
        this.listener = connectionListener;
    }

    /**
     * Runs on the main looper, whatever thread scheduled the message. Type 0 reports mobile off in
     * check-only mode and check-only off otherwise; types 1, 2 and 3 report fixed error strings;
     * other types do nothing.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (listener == null) {
                        return;
                    }
                    listener.onError("TCP_HANDSHAKING_TIMEOUT");
                    break;
                case 3:
                    if (listener == null) {
                        return;
                    }
                    listener.onError("STREAM_TIMEOUT");
                    break;
                case 2:
                    if (listener == null) {
                        return;
                    }
                    listener.onError("UDP_DISCONNECT");
                    break;
                case 0:
                    if (listener != null) {
                        if (ConnectionState.getInstance().isConnectionCheckOnly()) {
                            listener.onMobileChanged(false);
                        } else {
                            listener.onCheckOnlyChanged(false);
                        }
                    }
                    break;
            }
        }
    };
}
