/*
 * Runs FfmpegPlayer under Robolectric and checks what it reports through its listener, which setUp
 * records into lists that the tests poll. The UDP tests bind a free loopback port, set it as the
 * source, and send blank datagrams until PLAYING is reported. await idles the main looper between
 * polls so anything posted there can run. The zoom tests hand the GL thread a surface size, pinch
 * the view, and compare the projection matrices read from the decoder shadow. The sound test
 * checks that PCM reaches AudioTrack whole and in order when each write takes at most 1000 bytes.
 */
package player.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lge.ffplayer.link.LibDecoder;
import com.lge.ffplayer.link.StreamLinker;
import com.lge.ffplayer.link.StreamerError;
import com.lge.ffplayer.link.StreamerState;
import com.lge.ffplayer.view.BasicRenderer;
import com.lge.ffplayer.view.GLRenderer;
import com.lge.ffplayer.view.PresentationGLTextureView;
import com.lge.ffplayer.view.PresentationGLview;
import com.lge.ffplayer.view.TextureRenderer;
import com.misalor.streaming.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import stubs.decoder.ShadowLibDecoder;

/** The player as HomeViewActivity builds it: a PresentationGLview, setMuted, attachView, setListener, setSource. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegPlayerTest {
    /**
     * States in the order the listener reported them; pauseThenResume compares their positions.
     * JUnit builds a new instance for each test, so every test starts with empty lists.
     */
    private final List<StreamerState> states = new ArrayList<>();
    private final List<StreamerError> errors = new ArrayList<>();
    private final List<int[]> sizes = new ArrayList<>();
    private Activity activity;
    /**
     * Attribute set with pv_enable true, kept so the texture-view test can build its second view
     * the same way.
     */
    private AttributeSet enabled;
    private PresentationGLview view;
    private FfmpegPlayer player;
    private ShadowLibDecoder decoder;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so setContentView below has
        // a live window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        enabled = Robolectric.buildAttributeSet().addAttribute(R.attr.pv_enable, "true").build();
        view = new PresentationGLview(activity, enabled);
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
        // Shadow of the decoder that the StreamLinker singleton hands out; the zoom tests read the
        // viewport and projection from it.
        decoder = Shadow.extract(StreamLinker.getInstance().getDecoder());
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so every test ends with its player destroyed.
        player.destroy();
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each round. It then idles once
     * more and asserts, so a condition that never comes true fails here instead of ending the loop
     * quietly. The condition is called once per round plus once at the end, which matters when it
     * has side effects, as in feed.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed on return so the
        // player can bind that port itself.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Sends datagrams to the port until the player reports the state. */
    private void feed(int port, StreamerState until) throws Exception {
        try (DatagramSocket out = new DatagramSocket()) {
            // 1316 zero bytes, seven blocks of 188.
            byte[] data = new byte[188 * 7];
            // Each poll sends one more datagram, so data keeps arriving until the state shows up
            // or await gives up after 500 rounds.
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
        // The first size reported must be the one the decoder shadow declares.
        assertArrayEquals(new int[] {ShadowLibDecoder.WIDTH, ShadowLibDecoder.HEIGHT}, sizes.get(0));

        player.stopPlayback();
        // Waits for STOP_COMPLETE; STOP must have been reported by then as well.
        await(() -> states.contains(StreamerState.STOP_COMPLETE));
        assertTrue(states.contains(StreamerState.STOP));
        // Binding the same port again throws if the player still holds it, which fails the test.
        new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();
        assertEquals(0, errors.size());
    }

    @Test
    public void portAlreadyTakenGivesCannotReadSock() throws Exception {
        // Holds the port open for the whole check so the player cannot bind it; the first error
        // must be CANNOT_READ_SOCK.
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
        // pause2 and resume2 are called back to back without waiting in between; only RESUME is
        // awaited, and PAUSE must sit earlier in the list.
        player.pause2();
        player.resume2();
        await(() -> states.contains(StreamerState.RESUME));
        assertTrue(states.indexOf(StreamerState.PAUSE) < states.indexOf(StreamerState.RESUME));
    }

    /** Two fingers at x1 and x2 on one line, moved apart to x1 - spread and x2 + spread. */
    public static void pinch(View view, float x1, float x2, float spread) {
        // With 400, 600 and spread 200, each of the five moves pushes the fingers 40 further
        // apart: 360/640, 320/680 and so on, ending at 200/800. The gap grows from 200 to 600.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 0, x1));
        // The pointer index 1 is shifted into the action, so the event says the second finger went
        // down.
        view.onTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, x1, x2));
        for (int i = 1; i <= 5; i++) {
            view.onTouchEvent(touch(t + 20 * i, MotionEvent.ACTION_MOVE, spread * i / 5, x1, x2));
        }
        // The second finger lifts at full spread, and then the first finger lifts alone at x1 -
        // spread.
        view.onTouchEvent(touch(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spread, x1, x2));
        view.onTouchEvent(touch(t + 140, MotionEvent.ACTION_UP, spread, x1));
    }

    /**
     * down is used as the event's down time, and its event time is down plus spread.
     */
    private static MotionEvent touch(long down, int action, float spread, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 moves left by spread and every other pointer moves right by it; all touch
            // at y 900.
            coords[i].x = xs[i] + (i == 0 ? -spread : spread);
            coords[i].y = 900;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments give zero meta state, button state, device, edge flags, source
        // and flags, and a precision of 1 on both axes.
        return MotionEvent.obtain(down, down + (long) spread, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsTheProjectionAndScaleTypeResetsIt() throws Exception {
        // Robolectric has no EGL (javax.microedition.khronos is never instrumented), so the GL
        // thread is handed the surface size as GLSurfaceView would hand it once the surface exists.
        BasicRenderer renderer = ReflectionHelpers.getField(view, "renderer");
        // queueEvent runs the lambda on the view's GL thread; sized is set only after
        // onSurfaceChanged returns, so await knows the size has been applied.
        zoomAndReset(view, sized -> view.queueEvent(() -> {
            renderer.onSurfaceChanged(null, 1080, 1920);
            sized.set(true);
        }));
    }

    @Test
    public void pinchZoomsOnTheTextureViewsGlThread() throws Exception {
        PresentationGLTextureView texture = new PresentationGLTextureView(activity, enabled);
        // The texture view replaces the GL view as content, and attachView points the player at
        // it.
        activity.setContentView(texture);
        player.attachView(texture);
        TextureRenderer renderer = ReflectionHelpers.getField(texture, "renderer");
        zoomAndReset(texture, sized -> texture.queueEvent(() -> {
            renderer.onSurfaceChanged(null, 1080, 1920);
            sized.set(true);
        }));
    }

    /** sizeSurface hands the GL thread the surface size and sets its flag there once it has. */
    private void zoomAndReset(View target, Consumer<AtomicBoolean> sizeSurface) throws Exception {
        int port = freePort();
        player.setSource("udp://127.0.0.1:" + port);
        feed(port, StreamerState.PLAYING);
        AtomicBoolean sized = new AtomicBoolean();
        sizeSurface.accept(sized);
        await(() -> sized.get() && !sizes.isEmpty());
        // The viewport must cover the whole 1080x1920 surface handed to the renderer.
        assertArrayEquals(new int[] {0, 0, 1080, 1920}, decoder.getViewport());
        // Projection before any zoom, to compare against after the pinch and after the reset.
        float[] base = decoder.getProjectionMatrix();

        pinch(target, 400, 600, 200);
        // The pinch must change the projection.
        await(() -> !Arrays.equals(base, decoder.getProjectionMatrix()));

        player.addOverlayItem(GLRenderer.ScaleType.FIT_XY);
        // Setting the FIT_XY scale type must bring the projection back exactly to base.
        await(() -> Arrays.equals(base, decoder.getProjectionMatrix()));
    }

    /** A track that takes at most 1000 bytes a call, as a full buffer does. */
    @Implements(AudioTrack.class)
    public static class SmallBufferAudioTrack extends ShadowAudioTrack {
        @Override
        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            // Caps each native write at 1000 bytes. A single write of 4000 bytes would then leave
            // 3000 unwritten, so the test passes only if the sound callback writes the rest, in
            // order.
            return super.native_write_byte(data, offset, Math.min(size, 1000), format, blocking);
        }
    }

    /**
     * The timeout ends the test if writing never completes.
     */
    @Test(timeout = 10000)
    @Config(shadows = SmallBufferAudioTrack.class)
    public void soundCallbackWritesThePcmWhole() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack, in write order.
        ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(sink);
        byte[] pcm = new byte[4000];
        // Bytes count 0 to 255 and wrap. A 1000-byte chunk written twice or out of order therefore
        // changes the sequence.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        LibDecoder lib = StreamLinker.getInstance().getDecoder();
        lib.nativeCallbackInitSound(16000, 1, 1);
        lib.nativeCallbackPlaySound();
        lib.nativeCallbackWriteSound(pcm, pcm.length, pcm.length);
        lib.nativeCallbackCloseSound();
        // The listener registry is static, so it is cleared before the assert, which could
        // otherwise leave it collecting in later tests.
        ShadowAudioTrack.removeAudioDataListener(sink);
        assertArrayEquals(pcm, played.toByteArray());
    }
}
