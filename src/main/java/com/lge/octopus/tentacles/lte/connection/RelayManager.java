/*
 * Talks to a relay server over TCP in text messages. sendToRelay records the host and port. Every
 * send, including replies and pings, opens a fresh TcpConnection to that endpoint, starts its
 * receiver and sends asynchronously. onReceive sorts the text coming back: init results go to the
 * listener, PING traffic is answered or recorded, and other text is forwarded through
 * onRelayReceive. checkConnected pings and reports 500 ms later whether a response arrived.
 */
package com.lge.octopus.tentacles.lte.connection;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lge.octopus.tentacles.lte.connection.socket.TcpConnection;

import lib.media.common.AppLogger;

public class RelayManager {
    private static final String TAG = "f";

    /**
     * Set only by sendToRelay. Until then connect fails, and sendRaw, sendPing and checkConnected
     * send nothing.
     */
    private String host;
    private int port;
    private RelayListener listener;
    private ConnectionState relayState;
    private TcpConnection tcpSocket;
    /**
     * Set when a PING_RESPONSE arrives and cleared by checkConnected's delayed check.
     */
    private boolean pongReceived;

    public RelayManager(Context context, RelayListener relayListener) {
        listener = relayListener;
        relayState = ConnectionState.getInstance();
    }

    /**
     * Builds a new TcpConnection on each call. The flag tells it whether to read responses: true
     * for sendRaw and false for sendToRelay.
     */
    private boolean connect(boolean shouldReadReponse) {
        AppLogger.info(TAG, "[connect]connect start");
        //Connect to server
        if (!TextUtils.isEmpty(host) && port != 0) {
            tcpSocket = new TcpConnection(host, port, shouldReadReponse, tcpListener);
            tcpSocket.startReceiver();
            AppLogger.info(TAG, "[connect]connect complete");

            return true;
        } else {
            AppLogger.debug(TAG, "[connect]Connection info is not proper!!");
        }

        return false;
    }

    /**
     * The checks run in this order. Text containing INIT OK or INIT ERROR counts as an init result
     * even if it also holds other words, while PING_REQUEST and PING must match exactly. Text
     * containing RELAY is dropped, and anything else goes to the listener.
     */
    private void onReceive(String info) {
        AppLogger.info(TAG, "[receive]data = " + info);

        if (info.contains("INIT OK")) {
            listener.onSuccess();
        } else if (info.contains("INIT ERROR")) {
            listener.onError(info);
        } else if (info.contains("PING_RESPONSE")) {
            pongReceived = true;
        } else  if (info.equals("PING_REQUEST")) {
            // Send "PING_RESPONSE" when "PING_REQUEST" is received.
            sendRaw("PING_RESPONSE".getBytes());
            AppLogger.debug(TAG, "[Response]PING_RESPONSE");
        } else if (info.equals("PING")) {
            // In mobile mode PING is left unanswered.
            if (relayState.isMobile()) {
                // no reply in mobile mode
                return;
            }
            sendRaw("PING".getBytes());
            AppLogger.debug(TAG, "[Response]PING");
        } else  if (info.contains("RELAY")) {
            //do nothing
        } else {
            listener.onRelayReceive(info);
        }
    }

    private void sendPing() {
        sendRaw("PING_REQUEST".getBytes());
    }

    public void disconnect() {
        AppLogger.info(TAG, "[disconnect]disconnect start");
        if (tcpSocket == null) {
            AppLogger.debug(TAG, "[disconnect]disconnect failed, tcp is null");
        } else if(!tcpSocket.isSocketConnected()){
            AppLogger.debug(TAG, "[disconnect]disconnect failed, tcp is not connected");
        }

        if (tcpSocket != null && tcpSocket.isSocketConnected()) {
            tcpSocket.disconnect();
            AppLogger.info(TAG, "[disconnect]disconnect complete");
        }
    }

    /**
     * Pings, then after 500 ms reports whether a PING_RESPONSE came in since the last check. Must
     * be called on a thread with a Looper, because of new Handler().
     */
    public void checkConnected() {
        AppLogger.info(TAG, "[isConnected]check start");
        sendPing();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pongReceived) {
                    listener.onRelayConnected(true);
                    AppLogger.verbose(TAG, "[isConnected]true");
                } else {
                    listener.onRelayConnected(false);
                    AppLogger.verbose(TAG, "[isConnected]false");
                }

                // Reset to default value.
                pongReceived = false;
            }
        }, 500L);
        AppLogger.info(TAG, "[isConnected]check complete");
    }

    public void sendRaw(byte[] data) {
        sendCommandBytes(data,true);
    }

    public void sendToRelay(byte[] data, String serverIp, int serverPort) {
        host = serverIp;
        port = serverPort;
        sendCommandBytes(data, false);
        AppLogger.info(TAG, "[send]mCmdTcpIP = " + host + ", " + port);
    }

    public void sendCommandBytes(byte[] data, boolean shouldReadReponse) {
        AppLogger.info(TAG, "[sendCommand]send start");
        if (connect(shouldReadReponse) && tcpSocket != null) {
            tcpSocket.sendAsync(data);
            AppLogger.info(TAG, "[sendCommand]send complete");
        }
    }

    private TcpConnection.TcpListener tcpListener = new TcpConnection.TcpListener() {
        @Override
        public void onMessage(String message) {
            AppLogger.info(TAG, "[TCPSocket][onReceiveMessage]");
            onReceive(message);
        }

        @Override
        public void onConnected() {
            AppLogger.info(TAG, "[TCPSocket][onSuccess]");
        }

        @Override
        public void onError(String message) {
            AppLogger.info(TAG, "[TCPSocket][onError] : " + message);
            listener.onError(message);
        }
    };

    public interface RelayListener {
        void onSuccess();
        void onError(String message);
        void onRelayReceive(String data);
        void onRelayConnected(boolean connected);
    }

}
