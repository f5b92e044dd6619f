/*
 * Connects over UDP and reports progress to a ConnectionListener by turning one UdpConnection's
 * socket callbacks into higher-level events. connect checks the addresses and ports, builds a new
 * UdpConnection that uses the shared socketListener, and starts it. disconnect and send pass
 * through to that connection, and do nothing until connect has created one. A bound socket becomes
 * onSuccess, the first decrypted packet becomes onConnected, and a plain message containing "INIT
 * OK" becomes onLocalPortBound.
 */
package com.lge.octopus.tentacles.lte.connection;

import android.content.Context;
import android.text.TextUtils;

import lib.media.common.AppLogger;
import com.lge.octopus.tentacles.lte.connection.socket.UdpConnection;

import java.net.DatagramSocket;
import java.util.Arrays;

public class LteConnection {
    private static final String TAG = "g";
    /**
     * Reads the listener field each time a callback fires, so events reach whatever listener the
     * constructor stored.
     */
    private UdpConnection.UdpListener socketListener = new UdpConnection.UdpListener() {
        @Override
        public void onReady() {
            listener.onConnected();
        }

        @Override
        public void onMessage(byte[] message) {
            AppLogger.info(TAG, "[UDPSocket][onReceiveMessage] " + Arrays.toString(message));

            // Raw bytes are decoded with the platform default charset before the text match in
            // handleReceived.
            handleReceived(new String(message));
        }

        @Override
        public void onError(String error) {
            AppLogger.error(TAG, "onError() :: " + error);
            listener.onError(error);
        }

        @Override
        public void onSocketBound(DatagramSocket socket) {
            listener.onSuccess();
        }
    };
    private UdpConnection connection;
    private ConnectionListener listener;

    public LteConnection(Context context, ConnectionListener clsListener) {
        this.listener = clsListener;
    }

    private void handleReceived(String s) {
        AppLogger.info(TAG, "receive() : " + s);
        // Any message containing the substring matches. The port reported is the UdpConnection's
        // bind port, which is its source port plus one, so a localPort of 5000 reports 5001.
        if (s.contains("INIT OK")) {
            int port = connection.getLocalBindPort();
            listener.onLocalPortBound(port);
        }
    }

    public boolean connect(String key, String destIp, int srvPort, String destIp2, int localPort) {
        AppLogger.info(TAG, "[connect]connect start");

        // An empty host or a zero port returns false before any socket exists; the key is not
        // checked. For example, a srvPort of 0 returns false at once.
        if (TextUtils.isEmpty(destIp) || srvPort == 0 || TextUtils.isEmpty(destIp2) || localPort == 0) {
            AppLogger.error(TAG, "[connect]Connection info is not proper!!");
            return false;
        }

        // true means the connection was started, not that binding worked; a bind failure arrives
        // later through onError.
        connection = new UdpConnection(key, destIp, srvPort, destIp2, localPort, socketListener);
        connection.connect();
        return true;
    }

    public void disconnect() {
        if (connection != null)
            connection.disconnect();
    }

    public void send(byte[] buf) {
        if (connection != null)
            connection.send(buf);
    }


    /**
     * Callbacks may come from the caller's thread (onSuccess inside connect) or from
     * UdpConnection's worker threads (onConnected, onLocalPortBound and onError).
     */
    public interface ConnectionListener {
        void onError(String err);

        void onConnected();

        void onSuccess();

        void onLocalPortBound(int boundPort);
    }
}
