/*
 * Exchanges framed messages over one TCP socket. startReceiver starts a thread that connects to
 * host:port and then reads messages until disconnect or an error. In command mode each message is
 * a 4-byte big-endian length followed by the body; otherwise bytes are gathered until they end in
 * CRLF. sendAsync starts a thread that waits for the receiver to set connected and then writes the
 * message, adding the length prefix in command mode. socket and connected are static, so every
 * instance shares them. A non-command connection on mobile also queues a ping every 180 s.
 */
package com.lge.octopus.tentacles.lte.connection.socket;

import lib.media.common.AppLogger;
import com.lge.octopus.tentacles.lte.connection.ConnectionState;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class TcpConnection {
    private static final String TAG = "a";
    /**
     * true from openStreams until disconnect; SendThreads wait on it and startReceiver checks it.
     */
    private static volatile boolean connected = false;
    private static Socket socket;
    /**
     * Set to true after each received message, so a non-command connection uses CRLF framing only
     * for its first message. After that it reads and sends length-prefixed messages.
     */
    private boolean isCommand = true;
    private InputStream inputStream;
    private BufferedInputStream receiveBuffered;
    private OutputStream outputStream;
    private BufferedInputStream sendBuffered;
    private ByteArrayInputStream sendInput;
    private byte[] sendBuffer;
    private String host;
    private int port;
    private TcpListener listener;
    private ConnectionState settings;
    private Timer pingTimer;

    public TcpConnection(String host, int dest, boolean isCommSocket, TcpListener listener) {
        this.host = host;
        this.port = dest;
        this.isCommand = isCommSocket;
        this.listener = listener;
        this.settings = ConnectionState.getInstance();

        if (!isCommand && settings.isMobile()) {
            pingTimer = new Timer(true);
            // 180000 ms is 3 minutes, both as the first delay and as the period; the daemon Timer
            // does not keep the process alive.
            pingTimer.scheduleAtFixedRate(new PingTask(), 180000L, 180000L);
        }
        AppLogger.debug(TAG, "[TCPSocketConnection]" + host + ", dest = " + dest + ", mIsCommand = " + isCommSocket);
    }

    private void connectSocket() {
        try {
            // An existing bound socket is reused and onConnected still fires.
            if (socket != null && socket.isBound()) {
                AppLogger.error(TAG, "[Connect]sSocket is already bound !!");
            } else {
                InetAddress serverAddr = InetAddress.getByName(host);
                socket = new Socket(serverAddr, this.port);
            }

            listener.onConnected();
            AppLogger.error(TAG, "[Connect]Port = " + socket.getLocalPort());
        } catch (Exception e) {
            AppLogger.error(TAG, "Error : " + e);
            // disconnect clears the static socket, so ReceiveThread does not enter receiveLoop.
            disconnect();
            listener.onError(e.toString());
        }
    }

    private void closeStreams() {
        try {
            if (outputStream != null) outputStream.close();
            if (sendBuffered != null) sendBuffered.close();
            if (sendInput != null) sendInput.close();

            if (receiveBuffered != null) receiveBuffered.close();
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * read can return fewer bytes than asked, so this loops until b is full. It returns -1 if the
     * stream ends first, for example when the peer closes after 2 of the 4 header bytes.
     */
    private int readFully(byte[] b) throws IOException {
        int n = 0;
        while (n < b.length) {
            int r = receiveBuffered.read(b, n, b.length - n);
            if (r < 0) return -1;
            n += r;
        }
        return n;
    }

    private void receiveLoop() {
        try {
            openStreams();

            while (connected) {
                byte[] message = null;
                byte[] buf;
                byte[] buffer = null;

                int BUF_SIZE;
                int length = 1134;
                if (isCommand) {
                    // 4-byte length header first
                    buffer = new byte[4];
                    BUF_SIZE = 1024;
                    if (readFully(buffer) >= 0) {
                        // ByteBuffer reads big-endian by default, so header bytes 00 00 00 0A give
                        // 10.
                        length = ByteBuffer.wrap(buffer).getInt();
                        // Accepted lengths are 0 to 51200. A length of 0 passes, but the read
                        // below asks for zero bytes, so no message is delivered.
                        if (length < 0 || length > 51200) {
                            // length out of range: rewrap the input stream and read again
                            receiveBuffered = new BufferedInputStream(inputStream);
                            continue;
                        }
                        buffer = new byte[length];
                    } else {
                        // disconnected
                        disconnect();
                        listener.onError("Server Socket is closed.");
                        return;
                    }
                } else {
                    // length starts at 1134 and caps every read. If no CRLF appears within 1134
                    // bytes, length reaches 0, the zero-byte read ends the loop and message stays
                    // null.
                    buffer = new byte[1134];
                    BUF_SIZE = 100;
                }

                int index = 0;
                buf = new byte[BUF_SIZE];
                int readLength;
                // For a command length of 2500, reads take at most 1024, 1024 and then 452 bytes;
                // length reaches 0 and the message is copied out.
                while ((readLength = receiveBuffered.read(buf, 0, Math.min(buf.length, length))) > 0) {
                    length -= readLength;
                    System.arraycopy(buf, 0, buffer, index, readLength);
                    index += readLength;

                    if (isCommand && length <= 0) {
                        message = new byte[index];
                        System.arraycopy(buffer, 0, message, 0, index);
                        break;
                    } else if (!isCommand && index > 2) {
                        // CRLF is checked only against the last two bytes gathered after each
                        // read.
                        if (buffer[index - 2] == '\r' && buffer[index - 1] == '\n') {
                            message = new byte[index];
                            System.arraycopy(buffer, 0, message, 0, index);
                            break;
                        }
                    }
                }

                AppLogger.debug(TAG, "[Receive Message] : " + (message == null ? null : new String(message)));
                if (message != null) {
                    listener.onMessage(new String(message));
                }
                isCommand = true;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error : " + e);
            // Any failure, including the one caused by disconnect closing the socket, runs
            // disconnect and then reports onError.
            disconnect();
            listener.onError(e.toString());
        }
    }

    /**
     * Synchronized on this instance, so SendThreads of one connection do not interleave their
     * writes.
     */
    private synchronized void sendBytes(byte[] message) {
        try {
            int BUF_SIZE;
            AppLogger.error(TAG, "[IP] : " + host + ", [Port] : " + port);

            if (isCommand) {
                BUF_SIZE = 1024;
                int length = message.length;
                // A 5-byte message becomes 9 bytes: 00 00 00 05 followed by the body.
                byte[] lengthBuffer = ByteBuffer.allocate(4).putInt(length).array();
                sendBuffer = new byte[lengthBuffer.length + length];

                System.arraycopy(lengthBuffer, 0, sendBuffer, 0, lengthBuffer.length);
                System.arraycopy(message, 0, sendBuffer, lengthBuffer.length, length);
            } else {
                BUF_SIZE = 100;
                if (message != null) {
                    sendBuffer = new byte[message.length];
                    System.arraycopy(message, 0, sendBuffer, 0, message.length);
                }
            }

            // Kept in fields so that closeStreams can close them on disconnect.
            sendInput = new ByteArrayInputStream(sendBuffer);
            sendBuffered = new BufferedInputStream(sendInput);

            outputStream = socket.getOutputStream();
            byte[] buf = new byte[BUF_SIZE];

            int remainLength = sendBuffer.length;
            int readLength;
            while ((readLength = sendBuffered.read(buf, 0, Math.min(buf.length, remainLength))) > 0) {
                remainLength -= readLength;
                AppLogger.debug(TAG, "[remainLength] " + remainLength + " [readLength] " + readLength);

                outputStream.write(buf, 0, readLength);
            }

            // Flush data
            outputStream.flush();
        } catch (Exception e) {
            AppLogger.error(TAG, "Error : " + e);

            disconnect();
            listener.onError(e.toString());
        }
    }

    private void openStreams() {
        try {
            // Setting connected releases any SendThread waiting in its loop.
            connected = true;
            inputStream = socket.getInputStream();
            receiveBuffered = new BufferedInputStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startReceiver() {
        // Because connected is static, a live connection from any instance stops a new receiver
        // from starting.
        if (!connected) {
            AppLogger.info(TAG, "receiver()");
            new ReceiveThread().start();
        }
    }

    public void disconnect() {
        // Cleared first so the receive loop stops and new SendThreads wait before streams and
        // socket are closed.
        connected = false;
        closeStreams();

        if (socket != null) {
            try {
                socket.close();
                socket = null;
                AppLogger.error(TAG, "[disconnect] TCP socket closed");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isSocketConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void sendAsync(byte[] message) {
        new SendThread(message).start();
    }

    public interface TcpListener {
        void onConnected();

        void onMessage(String message);

        void onError(String error);
    }

    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            connectSocket();
            if (socket != null) {
                receiveLoop();
            }
        }
    }

    private class SendThread extends Thread {
        byte[] message;

        SendThread(byte[] message) {
            this.message = message;
        }

        @Override
        public void run() {
            // Loops until the receiver sets connected; connected is volatile, so the write is seen
            // here.
            while (!connected) {
            }

            AppLogger.info(TAG, "[Receiver On]");

            sendBytes(message);
        }
    }

    /**
     * Sends "PING" with whatever framing isCommand selects at that moment. Once the socket is no
     * longer connected it cancels its timer, which ends the pings for this instance.
     */
    class PingTask extends TimerTask {
        @Override
        public void run() {
            if (isSocketConnected()) {
                sendAsync("PING".getBytes());
                AppLogger.info(TAG, "PING");
            } else {
                if (pingTimer != null) {
                    pingTimer.cancel();
                    pingTimer.purge();
                }
            }
        }
    }
}
