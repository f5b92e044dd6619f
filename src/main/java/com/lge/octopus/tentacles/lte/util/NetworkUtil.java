/*
 * Answers simple connectivity questions: what the device's IPv4 address is, and whether there is
 * an active network or, specifically, an active Wi-Fi network. The address lookup walks Java's
 * network interface list, while the two checks ask Android's ConnectivityManager through the given
 * Context.
 */
package com.lge.octopus.tentacles.lte.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import lib.media.common.AppLogger;

public class NetworkUtil {
    private static final String TAG = "c";

    public static String getLocalIpAddress() {
        String address = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            address = inetAddress.getHostAddress();
                            AppLogger.info(TAG, "address = " + address);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            AppLogger.error(TAG, e.getMessage());
        }
        AppLogger.info(TAG, "[getIPAddress]address : " + address);
        return address;
    }

    /**
     * A network that is still connecting counts as connected, and the result is false when the
     * service or the active network is unavailable.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mnMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (mnMgr != null) {
            NetworkInfo networkInfo = mnMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager mnMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (mnMgr != null) {
            NetworkInfo networkInfo = mnMgr.getActiveNetworkInfo();
            // Decides on the active network's type alone; its connection state is not checked.
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isConnected = true;
            }
        }

        return isConnected;
    }
}
