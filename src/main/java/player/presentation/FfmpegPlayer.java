/*
 * Connects the shared StreamLinker streaming engine to an attached PresentationView and a client
 * Listener. The linker's state, error, size and frame callbacks are turned into handler messages
 * (0 to 3) so the listener is always called on the main looper. Rendering is paused and resumed
 * through one paused flag, and userPaused separately records pause2 and resume2 requests.
 * attachView must come before any call that touches the view, including pause, resume, stop and
 * size changes.
 */
package player.presentation;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.lge.ffplayer.link.StreamLinker;
import com.lge.ffplayer.link.StreamerDataListener;
import com.lge.ffplayer.link.StreamerError;
import com.lge.ffplayer.link.StreamerState;
import com.lge.ffplayer.link.StreamerStateListener;
import com.lge.ffplayer.view.GLRenderer;
import com.lge.ffplayer.view.GestureListener;
import com.lge.ffplayer.view.PresentationView;

public class FfmpegPlayer implements StreamerStateListener, StreamerDataListener {
    private static final String TAG = "a";

    private PresentationView view;
    private StreamLinker linker;

    private Listener listener;
    private int videoWidth;
    private int videoHeight;
    int frameCount;
    long lastFrameTime=0L, prevFrameTime=0L;
    double timeElapsed=0;
    float fps=0.0f;

    /**
     * The context is not used; init registers this object as a data and state listener on the
     * shared linker instance.
     */
    public FfmpegPlayer(Context ctx) {
        init();
    }

    private void init() {
        linker = StreamLinker.getInstance();
        linker.addDataListener(this);
        linker.addStateListener(this);
    }

    /**
     * Runs on the main looper, so the listener sees callbacks in the order the linker posted them.
     * Each case checks the listener for null because destroy clears it while messages may still be
     * queued.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case 0:
                    StreamerState state = (StreamerState) msg.obj;
                    switch(state) {
                        // Rendering is paused on STOP_COMPLETE before the listener hears of the
                        // state.
                        case STOP_COMPLETE:
                            Logger.debug(TAG, "&&&&& FFmpegPlayer -> onSteamerStateChanged() STOP_COMPLETE");
                            pauseRendering();
                            break;
                    }
                    if (listener != null) listener.onStateChanged(state);
                    break;


                case 1:
                    StreamerError error = (StreamerError)msg.obj;
                    if (listener != null) listener.onError(error);
                    
                    break;

                case 2:
                    if (listener != null) listener.onVideoSize2(msg.arg1, msg.arg2);
                    break;

                case 3:
                    if (listener != null) listener.onFps((float)msg.obj);
                    break;
            }

        }
    };
    /**
     * The paused guard makes repeated calls harmless. RENDERMODE_WHEN_DIRTY stops continuous
     * redraws while paused.
     */
    private void pauseRendering() {
        if (paused) return;

        this.paused = true;
        view.onPause();
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    private void resumeRendering() {
        if (!paused) return;

        this.paused = false;
        // Continuous mode is restored before onResume so rendering starts again at full rate.
        view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        view.onResume();
    }

    @Override
    public void onError(StreamerError error) {
        Logger.debug(TAG, "onActionError : " + error.toString());

        Logger.debug(TAG, "&&&&& FFmpegPlayer -> onSteamerStateChanged() call mStreamLinker.streamClear()");

        // Only posts the error; nothing here stops or clears the stream.
        Message msg = handler.obtainMessage(1);
        msg.obj = error;
        handler.sendMessage(msg);

    }

    @Override
    public void onVideoSizeChanged(int width, int height) {

        Logger.debug(TAG, String.format("onVideoSize() width = %d, height = %d", width, height));
        this.videoWidth = width;
        this.videoHeight = height;

        Message msg = handler.obtainMessage(2);
        msg.arg1 = width;
        msg.arg2 = height;
        handler.sendMessage(msg);

        // The view is sized directly on the calling thread, while the listener hears of the size
        // through the handler.
        view.setViewSize(videoWidth, videoHeight);
    }

    // records the frame time and posts the fps once a new value is ready
    @Override
    public void onFrameDrawn() {
        prevFrameTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        float fps=computeFps();

        // computeFps returns 0 until a full averaging window has passed, so a message is sent only
        // when a new rate is ready; the float is boxed into msg.obj and unboxed in the handler.
        if(Float.compare(fps, 0.0f) != 0) {
            Message msg = handler.obtainMessage(3);
            msg.obj = fps;
            handler.sendMessage(msg);
        }

    }

    @Override
    public void onStateChanged(StreamerState state) {
        Logger.debug(TAG, "onSteamerStateChanged : " + state.toString());

        Message msg = handler.obtainMessage(0);
        msg.obj = state;
        handler.sendMessage(msg);
    }

    public void setOverlayListener(GLRenderer.Alignment alignment) {
        view.setAlignment(alignment);
    }

    public void drawOverlay(GLRenderer.Rotation rotation) {
        view.setRotation(rotation, videoWidth, videoHeight);
    }

    public void addOverlayItem(GLRenderer.ScaleType scaleyType) {
        view.setScaleType(scaleyType);
    }

    /**
     * Stops playback, unregisters from the linker, then drops the listener so later queued
     * messages go nowhere.
     */
    public void destroy() {
        Logger.debug(TAG, "destory");

        stopPlayback();

        linker.removeDataListener(this);
        linker.removeStateListener(this);

        listener = null;
    }

    /**
     * Accumulates the gap between the last two frames in seconds and counts frames.
     */
    public float computeFps(){
        float timeDelta;
        timeDelta = (lastFrameTime - prevFrameTime)*0.001f;
        Logger.debug(TAG, "fps timeDelta : "+timeDelta);
        frameCount++;
        timeElapsed+=timeDelta;
        Logger.debug(TAG, "fps mFrameCount : "+frameCount);
        Logger.debug(TAG, "fps mTimeElapsed : "+timeElapsed);

        // For example, 250 frames about 40 ms apart bring timeElapsed to about 10 s, giving fps =
        // 250 / 10 = 25, after which both counters restart.
        if (timeElapsed>=10.0f) { // Output FPS every 10 sec.
            fps=(float)(frameCount/timeElapsed);
            Logger.debug(TAG, "fps : "+fps);
            frameCount=0;
            timeElapsed=0.0f;
            return fps;
        }
        return 0.0f;
    }


    private boolean paused = false;
    /**
     * userPaused tracks pause2 and resume2 and is cleared on setSource. paused also changes on
     * stop, on attach and on setSource.
     */
    private boolean userPaused = false;


    /**
     * Does nothing unless the linker is playing and no stop is pending.
     */
    public void pause2() {

        if (!linker.isPlaying()) {
            return;
        }

        if (linker.isStopRequested()) {
            return;
        }


        // userPaused keeps a second pause2 from calling linker.pause again.
        if (!userPaused) {
            Logger.debug(TAG, "pause -> make player pause()");

            userPaused = true;
            // Rendering stops before the linker pauses, so no frames are drawn from a paused
            // stream.
            pauseRendering();

            linker.pause();
        }
    }

    /**
     * Mirrors pause2: only acts when playing, no stop is pending and a pause2 is still in effect.
     */
    public void resume2() {

        if (!linker.isPlaying()) {
            return;
        }

        if (linker.isStopRequested()) {
            return;
        }

        if (userPaused) {
            Logger.debug(TAG, "resume -> make player resume()");

            userPaused = false;
            // The linker resumes before rendering so the view restarts with fresh frames.
            linker.resume();

            resumeRendering();

        }
    }

    public void setSource(String url) {
        Logger.debug(TAG, "Input source : " + url);

        // A new source clears any user pause and restarts rendering before playback begins.
        userPaused = false;
        resumeRendering();
        linker.setUrlAndPlay(url);
    }

    public void setMuted(boolean isMuted) {
        linker.setDebug(isMuted);
    }


    public void setGestureListener(GestureListener listener) {
        view.setOnGestureListener(listener);
    }

    public static interface Listener {
        void onStateChanged(StreamerState state);
        void onError(StreamerError error);
        void onVideoSize2(int width, int height);
        void onFps(float fps);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * Any other view type is only logged, and the previously attached view, if any, stays in
     * place.
     */
    public void attachView(View view) {

        if(view instanceof PresentationView) {
            this.view = (PresentationView)view;
            this.view.setLibDecoder(linker.getDecoder());
            // Rendering starts paused; setSource or resume2 turns it back on.
            pauseRendering();
        }
        else Logger.error(TAG, "Error!! The type of view is not PresentationGLview");

    }

    public void muteAudio() {
        linker.getDecoder().soundOff();
    }

    public void stopPlayback() {
        Logger.debug(TAG, "stopPlay() streamStop");

        // Sound is turned off before the stream stops, and rendering pauses after.
        muteAudio();
        linker.streamStop2();
        pauseRendering();
    }

}
