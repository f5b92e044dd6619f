package com.lge.octopus.tentacles.lte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.lge.octopus.tentacles.lte.session.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.RacServer;
import standin.RobotPeer;

@RunWith(RobolectricTestRunner.class)
public class RacAgentServiceTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile DatagramSocket player;
    private RobotPeer robot;
    private RacServer rac;
    private ServiceController<RacAgentService> service;
    private RacServiceController controller;

    private final RacController.RacListener listener = new RacController.RacListener() {
        @Override public void onStartStreaming() { events.add("streaming"); }
        @Override public void onStartPreview(String ip, int port, String key) {
            try {
                player = new DatagramSocket(port);
                player.setSoTimeout(5000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            events.add("preview");
        }
        @Override public void onSocketRetrieved(RacController.SocketInfo info, byte status) { }
        @Override public void onNetworkChanged(boolean mobile) { }
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onErrorCode(int errorCode) { events.add("error " + errorCode); }
        @Override public void onDisconnect(String reason) { events.add("disconnect " + reason); }
        @Override public void onCommandRetrieved(String res) { }
    };

    @Before
    public void setUp() throws Exception {
        robot = new RobotPeer("robot-1");
        rac = new RacServer(robot);
        ServerConfig.getInstance().setRacServerUrl(rac.host());
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(RacAgentService.class).create();
        // the host's part of bindService
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RacAgentService.class), service.get().onBind(null));
        controller = new RacServiceController(app, listener);
        controller.initialize();
        controller.register("YOUR_RAC_APP_KEY");
    }

    @After
    public void tearDown() {
        controller.disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.release();
        service.destroy();
        rac.close();
        robot.close();
        if (player != null) player.close();
    }

    private void connect() {
        controller.connect("phone-1", "auth", "emp-token", "robot-1");
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, Duration.ZERO);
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

    private byte[] receiveMedia() throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (got.size() < robot.media.length) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            player.receive(p);
            got.write(p.getData(), 0, p.getLength());
        }
        return got.toByteArray();
    }

    @Test
    public void directPathDeliversTheRobotsChunksInOrderToThePreviewPort() throws Exception {
        connect();
        await(() -> events.contains("preview"));
        assertArrayEquals(robot.media, receiveMedia());
        await(() -> events.contains("streaming"));
        controller.disconnect();
        await(() -> rac.log.contains("90,1"));
    }

    @Test
    public void udpRelayPathDeliversTheSameChunksWhenTheHolePunchGetsNoAnswer() throws Exception {
        robot.answersHolePunch = false;
        connect();
        await(() -> events.contains("preview"));
        assertArrayEquals(robot.media, receiveMedia());
        await(() -> events.contains("streaming"));
        assertTrue(rac.log.contains("13,4"));
    }

    @Test
    public void tcpRelayInitIsAnsweredAndItsPingRequestGetsPingResponse() throws Exception {
        robot.answersHolePunch = false;
        rac.relayPath = RacServer.RelayPath.TCP;
        connect();
        await(() -> rac.log.contains("PING_RESPONSE"));
        assertTrue(events.toString(), events.contains("connected"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(events.contains("error 57"));
    }

    @Test
    public void tcpRelayWithoutInitOkWithin500msGivesError57() throws Exception {
        robot.answersHolePunch = false;
        rac.relayPath = RacServer.RelayPath.TCP;
        rac.tcpInitOk = false;
        connect();
        await(() -> rac.log.stream().anyMatch(l -> l.startsWith("INIT 7 ")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(events.contains("error 57"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(events.contains("error 57"));
    }

    @Test
    public void noRobotAmongTheBuddiesGivesError55AfterSixteenRequests() throws Exception {
        rac.robotOnline = false;
        connect();
        await(() -> events.contains("error 55"), Duration.ofSeconds(1));
        assertEquals(16, rac.log.stream().filter("GET buddySessions"::equals).count());
    }

    @Test
    public void sessionAlreadyExistingAtCreationGivesError56() throws Exception {
        rac.createError = "RAC.000.005";
        connect();
        await(() -> events.contains("error 56"));
    }

    @Test
    public void presenceErrorOtherThan1202Or1205GivesError60() throws Exception {
        rac.presenceError = 1300;
        connect();
        await(() -> events.contains("error 60"));
    }

    @Test
    public void presenceShutDownIsAcknowledgedAndClosesTheSessionWithoutAnError() throws Exception {
        connect();
        await(() -> events.contains("streaming"));
        rac.shutDown();
        await(() -> rac.log.contains("90,1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error")));
    }
}
