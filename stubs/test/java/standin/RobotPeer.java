// Stand-in for the robot cleaner as relay peer (test class path only): it answers the client's hole
// punch (code 8) on 127.0.0.1 and streams its own small camera file (stubs/test/data/robot-camera.ts)
// as 'G' + AES(secretKey, chunk) datagrams, over and over like a live camera, directly or through the RAC
// stand-in's relay, until the session closes.
package standin;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RobotPeer implements Closeable {
    public static final int CHUNK = 1316; // 7 TS packets

    public final String alias;
    public final String sessionId = "R" + Long.toHexString(System.nanoTime() & 0xFFFFFFFFFFL);
    public final byte[] media;
    /** Setting: false leaves hole punches unanswered (the robot can only be reached through a relay). */
    public volatile boolean answersHolePunch = true;
    /** Secret keys of the clients the presence server introduced, by client session key. */
    final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final DatagramSocket socket;
    final Map<String, Boolean> streaming = new ConcurrentHashMap<>();

    public RobotPeer(String alias) throws Exception {
        this.alias = alias;
        this.media = Files.readAllBytes(Paths.get("stubs/test/data/robot-camera.ts"));
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::receive, "robot-peer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void receive() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] d = Arrays.copyOf(p.getData(), p.getLength());
                if (d.length < 23 + 110 || d[0] != 0x7F || d[23 + 1] != 8) continue;
                String client = RacServer.text(d, 1, 18);
                if (!answersHolePunch || !secrets.containsKey(client)) continue;
                if (d[23 + 3] == 1) {
                    // (8,REQ) punch: answer (8,RES) in the clear
                    byte[] h = RacServer.header(8, 2, sessionId, client, new byte[0]);
                    socket.send(new DatagramPacket(RacServer.frame((byte) 0x7F, sessionId, h), 23 + h.length, p.getSocketAddress()));
                } else if (d[23 + 3] == 2 && streaming.putIfAbsent(client, true) == null) {
                    // the client's (8,RES): the path is open
                    stream(socket, p.getSocketAddress(), client);
                }
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    /**
     * Streams like a live camera: the file in chunks, each as 'G' + AES(secret, chunk), over and over
     * until the client's session closes (or the socket does).
     */
    void stream(DatagramSocket via, SocketAddress to, String client) {
        String secret = secrets.get(client);
        Thread t = new Thread(() -> {
            try {
                for (int off = 0; !via.isClosed() && secrets.containsKey(client); off += CHUNK) {
                    if (off >= media.length) off = 0;
                    byte[] enc = RacServer.aes(true, secret, Arrays.copyOfRange(media, off, Math.min(media.length, off + CHUNK)));
                    byte[] g = new byte[enc.length + 1];
                    g[0] = 'G';
                    System.arraycopy(enc, 0, g, 1, enc.length);
                    via.send(new DatagramPacket(g, g.length, to));
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                if (!via.isClosed()) e.printStackTrace();
            }
        }, "robot-camera");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() {
        socket.close();
    }
}
