/*
 * Stand-in for the decoder's native library (libnative-lib) under Robolectric: a shadow of
 * LibDecoder's native methods. It decodes nothing; it plays the library's part plainly:
 * play("udp://host:port") binds that port and blocks until stop(), each datagram counts as one
 * frame (nativeCallbackgotFrame), the first one brings PLAYING and the stream info (every stream is
 * taken as WIDTH x HEIGHT), silence brings BUFFERING and then TIMEOUT. An rtsp:// source is asked
 * for its stream (OPTIONS, DESCRIBE, SETUP interleaved over TCP, PLAY) and a tcp:// one is read
 * directly; each chunk read counts like a datagram. Errors: -2 when the port can't be bound, -1
 * for a source that can't be opened. The GL calls are kept so the view's transform can be read.
 */
package stubs.decoder;

import com.lge.ffplayer.link.LibDecoder;
import com.lge.ffplayer.link.StreamInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

@Implements(LibDecoder.class)
public class ShadowLibDecoder {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;
    /** Silence after which BUFFERING is reported, and after which playback gives up (TIMEOUT). */
    public static final int BUFFERING_MS = 2000;
    public static final int TIMEOUT_MS = 10000;

    private static final int PLAYING = 0x01, STOP = 0x02, PAUSE = 0x04, RESUME = 0x08,
            BUFFERING = 0x10, TIMEOUT = 0x20;

    @RealObject
    private LibDecoder decoder;

    /** One playback: initialize() starts it, play() runs it, stop() ends it (even before play). */
    private static class Session {
        volatile boolean stopped;
        volatile boolean paused;
        volatile Closeable source;

        void open(Closeable c) throws IOException {
            source = c;
            if (stopped) c.close();
        }

        void close() {
            try {
                Closeable c = source;
                if (c != null) c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private volatile Session session = new Session();
    private volatile float[] projectionMatrix;
    private volatile int[] viewport;
    private volatile int framesDrawn;

    @Implementation
    protected void initialize() {
        session = new Session();
    }

    @Implementation
    protected boolean ready(LibDecoder d, int width, int height) {
        // Always true and the size is ignored, so this shadow never reports a failed set-up.
        return true;
    }

    @Implementation
    protected void setDebug(boolean enable) {
    }

    @Implementation
    protected int play(String sourceURI) {
        Session s = session;
        URI uri;
        try {
            uri = new URI(sourceURI);
        } catch (Exception e) {
            decoder.nativeCallbackPlayerErrorReceiver(-1);
            return -1;
        }
        String scheme = String.valueOf(uri.getScheme());
        try {
            if (scheme.equals("udp")) return playUdp(s, uri);
            if (scheme.equals("rtsp") || scheme.equals("tcp")) return playTcp(s, uri, scheme.equals("rtsp"));
            decoder.nativeCallbackPlayerErrorReceiver(-1);
            return -1;
        } finally {
            s.close();
        }
    }

    private int playUdp(Session s, URI uri) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()));
            s.open(socket);
            socket.setSoTimeout(BUFFERING_MS);
        } catch (SocketException e) {
            if (s.stopped) return stopped();
            decoder.nativeCallbackPlayerErrorReceiver(-2);
            return -2;
        } catch (IOException | IllegalArgumentException e) {
            decoder.nativeCallbackPlayerErrorReceiver(-1);
            return -1;
        }
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        return receive(s, () -> {
            socket.receive(packet);
            return packet.getLength();
        });
    }

    private int playTcp(Session s, URI uri, boolean rtsp) {
        Socket socket = new Socket();
        try {
            s.open(socket);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), TIMEOUT_MS);
            socket.setSoTimeout(BUFFERING_MS);
            InputStream in = socket.getInputStream();
            if (rtsp) requestStream(uri.toString(), in, socket.getOutputStream());
        } catch (IOException | IllegalArgumentException e) {
            if (s.stopped) return stopped();
            decoder.nativeCallbackPlayerErrorReceiver(-1);
            return -1;
        }
        byte[] buffer = new byte[65536];
        return receive(s, () -> {
            int n = socket.getInputStream().read(buffer);
            if (n < 0) throw new SocketException("end of stream");
            return n;
        });
    }

    /**
     * Sends the RTSP requests that start an interleaved stream, reading each reply's header. SETUP
     * goes to the first media's a=control of the DESCRIBE reply (the url itself when it has none).
     */
    private void requestStream(String url, InputStream in, OutputStream out) throws IOException {
        String session = null;
        String track = url;
        String[] methods = {"OPTIONS", "DESCRIBE", "SETUP", "PLAY"};
        for (int i = 0; i < methods.length; i++) {
            StringBuilder req = new StringBuilder(methods[i]).append(' ').append(i == 2 ? track : url)
                    .append(" RTSP/1.0\r\nCSeq: ").append(i + 1).append("\r\n");
            if (i == 1) req.append("Accept: application/sdp\r\n");
            if (i == 2) req.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
            if (session != null) req.append("Session: ").append(session).append("\r\n");
            out.write(req.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
            int length = 0;
            String line = readLine(in);
            if (!line.startsWith("RTSP/1.0 200")) throw new IOException("RTSP " + line);
            while (!(line = readLine(in)).isEmpty()) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                if (lower.startsWith("session:")) session = line.substring(8).trim().split(";")[0];
            }
            byte[] body = in.readNBytes(length);
            if (body.length < length) throw new IOException("short RTSP reply");
            String sdp = new String(body, StandardCharsets.US_ASCII);
            int media = sdp.indexOf("m=");
            int control = media < 0 ? -1 : sdp.indexOf("a=control:", media);
            if (i == 1 && control >= 0) {
                String value = sdp.substring(control + 10).split("\r?\n")[0].trim();
                track = value.startsWith("rtsp://") ? value : value.equals("*") ? url : url + "/" + value;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new IOException("end of stream");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private interface Reader {
        int read() throws IOException;
    }

    private int receive(Session s, Reader reader) {
        boolean started = false;
        long lastData = System.currentTimeMillis();
        boolean buffering = false;
        while (!s.stopped) {
            int n;
            try {
                n = reader.read();
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() - lastData >= TIMEOUT_MS) {
                    decoder.nativeCallbackPlayerStateReceiver(TIMEOUT);
                    return 0;
                }
                if (started && !buffering && !s.paused) {
                    buffering = true;
                    decoder.nativeCallbackPlayerStateReceiver(BUFFERING);
                }
                continue;
            } catch (IOException e) {
                break;
            }
            lastData = System.currentTimeMillis();
            buffering = false;
            if (!started) {
                started = true;
                decoder.nativeCallbackPlayerStateReceiver(PLAYING);
                decoder.nativeCallbackStreamInfo(streamInfo(WIDTH, HEIGHT));
            }
            // Only the byte count of each datagram or chunk is passed on as a frame, since nothing
            // is decoded. One TCP read may therefore hold part of a frame or several frames.
            if (!s.paused) decoder.nativeCallbackgotFrame(n);
        }
        return stopped();
    }

    private int stopped() {
        decoder.nativeCallbackPlayerStateReceiver(STOP);
        return 0;
    }

    /** Fills StreamInfo's fields as the native side does (it has no setters). */
    private static StreamInfo streamInfo(int width, int height) {
        StreamInfo info = new StreamInfo();
        try {
            Field w = StreamInfo.class.getDeclaredField("width");
            Field h = StreamInfo.class.getDeclaredField("height");
            w.setAccessible(true);
            h.setAccessible(true);
            w.setInt(info, width);
            h.setInt(info, height);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return info;
    }

    @Implementation
    protected void pause() {
        session.paused = true;
        decoder.nativeCallbackPlayerStateReceiver(PAUSE);
    }

    @Implementation
    protected void resume() {
        session.paused = false;
        decoder.nativeCallbackPlayerStateReceiver(RESUME);
    }

    /** Closes the source at once, so the port is free when stop returns; play then returns. */
    @Implementation
    protected void stop() {
        Session s = session;
        s.stopped = true;
        s.close();
    }

    /**
     * Empty here. The session's socket is closed only by stop() or when play returns.
     */
    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected void soundOn() {
    }

    @Implementation
    protected void soundOff() {
    }

    /**
     * The key and type are dropped, so an encrypted stream yields frames exactly as a plain one
     * does.
     */
    @Implementation
    protected void setDecryptionType(String key, int type) {
    }

    @Implementation
    protected void setProjectionMatrix(float[] matrix) {
        projectionMatrix = matrix.clone();
    }

    @Implementation
    protected void changViewport(int x, int y, int width, int height) {
        viewport = new int[] {x, y, width, height};
    }

    @Implementation
    protected void surfaceCreate() {
    }

    @Implementation
    protected void surfaceChanged(int width, int height) {
        changViewport(0, 0, width, height);
    }

    @Implementation
    protected void drawFrame() {
        // Only counts calls; nothing is drawn, so tests check getFramesDrawn rather than the
        // picture.
        framesDrawn++;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public int[] getViewport() {
        return viewport;
    }

    public int getFramesDrawn() {
        return framesDrawn;
    }
}
