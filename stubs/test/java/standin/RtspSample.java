/*
 * Stand-in for the public RTSP sample stream the developer screens play (R.string.url_sample_rtsp,
 * rtsp://127.0.0.1:8554/sample): a plain RTSP server on 127.0.0.1 at the url's port. It answers
 * OPTIONS, DESCRIBE (an SDP with one MPEG-TS track), SETUP (RTP interleaved on the same TCP
 * connection only), PLAY and TEARDOWN, and while playing sends RTP packets of seven MPEG-TS packets
 * each on channel 0 every 40 ms.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Each accepted connection gets its own thread, where serve reads one request line and its headers
 * at a time and keeps that connection's session id, so a PLAY or TEARDOWN must carry the session
 * that an earlier SETUP on the same connection returned. PLAY starts a second thread that writes
 * RTP frames to the same output stream. Replies and frames both lock on that stream, so they never
 * interleave mid-write. A good TEARDOWN, a closed socket or a read error ends the loop and
 * interrupts the streamer.
 */
public class RtspSample {
    private final ServerSocket server;
    private volatile int plays;

    /** Listens on 127.0.0.1 at the port of url (554 when it names none). */
    public RtspSample(String url) throws IOException {
        int port = URI.create(url).getPort();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port > 0 ? port : 554));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "rtsp-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "rtsp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** PLAY requests answered so far. */
    public int plays() {
        return plays;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        String session = null;
        Thread streamer = null;
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            while (true) {
                String request = readLine(in);
                if (request == null) break;
                if (request.isEmpty()) continue;
                Map<String, String> headers = new HashMap<>();
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] parts = request.split(" ");
                String method = parts[0];
                String url = parts.length > 1 ? parts[1] : "";
                StringBuilder head = new StringBuilder();
                String body = "";
                String status = "200 OK";
                boolean play = false;
                if (method.equals("OPTIONS")) {
                    head.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n");
                } else if (method.equals("DESCRIBE")) {
                    body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=sample\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                            + "m=video 0 RTP/AVP 33\r\na=rtpmap:33 MP2T/90000\r\na=control:track1\r\n";
                    head.append("Content-Base: ").append(url).append("/\r\nContent-Type: application/sdp\r\n");
                } else if (method.equals("SETUP")) {
                    String transport = headers.getOrDefault("transport", "");
                    if (!transport.contains("interleaved")) {
                        status = "461 Unsupported Transport";
                    } else {
                        session = Long.toHexString(System.nanoTime());
                        head.append("Transport: ").append(transport).append("\r\n");
                    }
                } else if (method.equals("PLAY") || method.equals("TEARDOWN")) {
                    if (session == null || !session.equals(headers.get("session"))) {
                        status = "454 Session Not Found";
                    } else if (method.equals("PLAY")) {
                        play = streamer == null;
                    } else {
                        session = null;
                    }
                } else {
                    status = "501 Not Implemented";
                }
                if (session != null) head.append("Session: ").append(session).append(";timeout=60\r\n");
                byte[] content = body.getBytes(StandardCharsets.US_ASCII);
                String reply = "RTSP/1.0 " + status + "\r\nCSeq: " + headers.getOrDefault("cseq", "0") + "\r\n" + head
                        + "Content-Length: " + content.length + "\r\n\r\n";
                synchronized (out) {
                    out.write(reply.getBytes(StandardCharsets.US_ASCII));
                    out.write(content);
                    out.flush();
                }
                if (play) {
                    plays++;
                    streamer = new Thread(() -> stream(out), "rtsp-stream");
                    streamer.start();
                }
                if (method.equals("TEARDOWN") && status.startsWith("200")) break;
            }
        } catch (IOException ignored) {
        } finally {
            if (streamer != null) streamer.interrupt();
        }
    }

    /** RTP (payload type 33, MP2T) in interleaved frames on channel 0 until the socket closes. */
    private static void stream(OutputStream out) {
        int seq = 0;
        int cc = 0;
        long timestamp = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                ByteArrayOutputStream rtp = new ByteArrayOutputStream();
                rtp.write(new byte[] {(byte) 0x80, 33, (byte) (seq >> 8), (byte) seq,
                        (byte) (timestamp >> 24), (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp,
                        0x12, 0x34, 0x56, 0x78});
                // Each TS packet is on PID 0, and its payload is only 0xFF filler, so unlike a
                // real sample stream nothing here decodes to a picture. Only the continuity
                // counter, and the start flag on the first of the seven packets, change.
                for (int i = 0; i < 7; i++) {
                    byte[] ts = new byte[188];
                    Arrays.fill(ts, (byte) 0xFF);
                    ts[0] = 0x47;
                    ts[1] = (byte) (i == 0 ? 0x41 : 0x01);
                    ts[2] = 0x00;
                    ts[3] = (byte) (0x10 | (cc++ & 0x0F));
                    rtp.write(ts);
                }
                byte[] packet = rtp.toByteArray();
                synchronized (out) {
                    out.write(new byte[] {'$', 0, (byte) (packet.length >> 8), (byte) packet.length});
                    out.write(packet);
                    out.flush();
                }
                seq = (seq + 1) & 0xFFFF;
                timestamp += 3600;
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return sb.length() == 0 ? null : sb.toString();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }
}
