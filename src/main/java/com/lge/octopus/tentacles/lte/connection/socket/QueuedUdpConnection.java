/*
 * Runs one UDP socket for the primary connection of a SessionInfo, with work split across threads.
 * ReceiveThread puts datagrams into receiveQueue, DispatchThread takes them out and passes them to
 * handlePacket, and each send call starts its own SendThread. start2 creates or reuses the socket,
 * writes the local address and ports into config, and starts receiving. stop sets closed, empties
 * the queue, interrupts both loops and closes the socket. Decrypted payloads are forwarded to the
 * primary connection's remote address, and the first one fires onReady; plain payloads go to
 * listener.onMessage.
 */
package com.lge.octopus.tentacles.lte.connection.socket;

import lib.media.common.AppLogger;
import com.lge.octopus.tentacles.lte.connection.ConnectionState;
import com.lge.octopus.tentacles.lte.session.SessionInfo;
import com.lge.octopus.tentacles.lte.util.NetworkUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingQueue;

public class QueuedUdpConnection extends BaseUdpConnection {
    private static final String TAG = "c";

    /**
     * Starts at 0 and is set only in start2, so the first start takes an OS-chosen port and later
     * restarts bind that same number again.
     */
    private int localPort;
    private boolean firstSend = true;
    private SessionInfo config;
    private QueuedUdpListener listener;
    private ReceiveThread receiveThread = null;
    private SendThread sendThread = null;
    private DispatchThread dispatchThread = null;
    private LinkedBlockingQueue<DatagramPacket> receiveQueue = new LinkedBlockingQueue<>();

    public QueuedUdpConnection(SessionInfo config, ConnectionState settings, QueuedUdpListener listener) {
        this.config = config;
        this.listener = listener;
    }

    private void updateLocalPorts() {
        config.getPrimaryConnection().setLocalAddress(NetworkUtil.getLocalIpAddress());
        if (socket != null) {
            config.getPrimaryConnection().setLocalPort(socket.getLocalPort());
            // The auxiliary port is always two above the local one; a socket on 50010 publishes
            // 50012.
            config.getPrimaryConnection().setAuxiliaryPort(socket.getLocalPort() + 2);
        }
    }

    private void startReceiveTasks() {
        AppLogger.debug(TAG, "[startReceiveTask]");

        // Receive and dispatch threads are started only as a pair, and only when no receive thread
        // is still alive.
        if (receiveThread == null || !receiveThread.isAlive()) {
            receiveThread = new ReceiveThread();
            receiveThread.start();

            dispatchThread = new DispatchThread();
            dispatchThread.start();
        }
    }

    @Override
    void onRawData(byte[] message) {
        if (!closed) listener.onMessage(message);
    }

    @Override
    void onDecodedData(byte[] data) throws IOException {
        // The remote host is resolved for every decrypted packet, on the dispatch thread.
        String host = config.getPrimaryConnection().getRemoteAddress();
        InetAddress serverAddr = InetAddress.getByName(host);
        int port = config.getPrimaryConnection().getRemotePort();

        AppLogger.debug(TAG, "destAddr = " + serverAddr + ", destPort = " + String.valueOf(port) + " , packet length = " + data.length);

        // firstSend is never reset by stop or start2, so onReady fires at most once for each
        // instance.
        if (firstSend) {
            listener.onReady();
            firstSend = false;
        }

        // send message
        DatagramPacket packet = new DatagramPacket(data, data.length, serverAddr, port);
        socket.send(packet);
    }

    public void stop() {
        // closed is set before the socket closes, so the exception that closing causes in a
        // blocked receive does not reach listener.onError.
        closed = true;

        // clear queue
        if (receiveQueue.size() > 0) {
            receiveQueue.clear();
        }

        if (receiveThread != null) {
            receiveThread.stopReceiving();
        }
        if (dispatchThread != null) {
            dispatchThread.stopDispatching();
        }
        // Interrupting does not unblock a DatagramSocket.receive; closing the socket does, because
        // it makes receive throw.
        closeSocket();
    }

    public void start2() {
        closed = false;
        try {
            // create socket
            if (socket != null && socket.isBound()) {
                AppLogger.error(TAG, "[prepare]sSocket is already bound !!");
            } else {
                // A port of 0 lets the OS pick an ephemeral port.
                if (localPort == 0) {
                    socket = new DatagramSocket();
                    localPort = socket.getLocalPort();
                } else {
                    socket = new DatagramSocket(localPort);
                }

                updateLocalPorts();
            }

            startReceiveTasks();
        } catch (SocketException e) {
            e.printStackTrace();
            closeSocket();
        }
    }

    public void send(byte[] message, String destIpAddress, int destinationPort) {
        if (message == null) {
            AppLogger.error(TAG, "[send]message is NULL!!");
            return;
        }
        AppLogger.error(TAG, "[send]send " + message.length + "bytes to " + destIpAddress + "/" + destinationPort);
        // Each call starts a new thread, so the order in which separate sends leave is not fixed.
        sendThread = new SendThread(message, destIpAddress, destinationPort);

        try {
            sendThread.start();
        } catch (IllegalThreadStateException e) {
            e.printStackTrace();
        }
    }

    public interface QueuedUdpListener {
        void onReady();

        void onMessage(byte[] message);

        void onError(String error);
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
                AppLogger.info(TAG, "[start Receiving]");
                while (!Thread.currentThread().isInterrupted()) {
                    // A new 40000-byte buffer is used for each packet, because the queue keeps the
                    // packets until they are dispatched.
                    byte[] buffer = new byte[40000];
                    DatagramPacket packet = new DatagramPacket(buffer, 40000);
                    socket.receive(packet);

                    // Once more than 2000 packets are waiting, the whole backlog is dropped before
                    // the new packet is queued.
                    if (receiveQueue.size() > 2000) {
                        AppLogger.error(TAG, "[receiveMessage] queue reset");
                        receiveQueue.clear();
                    }

                    receiveQueue.put(packet);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!closed)
                    listener.onError(e.toString());
                closeSocket();
            }
        }
    }

    private class DispatchThread extends Thread {
        public void stopDispatching() {
            interrupt();
        }

        @Override
        public void run() {
            dispatchLoop();
        }

        private void dispatchLoop() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // take is called only after isEmpty reports work. An interrupt ends the loop
                    // either through the loop check or through InterruptedException from take.
                    if (!receiveQueue.isEmpty()) {
                        DatagramPacket packet = receiveQueue.take();
                        // The key is read from config for each packet, so a changed key applies to
                        // the next packet.
                        handlePacket(config.getPrimaryConnection().getCryptoKey(), packet);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class SendThread extends Thread {
        byte[] message;
        String destHost;
        int destPort;

        public SendThread(byte[] message, String dest, int port) {
            this.message = message;
            this.destHost = dest;
            destPort = port;
        }

        /**
         * Sends to the host and port given to send, not to config's remote address. A failure
         * closes the shared socket, which also ends the receive loop.
         */
        private synchronized void sendPacket(byte[] message, String destAddr, int destPort) {
            try {
                InetAddress serverAddr = InetAddress.getByName(destAddr);
                DatagramPacket packet = new DatagramPacket(message, message.length, serverAddr, destPort);
                socket.send(packet);

                AppLogger.debug(TAG, "[sendMessage] udp packet sent");
            } catch (Exception e) {
                e.printStackTrace();
                if(!closed)
                    listener.onError(e.toString());
                closeSocket();
            }
        }

        @Override
        public void run() {
            if (!closed)
                sendPacket(message, destHost, destPort);
        }
    }
}
