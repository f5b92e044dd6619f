package player.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lge.ffplayer.link.StreamLinker;
import com.lge.ffplayer.link.StreamerError;
import com.lge.ffplayer.link.StreamerState;
import com.lge.ffplayer.view.PresentationGLview;
import com.misalor.streaming.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.decoder.ShadowLibDecoder;

/** The player as HomeViewActivity builds it: a PresentationGLview, setMuted, attachView, setListener, setSource. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegPlayerTest {
    private final List<StreamerState> states = new ArrayList<>();
    private final List<StreamerError> errors = new ArrayList<>();
    private final List<int[]> sizes = new ArrayList<>();
    private PresentationGLview view;
    private FfmpegPlayer player;
    private ShadowLibDecoder decoder;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PresentationGLview(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.pv_enable, "true").build());
        activity.setContentView(view);
        player = new FfmpegPlayer(activity);
        player.setMuted(false);
        player.attachView(view);
        player.setListener(new FfmpegPlayer.Listener() {
            public void onStateChanged(StreamerState state) { states.add(state); }
            public void onError(StreamerError error) { errors.add(error); }
            public void onVideoSize2(int width, int height) { sizes.add(new int[] {width, height}); }
            public void onFps(float fps) { }
        });
        decoder = Shadow.extract(StreamLinker.getInstance().getDecoder());
    }

    @After
    public void tearDown() {
        player.destroy();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    private static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Sends datagrams to the port until the player reports PLAYING. */
    private void feed(int port, StreamerState until) throws Exception {
        try (DatagramSocket out = new DatagramSocket()) {
            byte[] data = new byte[188 * 7];
            await(() -> {
                out.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
                return states.contains(until);
            });
        }
    }

    @Test
    public void playsUdpAndStopFreesThePort() throws Exception {
        int port = freePort();
        player.setSource("udp://127.0.0.1:" + port);
        feed(port, StreamerState.PLAYING);
        await(() -> !sizes.isEmpty());
        assertArrayEquals(new int[] {ShadowLibDecoder.WIDTH, ShadowLibDecoder.HEIGHT}, sizes.get(0));

        player.stopPlayback();
        await(() -> states.contains(StreamerState.STOP_COMPLETE));
        assertTrue(states.contains(StreamerState.STOP));
        new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();
        assertEquals(0, errors.size());
    }

    @Test
    public void portAlreadyTakenGivesCannotReadSock() throws Exception {
        try (DatagramSocket taken = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            player.setSource("udp://127.0.0.1:" + taken.getLocalPort());
            await(() -> !errors.isEmpty());
            assertEquals(StreamerError.CANNOT_READ_SOCK, errors.get(0));
        }
    }

    @Test
    public void pauseThenResume() throws Exception {
        int port = freePort();
        player.setSource("udp://127.0.0.1:" + port);
        feed(port, StreamerState.PLAYING);
        player.pause2();
        player.resume2();
        await(() -> states.contains(StreamerState.RESUME));
        assertTrue(states.indexOf(StreamerState.PAUSE) < states.indexOf(StreamerState.RESUME));
    }
}
