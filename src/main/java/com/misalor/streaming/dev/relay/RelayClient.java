/*
 * Relays UDP datagrams. A socket bound to port 8001 receives packets on a background thread, may
 * decrypt each one with AesUtil, and sends the result from the same socket to port 8002 at the
 * address that NetworkUtil.getLocalIpAddress returned when this object was created. The
 * constructor opens the socket, start launches the receive thread, and stop sets disconnected,
 * interrupts the thread and closes the socket. The socket and the disconnected flag are shared by
 * the caller's thread and the receive thread.
 */
package com.misalor.streaming.dev.relay;

import com.lge.octopus.tentacles.lte.util.AesUtil;
import com.lge.octopus.tentacles.lte.util.NetworkUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import lib.media.common.AppLogger;

public class RelayClient {

    private static final String TAG = "a";

    /**
     * Once stop sets this, it stays true, so a receive thread started afterwards returns at once
     * without reading.
     */
    private boolean disconnected = false;

    private DatagramSocket sSocket;

    private int port = 8001;
    private int relayPort = 8002;
    private String relayHost = NetworkUtil.getLocalIpAddress();
    public boolean encryption = false;

    private ReceiveTask receiveTask = null;

    public RelayClient() {
        prepareSocket();
    }

    public void prepareSocket() {

        try {
            // An existing bound socket is kept, so a second call does not try to bind port 8001
            // again.
            if (sSocket != null && sSocket.isBound()) {
                AppLogger.warn(TAG, "[prepare]sSocket is already bound !!");
            } else {
                // Port 0 asks the system for a free port, and that port is then stored in port.
                if (port == 0) {
                    sSocket = new DatagramSocket();
                    port = sSocket.getLocalPort();
                } else {
                    sSocket = new DatagramSocket(port);
                }
            }

            AppLogger.warn(TAG, "[prepare]" + sSocket.getLocalPort());
        } catch (SocketException e) {
            e.printStackTrace();
            // After a bind failure sSocket ends up null, so later receive and send calls fail
            // until this method succeeds.
            closeSocket();
        }
    }

    private synchronized void closeSocket() {
        AppLogger.debug(TAG, "closeSocket");
        if (sSocket != null) {
            if (sSocket.isConnected())
                sSocket.disconnect();
            if (!sSocket.isClosed())
                sSocket.close();
            sSocket = null;
            AppLogger.debug(TAG, "[disconnect] socket closed");
        }
    }

    private void startReceiving() {
        // A new thread starts only when none exists or the last one has finished, so repeated
        // start calls do not run two loops on one socket.
        if (receiveTask == null || !receiveTask.isAlive()) {
            receiveTask = new ReceiveTask();
            receiveTask.start();
            AppLogger.info(TAG, "[startReceiveTask]");
        }
    }

    private class ReceiveTask extends Thread {
        public void cancel() {
            interrupt();
        }

        @Override
        public void run() {
            if (!disconnected) {
                receiveLoop();
            }
        }

        private void receiveLoop() {
            try {
                AppLogger.info(TAG, "[connect Relay]");
                while (!Thread.currentThread().isInterrupted()) {
                    // receive cuts datagrams longer than 2300 bytes down to the buffer size.
                    // packet.getLength reports how many bytes were kept.
                    byte[] buf = new byte[2300];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);

                    sSocket.receive(packet);
                    AppLogger.debug(TAG, "receivePacket.getLength() = " + packet.getLength());

                    onPacketReceived(packet);
                }
            } catch (Exception e) {
                e.printStackTrace();
                boolean isLocallyClosed = disconnected;
                closeSocket();
            }
        }
    }

    private void onPacketReceived(DatagramPacket packet) {
        byte[] data = new byte[packet.getLength()];
        // Only the received bytes are copied, using the packet's offset and length, so the
        // buffer's unused tail is never forwarded.
        System.arraycopy(packet.getData(), packet.getOffset(), data, 0, packet.getLength());

        try {
            // A failed decrypt or send is logged and drops only this packet, and the receive loop
            // carries on.
            data = encryption ? AesUtil.decrypt(data, "PLACEHOLDER_KEY!") : data;
            sendToPeer(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendToPeer(byte[] data) throws IOException{
        AppLogger.debug(TAG, "sendToPeer...for relay");
            InetAddress address = InetAddress.getByName(relayHost);
            DatagramPacket packet = new DatagramPacket(data, data.length, address,
                    relayPort);
            sSocket.send(packet);
    }

    public void start() {
        startReceiving();
    }

    public void stop() {
        disconnected = true;

        if (receiveTask != null) {
            // Interrupting does not wake a thread blocked in DatagramSocket.receive. The
            // closeSocket call below does, by making receive throw, which ends the loop through
            // its catch block.
            receiveTask.cancel();
            receiveTask.cancel();
            AppLogger.debug(TAG, "[disconnect] stop receive task");
        }
        closeSocket();
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }
}
