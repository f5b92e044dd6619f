/*
 * Renders GL frames into a TextureView on a dedicated thread. The view's SurfaceTexture callbacks
 * and public controls hand state to a GLThread under that thread's monitor. The thread sleeps
 * until it has an event to run or something to draw, builds one EGL context and a window surface
 * on the SurfaceTexture when needed, and calls the FrameRenderer to draw and swap. Detaching asks
 * the thread to exit, and a later attach starts a fresh thread that inherits the render mode,
 * pause flag and pending events.
 */
package player.presentation.app.widget.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import player.presentation.Logger;

/**
 * TextureView counterpart of GLSurfaceView: one GL thread per view owns an EGL10 context on the
 * view's SurfaceTexture, runs queued events and draws through the FrameRenderer. Render modes are
 * GLSurfaceView's RENDERMODE_WHEN_DIRTY and RENDERMODE_CONTINUOUSLY.
 */
public class GLTextureBase extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = GLTextureBase.class.getSimpleName();
    /**
     * EGL attribute key for the requested client API version; EGL10 has no constant for it, so the
     * value is written out.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private EglConfigChooser configChooser;
    private int clientVersion;
    private FrameRenderer renderer;
    /**
     * Null until setRenderer runs; queueEvent, onPause, onResume, setRenderMode and the surface
     * callbacks all dereference it, so they must come after setRenderer.
     */
    private GLThread glThread;

    public GLTextureBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLConfigChooser(EglConfigChooser chooser) {
        this.configChooser = chooser;
    }

    public void setEGLContextClientVersion(int version) {
        this.clientVersion = version;
    }

    /**
     * Starts the GL thread. The chooser and client version must be set before.
     */
    public void setRenderer(FrameRenderer renderer) {
        this.renderer = renderer;
        glThread = new GLThread();
        glThread.start();
    }

    public void queueEvent(Runnable event) {
        glThread.queueEvent(event);
    }

    public void onPause() {
        glThread.setPaused(true);
    }

    public void onResume() {
        glThread.setPaused(false);
    }

    public void setRenderMode(int renderMode) {
        glThread.setRenderMode(renderMode);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Availability and resize both go through setSurface, which marks the size as changed so
        // the next frame calls onSurfaceChanged.
        glThread.setSurface(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        glThread.setSurface(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Blocks until the GL thread has destroyed its EGL surface; returning true then tells the
        // view it may release the SurfaceTexture.
        glThread.setSurface(null, 0, 0);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        GLThread old = glThread;
        if (old == null) return;
        synchronized (old) {
            if (!old.exit) return;
        }
        try {
            // Waits for run's finally block to release the old EGL surface and context before a
            // new thread builds its own.
            old.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        GLThread thread = new GLThread();
        synchronized (old) {
            thread.renderMode = old.renderMode;
            thread.paused = old.paused;
            thread.events.addAll(old.events);
            old.events.clear();
        }
        glThread = thread;
        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (glThread != null) {
            glThread.requestExit();
        }
        super.onDetachedFromWindow();
    }

    public interface EglConfigChooser {
        EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
    }

    public interface FrameRenderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        /**
         * Returns true when the frame is to be shown (the buffers are swapped).
         */
        boolean onDrawFrame(GL10 gl);

        void onSurfaceDestroyed();
    }

    /**
     * The fields from events to hasEglSurface are shared with the UI thread and read or written
     * under this thread's monitor; the EGL fields are touched only from run and the methods it
     * calls.
     */
    private class GLThread extends Thread {
        private final ArrayList<Runnable> events = new ArrayList<>();
        private SurfaceTexture surfaceTexture;
        private int width;
        private int height;
        private boolean sizeChanged;
        private boolean paused;
        private boolean exit;
        /**
         * Starts true so the first frame is drawn even in RENDERMODE_WHEN_DIRTY.
         */
        private boolean renderRequested = true;
        private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        /**
         * Lock-guarded copy of eglSurface != null, which setSurface waits on from the UI thread.
         */
        private boolean hasEglSurface;

        private EGL10 egl;
        private EGLDisplay display;
        private EGLConfig config;
        private EGLContext context;
        private EGLSurface eglSurface;
        private GL10 gl;

        GLThread() {
            super("GLTextureThread");
        }

        synchronized void queueEvent(Runnable event) {
            events.add(event);
            notifyAll();
        }

        /**
         * Also requests a frame, so a view resumed in RENDERMODE_WHEN_DIRTY redraws once; while
         * paused, readyToDraw is false but queued events still run.
         */
        synchronized void setPaused(boolean paused) {
            this.paused = paused;
            renderRequested = true;
            notifyAll();
        }

        synchronized void setRenderMode(int renderMode) {
            this.renderMode = renderMode;
            renderRequested = true;
            notifyAll();
        }

        /**
         * A null surface waits until the GL thread has let go of the old one, since the caller
         * releases the SurfaceTexture when this returns.
         */
        synchronized void setSurface(SurfaceTexture surface, int width, int height) {
            this.surfaceTexture = surface;
            this.width = width;
            this.height = height;
            sizeChanged = true;
            renderRequested = true;
            notifyAll();
            // Waits only while the GL thread still holds an EGL surface, is alive to release it,
            // and is not the caller itself, which would otherwise wait for its own release
            // forever; the notifyAll in releaseSurface ends the wait.
            while (surface == null && hasEglSurface && isAlive() && Thread.currentThread() != this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        synchronized void requestExit() {
            exit = true;
            notifyAll();
        }

        @Override
        public void run() {
            // An interrupt ends the thread quietly and EGL failures are logged; either way the
            // surface is released before the context, because releaseContext also terminates the
            // display.
            try {
                loop();
            } catch (InterruptedException ignored) {
            } catch (RuntimeException e) {
                Logger.error(TAG, e.toString());
            } finally {
                releaseSurface();
                releaseContext();
            }
        }

        private void loop() throws InterruptedException {
            while (true) {
                Runnable event = null;
                SurfaceTexture surface;
                boolean resize;
                int w, h;
                synchronized (this) {
                    while (!exit && events.isEmpty() && !readyToDraw()) {
                        // A surface cleared while the EGL surface is still held is not drawable,
                        // so without this break the thread would sleep while setSurface(null)
                        // waits for the release.
                        if (surfaceTexture == null && hasEglSurface) break;
                        wait();
                    }
                    // Exit wins over pending events; any still queued are carried to the new
                    // thread by onAttachedToWindow.
                    if (exit) return;
                    if (!events.isEmpty()) event = events.remove(0);
                    surface = surfaceTexture;
                    resize = sizeChanged;
                    w = width;
                    h = height;
                    // The flags are cleared only on a drawing pass, so a resize that arrives while
                    // events are pending is still seen by the next frame.
                    if (event == null) {
                        sizeChanged = false;
                        renderRequested = false;
                    }
                }
                // Runs one event per pass, oldest first, outside the lock, so the UI thread's
                // setters are not blocked while it runs.
                if (event != null) {
                    event.run();
                    continue;
                }
                // Reached only after the break above: dropping the EGL surface wakes the
                // setSurface(null) caller.
                if (surface == null) {
                    releaseSurface();
                    continue;
                }
                // The EGL surface is made on the first drawing pass after a surface arrives. On
                // failure createSurface clears surfaceTexture, so the loop sleeps until a new
                // surface is set instead of retrying on every pass.
                if (eglSurface == null && !createSurface(surface)) {
                    continue;
                }
                // setSurface always marks the size as changed, so onSurfaceChanged follows
                // onSurfaceCreated on a new surface's first frame.
                if (resize) renderer.onSurfaceChanged(gl, w, h);
                if (renderer.onDrawFrame(gl)) egl.eglSwapBuffers(display, eglSurface);
            }
        }

        /**
         * For example, RENDERMODE_WHEN_DIRTY with no request and no resize gives false and the
         * thread sleeps; a zero width or height blocks drawing in any mode.
         */
        private boolean readyToDraw() {
            return surfaceTexture != null && !paused && width > 0 && height > 0
                    && (renderRequested || sizeChanged || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        private boolean createSurface(SurfaceTexture surface) {
            // The context is made once per thread and outlives lost surfaces; only the window
            // surface is rebuilt.
            if (context == null) {
                egl = (EGL10) EGLContext.getEGL();
                display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
                    throw new RuntimeException("eglInitialize failed");
                }
                config = configChooser.chooseConfig(egl, display);
                int[] attribs = {EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE};
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        clientVersion != 0 ? attribs : null);
                if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                    // Throwing ends run, and nulling the field keeps releaseContext from acting on
                    // a context that was never created.
                    context = null;
                    throw new RuntimeException("eglCreateContext failed: " + egl.eglGetError());
                }
            }
            eglSurface = egl.eglCreateWindowSurface(display, config, surface, null);
            if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE
                    || !egl.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
                Logger.error(TAG, "eglCreateWindowSurface failed: " + egl.eglGetError());
                eglSurface = null;
                synchronized (this) {
                    surfaceTexture = null;
                }
                return false;
            }
            synchronized (this) {
                hasEglSurface = true;
            }
            gl = (GL10) context.getGL();
            renderer.onSurfaceCreated(gl, config);
            return true;
        }

        private void releaseSurface() {
            if (eglSurface != null) {
                // The renderer is told first, while its context is still current; the surface is
                // then unbound and destroyed.
                renderer.onSurfaceDestroyed();
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, eglSurface);
                eglSurface = null;
                synchronized (this) {
                    hasEglSurface = false;
                    notifyAll();
                }
            }
        }

        private void releaseContext() {
            if (context != null) {
                egl.eglDestroyContext(display, context);
                egl.eglTerminate(display);
                context = null;
            }
        }
    }
}
