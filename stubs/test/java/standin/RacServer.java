// Stand-in for the RAC relay service (test class path only), all on 127.0.0.1 with free ports:
// - HTTPS (the certificate ThinqServer makes and the JVM trusts): POST /rac/v2.0/session, GET /rac/v2.0/session/{id}/buddySessions;
// - the UDP presence server: codes 1, 2, 3, 6, 7, 13, 14/10, 98, 99, 90 (frames and header as the
//   relay library writes them: AES/ECB with the session's secret key, 110-byte header, JSON body);
// - a UDP relay and a TCP relay (INIT line, "INIT OK", PING_REQUEST) for the relay paths.
// The robot (RobotPeer) is the one buddy; a setting picks the path the server offers after a failed
// hole punch.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RacServer implements Closeable {
    public enum RelayPath { NONE, UDP, TCP }

    /** Setting: the relay offered when the client asks for one (13) after its hole punch failed. */
    public volatile RelayPath relayPath = RelayPath.UDP;
    /** Setting: a RAC error code (e.g. "RAC.000.005") that session creation fails with. */
    public volatile String createError;
    /** Setting: an error the presence server answers the peer-to-peer request (6) with, as code 99. */
    public volatile int presenceError;
    /** Setting: false leaves the robot out of the buddy sessions (it is not online). */
    public volatile boolean robotOnline = true;
    /** Setting: false leaves the TCP relay's INIT unanswered. */
    public volatile boolean tcpInitOk = true;
    /** What reached the server: "code,type" of presence messages, "GET buddySessions", relay text. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final RobotPeer robot;
    private final HttpsServer https;
    private final DatagramSocket presence;
    private final DatagramSocket udpRelay;
    private final ServerSocket tcpRelay;
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static class Client {
        String secret;
        SocketAddress address;
    }

    public RacServer(RobotPeer robot) throws Exception {
        this.robot = robot;
        InetAddress lo = InetAddress.getLoopbackAddress();
        presence = new DatagramSocket(0, lo);
        udpRelay = new DatagramSocket(0, lo);
        tcpRelay = new ServerSocket(0, 5, lo);
        https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ThinqServer.serverContext()));
        https.createContext("/rac/v2.0/session", this::rest);
        https.start();
        daemon(this::presenceLoop, "rac-presence");
        daemon(this::udpRelayLoop, "rac-udp-relay");
        daemon(this::tcpRelayLoop, "rac-tcp-relay");
    }

    /** host:port for the app's racUri / ServerConfig.setRacServerUrl. */
    public String host() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** Tells every client that the presence server shuts down (98). */
    public void shutDown() throws Exception {
        for (Map.Entry<String, Client> c : clients.entrySet()) {
            if (c.getValue().address != null) send(c.getKey(), 98, 3, "");
        }
    }

    private void rest(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            int status = 200;
            String reply;
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/rac/v2.0/session")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (createError != null) {
                    status = 409;
                    reply = "{\"resultCode\":\"" + createError + "\"}";
                } else if (!body.contains("\"deviceId\"")) {
                    status = 400;
                    reply = "{\"resultCode\":\"RAC.000.003\"}";
                } else {
                    String id = "S" + Long.toHexString(random.nextLong() & 0xFFFFFFFFFFFFL);
                    Client c = new Client();
                    c.secret = Long.toHexString(random.nextLong() | Long.MIN_VALUE); // 16 chars
                    clients.put(id, c);
                    reply = "{\"psIp\":\"127.0.0.1\",\"psPort\":" + presence.getLocalPort() + ",\"sessionId\":\""
                            + id + "\",\"secretKey\":\"" + c.secret + "\"}";
                }
            } else if ("GET".equals(ex.getRequestMethod()) && path.endsWith("/buddySessions")
                    && clients.containsKey(path.split("/")[4])) {
                log.add("GET buddySessions");
                reply = !robotOnline ? "[]" : "[{\"nickName\":\"" + robot.alias + "\",\"sessionId\":\"" + robot.sessionId
                        + "\",\"sessionSts\":\"ACTIVE\",\"natType\":\"FULL_CONE\"}]";
            } else {
                status = 404;
                reply = "{\"resultCode\":\"RAC.000.004\"}";
            }
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void presenceLoop() {
        byte[] buf = new byte[4096];
        while (!presence.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                presence.receive(p);
                byte[] d = Arrays.copyOf(p.getData(), p.getLength());
                String key = text(d, 1, 18);
                Client c = clients.get(key);
                if (d.length < 23 || d[0] != (byte) 0xFF || c == null) continue;
                byte[] h = aes(false, c.secret, Arrays.copyOfRange(d, 23, 23 + toInt(d, 19)));
                int code = h[1], type = h[3];
                String body = new String(h, 110, toInt(h, 106), StandardCharsets.UTF_8);
                c.address = p.getSocketAddress();
                log.add(code + "," + type);
                if (code == 1) {
                    send(key, 1, 2, "");
                } else if (code == 6 && presenceError != 0) {
                    send(key, 99, 3, "{\"errorCode\":" + presenceError + "}");
                } else if (code == 6 && robot.sessionId.equals(text(h, 54, 18))) {
                    send(key, 7, 3, "{\"destinationIp\":\"127.0.0.1\",\"destinationPort\":" + robot.port()
                            + ",\"destinationSessionKey\":\"" + robot.sessionId + "\"}");
                } else if (code == 3 && body.contains("secretkey")) {
                    robot.secrets.put(key, body.replaceAll(".*\"secretkey\"\\s*:\\s*\"([^\"]*)\".*", "$1"));
                    send(key, 3, 2, "");
                } else if (code == 90) {
                    robot.secrets.remove(key); // the session is closed: the robot stops sending
                } else if (code == 13 && relayPath != RelayPath.NONE) {
                    boolean udp = relayPath == RelayPath.UDP;
                    send(key, udp ? 14 : 10, 3, "{\"rsIp\":\"127.0.0.1\",\"rsPort\":"
                            + (udp ? udpRelay.getLocalPort() : tcpRelay.getLocalPort()) + ",\"relayId\":7}");
                }
            } catch (Exception e) {
                if (!presence.isClosed()) e.printStackTrace();
            }
        }
    }

    private void send(String key, int code, int type, String body) throws Exception {
        Client c = clients.get(key);
        byte[] enc = aes(true, c.secret, header(code, type, "", key, body.getBytes(StandardCharsets.UTF_8)));
        byte[] f = new byte[5 + enc.length];
        f[0] = (byte) 0xFF;
        System.arraycopy(toBytes(enc.length), 0, f, 1, 4);
        System.arraycopy(enc, 0, f, 5, enc.length);
        presence.send(new DatagramPacket(f, f.length, c.address));
    }

    /** UDP relay: "INIT <relayId> <sessionKey> RELAY" is answered "INIT OK", then the robot's media follows. */
    private void udpRelayLoop() {
        byte[] buf = new byte[2048];
        while (!udpRelay.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udpRelay.receive(p);
                String line = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                log.add(line);
                String[] w = line.split(" ");
                if (w.length != 4 || !w[0].equals("INIT") || !w[1].equals("7") || !robot.secrets.containsKey(w[2])) continue;
                byte[] ok = "INIT OK\r\n".getBytes(StandardCharsets.US_ASCII);
                udpRelay.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
                if (robot.streaming.putIfAbsent(w[2], true) == null) robot.stream(udpRelay, p.getSocketAddress(), w[2]);
            } catch (Exception e) {
                if (!udpRelay.isClosed()) e.printStackTrace();
            }
        }
    }

    /** TCP relay: the INIT line is answered "INIT OK"; then length-prefixed PING_REQUEST / reply. */
    private void tcpRelayLoop() {
        while (!tcpRelay.isClosed()) {
            try (Socket s = tcpRelay.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder line = new StringBuilder();
                int ch;
                while ((ch = in.read()) >= 0 && ch != '\n') line.append((char) ch);
                log.add(line.toString().trim());
                if (!tcpInitOk) {
                    while (in.read() >= 0) { /* silent until the client closes */ }
                    continue;
                }
                OutputStream out = s.getOutputStream();
                out.write("INIT OK\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(300); // keep-alive interval, so the ping is not read with the INIT line
                DataOutputStream dout = new DataOutputStream(out);
                dout.writeInt(12);
                dout.write("PING_REQUEST".getBytes(StandardCharsets.US_ASCII));
                dout.flush();
                DataInputStream din = new DataInputStream(in);
                byte[] reply = new byte[din.readInt()];
                din.readFully(reply);
                log.add(new String(reply, StandardCharsets.US_ASCII));
                while (in.read() >= 0) { /* open until the client closes */ }
            } catch (Exception e) {
                if (!tcpRelay.isClosed()) e.printStackTrace();
            }
        }
    }

    @Override
    public void close() {
        https.stop(0);
        presence.close();
        udpRelay.close();
        try {
            tcpRelay.close();
        } catch (Exception ignored) {
        }
    }

    // ---- wire format shared with RobotPeer ----

    static byte[] header(int code, int type, String src, String dst, byte[] body) {
        byte[] h = new byte[110 + body.length];
        h[0] = 1;
        h[1] = (byte) code;
        h[2] = 1;
        h[3] = (byte) type;
        byte[] s = src.getBytes(StandardCharsets.US_ASCII), t = dst.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(s, 0, h, 36, s.length);
        System.arraycopy(t, 0, h, 54, t.length);
        System.arraycopy(toBytes(body.length), 0, h, 106, 4);
        System.arraycopy(body, 0, h, 110, body.length);
        return h;
    }

    /** [marker][18-byte session key][4-byte length][payload]. */
    static byte[] frame(byte marker, String key, byte[] payload) {
        byte[] f = new byte[23 + payload.length];
        f[0] = marker;
        byte[] k = key.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(k, 0, f, 1, k.length);
        System.arraycopy(toBytes(payload.length), 0, f, 19, 4);
        System.arraycopy(payload, 0, f, 23, payload.length);
        return f;
    }

    static byte[] aes(boolean encrypt, String key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"));
        return c.doFinal(data);
    }

    static String text(byte[] d, int off, int len) {
        int end = off;
        while (end < Math.min(d.length, off + len) && d[end] != 0) end++;
        return new String(d, off, end - off, StandardCharsets.US_ASCII).trim();
    }

    static int toInt(byte[] d, int off) {
        return ((d[off] & 0xFF) << 24) | ((d[off + 1] & 0xFF) << 16) | ((d[off + 2] & 0xFF) << 8) | (d[off + 3] & 0xFF);
    }

    static byte[] toBytes(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
