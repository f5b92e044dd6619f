/*
 * Runs one UDP socket bound to srcPort. send writes to destHost:destPort, and decrypted inbound
 * payloads are relayed to relayHost at localBindPort, which is srcPort plus one. connect binds the
 * socket, starts the receive thread and reports onSocketBound. The receive thread passes each
 * datagram straight to handlePacket: plain payloads go to onMessage, and decrypted ones are
 * relayed, with the first firing onReady. Each send call starts its own SendThread. srcPort and
 * localBindPort are static, so the most recently constructed instance sets them for all instances.
 */
package com.lge.octopus.tentacles.lte.connection.socket;

import lib.media.common.AppLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UdpConnection extends BaseUdpConnection {
    private static final String TAG = "b";
    /**
     * Derived in the constructor: srcPort 6000 gives localBindPort 6001.
     */
    private static int localBindPort;
    private static int srcPort;
    private DatagramPacket lastPacket;
    private boolean firstSend = true;
    private ReceiveThread receiveThread = null;
    private UdpListener listener;
    private String destHost;
    private String relayHost;
    private int destPort;
    private String key;

    public UdpConnection(String key, String destIP, int serverListenPort, String destPublicIP, int srcPort, UdpListener listener) {
        this.key = key;
        this.destHost = destIP;
        this.destPort = serverListenPort;

        this.relayHost = destPublicIP;
        UdpConnection.srcPort = srcPort;
        UdpConnection.localBindPort = UdpConnection.srcPort + 1;
        this.listener = listener;

        AppLogger.debug(TAG, "sSrcPort = " + srcPort + ", sLocalBindPort = " + localBindPort + ", DestIP = " + destIP + ", DestPort = " + serverListenPort);
    }

    private void startReceiveThread() {
        AppLogger.debug(TAG, "prepareReceive...");
        if (receiveThread == null) {
            receiveThread = new ReceiveThread();
            receiveThread.start();
        }
    }

    @Override
    void onRawData(byte[] message) {
        if (!closed) listener.onMessage(message);
    }

    @Override
    void onDecodedData(byte[] data) throws IOException {
        InetAddress serverAddr = InetAddress.getByName(relayHost);
        // This local destPort hides the field: relayed payloads go to localBindPort, not to the
        // server's listen port.
        int destPort = localBindPort;

        AppLogger.debug(TAG, "destAddr = " + serverAddr + ", destPort = " + String.valueOf(destPort) + " , packet length = " + data.length);

        if (firstSend) {
            listener.onReady();
            firstSend = false;
        }
        DatagramPacket packet = new DatagramPacket(data, data.length, serverAddr, destPort);
        socket.send(packet);
    }

    public void connect() {
        AppLogger.debug(TAG, "[connect]");
        try {
            if (socket != null && socket.isBound()) {
                AppLogger.debug(TAG, "[Connect]mSocket is already bound !!");
            } else {
                // Binds the static srcPort; a port already in use throws and is reported through
                // onError.
                socket = new DatagramSocket(srcPort);
            }

            startReceiveThread();
            AppLogger.debug(TAG, "[Connect]Port = " + socket.getLocalPort());

            // Fires whether the socket was just created or reused.
            listener.onSocketBound(socket);
        } catch (Exception e) {
            e.printStackTrace();

            listener.onError(e.toString());

            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }

    public void disconnect() {
        AppLogger.debug(TAG, "disconnect...");

        // Set before closing so the exception a blocked receive then throws is not reported.
        // receiveThread is cleared so the next connect creates a new thread.
        closed = true;
        if (receiveThread != null) {
            receiveThread.stopReceiving();
            receiveThread = null;
        }
        closeSocket();
    }

    public int getLocalBindPort() {
        return localBindPort;
    }

    public void send(byte[] message) {
        if (message == null) {
            AppLogger.debug(TAG, "[send]message is NULL!!");
            return;
        }

        AppLogger.debug(TAG, "[send]message = " + new String(message) + " (" + Arrays.toString(message) + ")");

        BufferedInputStream stream = new BufferedInputStream(new ByteArrayInputStream(message), message.length + 1);
        new SendThread(stream, message.length).start();
    }
    public interface UdpListener {
        void onReady();

        void onMessage(byte[] message);

        void onError(String error);

        void onSocketBound(DatagramSocket socket);
    }

    private class ReceiveThread extends Thread {
        public void stopReceiving() {
            interrupt();
        }

        @Override
        public void run() {
            if (!closed) {
                receiveLoop();
            }
        }

        private void receiveLoop() {
            try {
                AppLogger.debug(TAG, "start Receiving");

                while (!Thread.currentThread().isInterrupted()) {
                    byte[] buffer = new byte[40000];
                    DatagramPacket packet = new DatagramPacket(buffer, 40000);
                    // Blocks until a datagram arrives or the socket is closed.
                    socket.receive(packet);

                    // Decryption and the relay send run on this thread, so the next receive waits
                    // until they finish.
                    handlePacket(key, packet);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(!closed)
                    listener.onError(e.toString());
                closeSocket();
            }
        }
    }

    private class SendThread extends Thread {
        private final BufferedInputStream stream;
        private final int length;

        SendThread(BufferedInputStream stream, int length) {
            this.stream = stream;
            this.length = length;
        }

        private synchronized void sendPacket() {
            try {
                InetAddress serverAddr = InetAddress.getByName(destHost);
                byte[] buf = new byte[length];

                // The message is read back out of the in-memory stream into an array of exactly
                // its length.
                stream.read(buf);

                AppLogger.debug(TAG, "[Send Packet] " + Arrays.toString(buf));
                lastPacket = new DatagramPacket(buf, buf.length, serverAddr, destPort);
                socket.send(lastPacket);
            } catch (Exception e) {
                e.printStackTrace();
                if(!closed)
                    listener.onError(e.toString());
                closeSocket();
            }
        }

        @Override
        public void run() {
            sendPacket();
        }
    }
}
