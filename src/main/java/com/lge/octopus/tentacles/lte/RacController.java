/*
 * Defines the control surface for a remote-access connection. Callers initialize, register,
 * connect, disconnect and release; results come back through RacListener, and SocketInfo carries
 * socket details from the session to the listener.
 */
package com.lge.octopus.tentacles.lte;

public interface RacController {

    interface RacListener {
        void onStartStreaming();

        void onStartPreview(String ip, int port, String key);

        void onSocketRetrieved(RacController.SocketInfo sessionInfo, byte status);

        void onNetworkChanged(boolean mobile);

        void onConnected();

        void onErrorCode(int errorCode);

        void onDisconnect(String reason);

        void onCommandRetrieved(String res);
    }

    /**
     * Holds socket parameters; the constructor copies the payload array, so later changes to the
     * caller's array are not seen here, and a null payload stays null.
     */
    class SocketInfo {

        public enum Protocol {
            tcp, udp, tcp_relay, udp_relay
        }

        private SocketInfo.Protocol type;
        private String host;
        private int port;
        private byte[] payload;
        private String key;
        private int timeout;

        public SocketInfo(SocketInfo.Protocol type, String host, int port, byte[] payload, String key, int timeout) {
            this.type = type;
            this.host = host;
            this.port = port;
            this.key = key;
            this.timeout = timeout;

            if (payload != null) {
                this.payload = new byte[payload.length];
                System.arraycopy(payload, 0, this.payload, 0, payload.length);
            }
        }

        @Override
        public SocketInfo clone() {
            // Goes through the constructor instead of super.clone, so the payload array is copied
            // again.
            return new SocketInfo(type, host, port, payload, key, timeout);
        }
    }

    void disconnect();

    void connect(String deviceId, String deviceAuth, String applicationSessionId, String destDeviceId);

    void register(String appKey);

    void release();

    void initialize();
}
