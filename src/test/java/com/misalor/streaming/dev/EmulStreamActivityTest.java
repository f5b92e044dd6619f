/*
 * Drives EmulStreamActivity under Robolectric and checks that each of its play sources brings the
 * shared StreamLinker player to PLAYING. The emulator source is fed with UDP datagrams on loopback
 * port 8001, either plain or AES-encrypted. The rtsp source plays a local sample, and the
 * relay-session source runs against a RAC server and a robot peer. A listener on the StreamLinker
 * singleton records every state, and the helpers poll that list while running the main looper. In
 * the rtsp test, each scale, gravity and rotation spinner choice must give the decoder shadow a
 * new projection matrix.
 */
package com.misalor.streaming.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.Spinner;

import com.lge.ffplayer.link.StreamLinker;
import com.lge.ffplayer.link.StreamerError;
import com.lge.ffplayer.link.StreamerState;
import com.lge.ffplayer.link.StreamerStateListener;
import com.lge.ffplayer.view.BasicRenderer;
import com.lge.ffplayer.view.PresentationGLview;
import com.lge.octopus.tentacles.lte.RacAgentService;
import com.lge.octopus.tentacles.lte.session.ServerConfig;
import com.misalor.streaming.R;
import com.misalor.streaming.network.ThinqTestBase;
import com.misalor.streaming.prefs.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.RacServer;
import standin.RobotPeer;
import standin.RtspSample;
import stubs.decoder.ShadowLibDecoder;

/** EmulStreamActivity's three sources and its view choices, through the decoder stand-in. */
public class EmulStreamActivityTest extends ThinqTestBase {
    /**
     * A copy-on-write list lets the polling loops iterate it while states are still being added.
     */
    private final List<StreamerState> states = new CopyOnWriteArrayList<>();
    /**
     * Errors are ignored; the tests only ask whether PLAYING was ever reached.
     */
    private final StreamerStateListener recorder = new StreamerStateListener() {
        public void onError(StreamerError error) { }
        public void onStateChanged(StreamerState state) { states.add(state); }
    };
    private ActivityController<EmulStreamActivity> controller;
    private EmulStreamActivity screen;

    /**
     * The recorder is registered before setup(), so states emitted while the screen is created are
     * recorded too.
     */
    private void openScreen() {
        StreamLinker.getInstance().addStateListener(recorder);
        controller = Robolectric.buildActivity(EmulStreamActivity.class).setup();
        screen = controller.get();
    }

    @After
    public void leave() {
        // A test that never opened the screen returns here. So does a test that tore the screen
        // down itself and set controller to null.
        if (controller == null) return;
        // Back stops the player and the session; destroying the screen stops the relay (port 8001).
        screen.onBackPressed();
        controller.pause().stop().destroy();
        // StreamLinker is a singleton, so without this the recorder would keep filling this test's
        // list during later tests.
        StreamLinker.getInstance().removeStateListener(recorder);
    }

    /** Sends the datagram to the emulator relay's port until the player plays (or 1 s passed). */
    private boolean feed(byte[] datagram, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        try (DatagramSocket out = new DatagramSocket()) {
            while (!states.contains(StreamerState.PLAYING) && System.currentTimeMillis() < end) {
                out.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), 8001));
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        return states.contains(StreamerState.PLAYING);
    }

    private static byte[] tsPackets() {
        // Seven 188-byte transport-stream packets, each starting with the 0x47 sync byte and
        // otherwise zero, making 7 × 188 = 1316 bytes.
        byte[] ts = new byte[188 * 7];
        for (int i = 0; i < ts.length; i += 188) ts[i] = 0x47;
        return ts;
    }

    @Test
    public void plainEmulatorFeedPlaysThroughTheRelay() throws Exception {
        openScreen();
        // The encryption choice is made before the emulator source is started.
        screen.findViewById(R.id.def_none).performClick();
        screen.findViewById(R.id.btn_play_emul).performClick();
        assertTrue(feed(tsPackets(), 10000));
    }

    @Test
    public void aesEmulatorFeedIsDecryptedByTheRelay() throws Exception {
        openScreen();
        screen.findViewById(R.id.def_aes128).performClick();
        screen.findViewById(R.id.btn_play_emul).performClick();
        // Plain datagrams do not decrypt, so the relay drops them.
        assertFalse(feed(tsPackets(), 500));

        // The 16-byte ASCII key gives AES-128. With PKCS5 padding, the 1316-byte payload becomes
        // 1328 bytes (the next multiple of 16), which is the form the relay decrypts.
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(StandardCharsets.US_ASCII), "AES"));
        assertTrue(feed(aes.doFinal(tsPackets()), 10000));
    }

    /** Plays the rtsp sample and returns the projection matrix once the view has its size. */
    private float[] playSample(RtspSample sample, ShadowLibDecoder decoder) {
        screen.findViewById(R.id.btn_play_wowza).performClick();
        await(() -> states.contains(StreamerState.PLAYING));
        assertEquals(1, sample.plays());
        PresentationGLview view = screen.findViewById(R.id.stream_view);
        // renderer is a private field of the view, so it is read by reflection.
        BasicRenderer renderer = ReflectionHelpers.getField(view, "renderer");
        view.queueEvent(() -> renderer.onSurfaceChanged(null, 1080, 1920));
        await(() -> decoder.getViewport() != null && decoder.getProjectionMatrix() != null);
        return decoder.getProjectionMatrix();
    }

    /** Picks the spinner item and waits until the decoder holds another projection matrix. */
    private float[] choose(int spinnerId, int position, ShadowLibDecoder decoder, float[] before) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        await(() -> !Arrays.equals(before, decoder.getProjectionMatrix()));
        return decoder.getProjectionMatrix();
    }

    @Test
    public void rtspSamplePlaysAndTheViewChoicesReachThePlayer() throws Exception {
        openScreen();
        RtspSample sample = new RtspSample(screen.getString(R.string.url_sample_rtsp));
        try {
            // The shadow bound to the player's decoder records the viewport and matrix that the
            // renderer passes down.
            ShadowLibDecoder decoder = Shadow.extract(StreamLinker.getInstance().getDecoder());
            float[] matrix = playSample(sample, decoder);
            // Each choice is compared with the matrix left by the previous one, so every step must
            // change it again.
            matrix = choose(R.id.sp_scale_type, 1, decoder, matrix);
            matrix = choose(R.id.sp_gravity, 2, decoder, matrix);
            choose(R.id.sp_rotation, 1, decoder, matrix);
        } finally {
            // The rtsp server is stopped even when an assertion fails.
            sample.stop();
        }
    }

    @Test
    public void relaySessionSourcePlaysTheRobotsStream() throws Exception {
        // The robot peer takes the robot's alias, and the RAC server routes sessions to that peer.
        RobotPeer peer = new RobotPeer(robot.alias);
        RacServer rac = new RacServer(peer);
        // The service is only created, and its binder is registered with the shadow application so
        // that the screen's bindService receives it.
        ServiceController<RacAgentService> service = Robolectric.buildService(RacAgentService.class).create();
        try {
            // IntroActivity's part (the gateway's racUri) and the host's part of bindService
            AppPrefs.getInstance().setThinqRacUri(rac.host());
            ServerConfig.getInstance().setRacServerUrl(rac.host());
            AppPrefs.getInstance().setClientId("phone-1");
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, RacAgentService.class), service.get().onBind(null));
            openScreen();
            screen.findViewById(R.id.btn_play_rac).performClick();
            // The limit is 15 s rather than await's 10 s. Each turn moves the looper clock by 100
            // ms so delayed messages fire, and a timeout reports the RAC server log.
            long end = System.currentTimeMillis() + 15000;
            while (!states.contains(StreamerState.PLAYING)) {
                assertTrue("timed out; server " + rac.log, System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            // Starting the relay session makes the app send StartCamera to the test server.
            assertTrue(server.commands.contains("StartCamera"));
        } finally {
            // leave() is called here and controller is then cleared, so the @After run returns at
            // once instead of pressing back a second time. The screen goes first, then the service
            // it binds, then the servers.
            leave();
            controller = null;
            service.destroy();
            rac.close();
            peer.close();
        }
    }
}
