/*
 * Runs RacSession the way a home screen would, against the test server, a RAC server and a robot
 * peer that sends a media file as UDP chunks. Setup fetches the RAC address through the gateway
 * request, stores it together with a client id, and hands the RacAgentService binder to the shadow
 * application for bindService. The callback records events as strings and, on preview, opens the
 * UDP socket on the port the session names, which the chunk checks then read. The tests cover the
 * direct and relay paths, the error codes for each failure, and reopening after a presence
 * shutdown.
 */
package com.misalor.streaming.rac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.lge.octopus.tentacles.lte.RacAgentService;
import com.lge.octopus.tentacles.lte.session.ServerConfig;
import com.misalor.streaming.network.ThinqApiService;
import com.misalor.streaming.network.ThinqTestBase;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.cmd.CmdManager;
import com.misalor.streaming.network.http.data.GatewayUriData;
import com.misalor.streaming.prefs.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.RacServer;
import standin.RobotPeer;

/** The live camera session as HomeViewActivity runs it, against the ThinQ and RAC stand-ins. */
public class RacSessionTest extends ThinqTestBase {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private DatagramSocket player;
    private RobotPeer peer;
    private RacServer rac;
    private ServiceController<RacAgentService> service;
    private RacSession session;
    /**
     * Lets teardown skip a second release when the test already released the session.
     */
    private boolean released;

    private final RacSession.Callback callback = new RacSession.Callback() {
        @Override public void onRemoteError(String errorType) { events.add("remote " + errorType); }
        @Override public void onNetworkChanged(boolean wifiNetwork) { }
        @Override public void onPreviewStarted(String ip, int port, String secretKey) {
            try {
                // The socket binds the port the session reports. The 5 s receive timeout makes a
                // missing chunk fail the test instead of blocking it.
                player = new DatagramSocket(port);
                player.setSoTimeout(5000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            events.add("preview");
        }
        @Override public void onStreamingStarted() { events.add("streaming"); }
        @Override public void onError(int errorCode, String s) { events.add("error " + errorCode); }
        @Override public void onCommandAvailable(boolean available) { }
        @Override public void onSendCommand(int requestId, String url) { }
    };

    @Before
    public void startRac() throws Exception {
        peer = new RobotPeer(robot.alias);
        rac = new RacServer(peer);
        server.racUri = rac.host();
        // IntroActivity's part: the gateway's racUri names the RAC server
        Answer gateway = new Answer() { };
        ThinqApiService.getInstance().requestGatewayUri(gateway, "service_nuts");
        AppPrefs.getInstance().setThinqRacUri(((GatewayUriData) gateway.await()).getResult().racUri);
        ServerConfig.getInstance().setRacServerUrl(AppPrefs.getInstance().getThinqRacUri());
        AppPrefs.getInstance().setClientId("phone-1");
        // the host's part of bindService
        service = Robolectric.buildService(RacAgentService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RacAgentService.class), service.get().onBind(null));
        // The session is given an activity that has been fully set up.
        session = new RacSession(Robolectric.buildActivity(Activity.class).setup().get());
        session.setCallback(callback);
    }

    @After
    public void stopRac() {
        // Three seconds of looper time let the tasks posted by release run before the service is
        // destroyed.
        if (!released) session.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        service.destroy();
        rac.close();
        peer.close();
        if (player != null) player.close();
    }

    /** HomeViewActivity.startStream: remote device, the robot's alias as RAC nickname. */
    private void start() {
        // The session needs the model's command data, so the spec is loaded before startSession.
        List<CmdData> cmd = new CopyOnWriteArrayList<>();
        CmdManager.getInstance().getControlAction(spec -> cmd.add(spec.getCmdData()), robot.modelName);
        await(() -> !cmd.isEmpty());
        AppPrefs prefs = AppPrefs.getInstance();
        session.startSession(false, prefs.getClientId(), prefs.getEmpToken(), prefs.getDeviceId(), robot.alias, cmd.get(0));
    }

    /** Waits (real time) for the stand-ins, running the main looper, its clock moving by step a turn. */
    private void await(BooleanSupplier condition, Duration step) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events " + events + ", server " + rac.log, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
    }

    private void awaitEvent(String event) throws InterruptedException {
        await(() -> events.contains(event), Duration.ofMillis(100));
    }

    /** The robot's live stream: the file's chunks, decrypted and in order, round after round. */
    private void assertChunksArriveInOrder() throws Exception {
        // n is the chunk count rounded up; for example, 10000 bytes with 1024-byte chunks gives
        // 10.
        int n = (peer.media.length + RobotPeer.CHUNK - 1) / RobotPeer.CHUNK;
        byte[] buf = new byte[4096];
        int at = -1;
        // Three full rounds are read. The first datagram may be any chunk, since the stream is
        // joined partway through, so its index is looked up. Every later datagram must be the next
        // index, wrapping from n - 1 to 0, so a lost, repeated or reordered chunk fails.
        for (int i = 0; i < 3 * n; i++) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            player.receive(p);
            byte[] got = Arrays.copyOf(p.getData(), p.getLength());
            if (at < 0) {
                for (int k = 0; k < n && at < 0; k++) if (Arrays.equals(chunk(k), got)) at = k;
                assertTrue("not a chunk of the robot's file", at >= 0);
            } else {
                at = (at + 1) % n;
                assertArrayEquals(chunk(at), got);
            }
        }
    }

    private byte[] chunk(int k) {
        // The end is capped at the file length, so the last chunk may be shorter than CHUNK.
        return Arrays.copyOfRange(peer.media, k * RobotPeer.CHUNK, Math.min(peer.media.length, (k + 1) * RobotPeer.CHUNK));
    }

    @Test
    public void directPathPlaysTheRobotsStreamAndReleaseStopsTheCamera() throws Exception {
        start();
        awaitEvent("preview");
        assertChunksArriveInOrder();
        awaitEvent("streaming");
        assertTrue(server.requests.contains("POST /v1/backend/rac/thinqRacAuth"));
        session.release();
        released = true;
        // Duration.ZERO keeps the looper clock still while waiting for the RAC log entry and the
        // StopCamera command.
        await(() -> rac.log.contains("90,1") && server.commands.contains("StopCamera"), Duration.ZERO);
    }

    @Test
    public void udpRelayPathPlaysTheSameStreamWhenTheHolePunchGetsNoAnswer() throws Exception {
        // With no answer to the hole punch, the session falls back to the UDP relay, which the RAC
        // log records.
        peer.answersHolePunch = false;
        start();
        awaitEvent("preview");
        assertChunksArriveInOrder();
        awaitEvent("streaming");
        assertTrue(rac.log.contains("13,4"));
    }

    @Test
    public void tcpRelayInitIsAnsweredAndItsPingRequestGetsPingResponse() throws Exception {
        peer.answersHolePunch = false;
        rac.relayPath = RacServer.RelayPath.TCP;
        start();
        // The extra second of looper time shows that a successful init does not later turn into
        // error 57.
        await(() -> rac.log.contains("PING_RESPONSE"), Duration.ZERO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(events.toString(), events.contains("error 57"));
    }

    @Test
    public void tcpRelayWithoutInitOkWithin500msGivesError57() throws Exception {
        peer.answersHolePunch = false;
        rac.relayPath = RacServer.RelayPath.TCP;
        rac.tcpInitOk = false;
        start();
        // After the init line appears, 400 ms of looper time gives no error and another 100 ms
        // does, which places the limit between 400 and 500 ms.
        await(() -> rac.log.stream().anyMatch(l -> l.startsWith("INIT 7 ")), Duration.ZERO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(events.contains("error 57"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(events.contains("error 57"));
    }

    @Test
    public void noRobotAmongTheBuddiesGivesError55AfterSixteenRequests() throws Exception {
        rac.robotOnline = false;
        start();
        // One-second steps let the session's repeated buddy requests fire. Error 55 comes only
        // after exactly 16 of them.
        await(() -> events.contains("error 55"), Duration.ofSeconds(1));
        assertEquals(16, rac.log.stream().filter("GET buddySessions"::equals).count());
    }

    @Test
    public void sessionAlreadyExistingAtCreationGivesError56() throws Exception {
        // The RAC server answers session creation with this code, which the session reports as
        // error 56.
        rac.createError = "RAC.000.005";
        start();
        awaitEvent("error 56");
    }

    @Test
    public void presenceErrorOtherThan1202Or1205GivesError60() throws Exception {
        // 1300 is neither 1202 nor 1205, so it takes the general presence-error path.
        rac.presenceError = 1300;
        start();
        awaitEvent("error 60");
    }

    @Test
    public void noPictureWithin30sGivesTimeoutErrorMinus10() throws Exception {
        peer.answersHolePunch = false;
        // With neither a hole-punch answer nor a relay, preview is still reported but no picture
        // arrives. The timer armed by scheduleTimeout then gives error -10 after 25 s plus 5 s of
        // looper time, and it must be the last event.
        rac.relayPath = RacServer.RelayPath.NONE;
        start();
        session.scheduleTimeout();
        awaitEvent("preview");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(events.contains("error -10"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("error -10", events.get(events.size() - 1));
    }

    @Test
    public void presenceShutDownIsAcknowledgedAndTheSessionIsOpenedAgainWithoutAnError() throws Exception {
        start();
        awaitEvent("streaming");
        // The session must acknowledge the shutdown and open a new session with no error event.
        rac.shutDown();
        await(() -> rac.log.contains("90,1"), Duration.ZERO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error")));
        // a new session is allocated and its handshake sent to the presence server
        await(() -> Collections.frequency(rac.log, "1,1") == 2, Duration.ofMillis(100));
    }
}
