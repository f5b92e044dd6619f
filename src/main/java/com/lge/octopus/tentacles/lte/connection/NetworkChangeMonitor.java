/*
 * Turns Android connectivity broadcasts into two listener callbacks. A receiver registered with
 * the filter from getFilter checks each broadcast's action. For a connectivity change it asks
 * NetworkUtil whether any network is up and, if so, whether it is Wi-Fi, then calls onDisconnected
 * or onConnected(isWifi). The listener sits in a static field that the receiver's constructor
 * sets, so the receiver must be built with its listener before it is registered.
 */
package com.lge.octopus.tentacles.lte.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lge.octopus.tentacles.lte.util.NetworkUtil;

import lib.media.common.AppLogger;

public class NetworkChangeMonitor {

    private static final String TAG = "d";

    /**
     * Static, so every ConnectivityReceiver calls the listener passed to the most recently built
     * receiver.
     */
    private static ConnectivityListener connectivityListener;

    private static IntentFilter filter = new IntentFilter();

    public static IntentFilter getFilter() {
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    public static class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityReceiver(ConnectivityListener listener) {
            connectivityListener = listener;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLogger.debug(TAG, "[RacReceiver][onReceive]action = " + action);

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (!NetworkUtil.isNetworkConnected(context)) {
                    connectivityListener.onDisconnected();
                } else {
                    connectivityListener.onConnected(NetworkUtil.isWifiConnected(context));
                }
            } else {
                AppLogger.debug(TAG, "[RacReceiver]not related action.");
            }
        }
    }

    public interface ConnectivityListener {
        void onDisconnected();
        void onConnected(boolean isWifi);
    }
}
