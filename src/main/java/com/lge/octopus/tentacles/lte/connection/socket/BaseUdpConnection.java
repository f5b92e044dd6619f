/*
 * Holds the DatagramSocket and the closed flag that the UDP connection classes share, and sorts
 * each received datagram into a plain or an encrypted payload. handlePacket copies the valid bytes
 * out of the packet. When the marker byte leads, it strips it, decrypts the rest with the given
 * key through AesUtil and passes the result to onDecodedData; any other payload goes to onRawData.
 */
package com.lge.octopus.tentacles.lte.connection.socket;

import com.lge.octopus.tentacles.lte.util.AesUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

abstract public class BaseUdpConnection {
    protected DatagramSocket socket;
    protected boolean closed = false;

    protected void closeSocket() {
        if (socket != null) {
            if (socket.isConnected()) {
                socket.disconnect();
            }

            if (!socket.isClosed()) {
                socket.close();
            }
            socket = null;
        }
    }

    protected void handlePacket(String key, DatagramPacket packet) {
        int packetLength = packet.getLength();
        if (packetLength == 0) {
            return;
        }
        byte[] newBuffer = new byte[packetLength];
        // The receive buffer is larger than the datagram, so only getLength bytes from getOffset
        // hold data. A 12-byte datagram yields a 12-byte array.
        System.arraycopy(packet.getData(), packet.getOffset(), newBuffer, 0, packet.getLength());

        // a leading 'G' byte marks an encrypted payload
        if (newBuffer[0] == 71) {
            try {
                byte[] rawData = new byte[packetLength - 1];
                System.arraycopy(newBuffer, 1, rawData, 0, packetLength - 1);
                newBuffer = AesUtil.decrypt(rawData, key);
                onDecodedData(newBuffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            onRawData(newBuffer);
        }
    }

    abstract void onRawData(byte[] message);

    abstract void onDecodedData(byte[] message) throws IOException;
}
