/*
 * Shows video on a GLSurfaceView with an ES 2 context, an exact 5-6-5 color config and a
 * BasicRenderer that holds the zoom, pan and fit state. Setters and gesture handlers pass their
 * renderer call through queueEvent so it runs on the GL thread, where onSurfaceChanged and
 * onDrawFrame read the same fields. setViewSize's size update and setLibDecoder are the exceptions
 * and call the renderer directly. With gestures enabled, pinches compound into applyScale, scrolls
 * become pixel pans, and zoom changes and taps reach the GestureListener. The surface callbacks
 * add logging and delegate to GLSurfaceView.
 */
package com.lge.ffplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.opengl.GLSurfaceView;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import com.lge.ffplayer.link.LibDecoder;
import player.presentation.Logger;
import player.presentation.PresentationAttrs;

public class PresentationGLview extends GLSurfaceView implements GLRenderer.ScaleCallback, PresentationView {

    private static final String TAG = PresentationGLview.class.getSimpleName();
    private BasicRenderer renderer;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Taken from the pv_enable layout attribute, with a default of false; setEnableGesture can
     * change it later.
     */
    private boolean enableGesture;
    private GestureListener gestureListener;

    public PresentationGLview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(false, 0, 0);
        readAttributes(attrs);

        // Lifts every StrictMode thread-policy check for the thread that builds this view.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray attribute = getContext().obtainStyledAttributes(attrs, PresentationAttrs.PresentationView);
        enableGesture = attribute.getBoolean(PresentationAttrs.PresentationView_pv_enable, false);
        attribute.recycle();
    }

    private void setupView(boolean translucent, int depth, int stencil) {
        if (translucent) {
            this.setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, depth, stencil));
        } else {
            // With the zero depth and stencil that the constructor passes, only configs with
            // exactly 5-6-5 color, no alpha, and any depth or stencil are accepted.
            this.setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, depth, stencil));
        }
        this.setEGLContextClientVersion(2);

        // The renderer reports zoom changes back through this view's onScaleChanged.
        renderer = new BasicRenderer(this);
        this.setRenderer(renderer);

        scaleDetector = new ScaleGestureDetector(getContext(), new PresentationGLview.ScaleListener());
        gestureDetector = new GestureDetector(getContext(), new PresentationGLview.GestureHandler());
        this.setFocusableInTouchMode(false);
        this.setFocusable(false);
    }

    @Override
    public void onScaleChanged(float scale) {
        if (gestureListener != null) {
            gestureListener.onScale(scale);
        }
    }

    @Override
    public void setScaleType(final GLRenderer.ScaleType scaleType) {
        // The new scale type discards the current zoom and pan once the queued task runs.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setScaleType2(scaleType);
            }
        });
    }

    @Override
    public void setAlignment(final GLRenderer.Alignment alignment) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setAlignment2(alignment);
            }
        });
    }

    @Override
    public void setRotation(final GLRenderer.Rotation rotation, final int width, final int height) {
        // The rotation is stored before the video size is applied, so ROTATE_90 swaps width and
        // height for this call.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setRotation2(rotation, width, height);
            }
        });
    }

    /**
     * x and y are pixel deltas; the renderer ignores them at zoom 1 or before a video size is
     * known.
     */
    public void translateView(final float x, final float y) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.applyTranslate(x, y);
            }
        });
    }

    /**
     * Recomputes the base fit from the current scale type, content size and viewport without
     * resetting zoom.
     */
    public void refreshTransform() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.updateBaseScale();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enableGesture) {
            // The scale detector sees each event first, so the gesture handler's isInProgress
            // check matches this event.
            boolean ret = scaleDetector.onTouchEvent(event);
            // Writing the call on the left of || keeps it from being skipped when ret is already
            // true.
            ret = gestureDetector.onTouchEvent(event) || ret;
            return ret || super.onTouchEvent(event);
        }
        return false;
    }

    public void setEnableGesture(boolean enableGesture) {
        this.enableGesture = enableGesture;
    }

    @Override
    public void setLibDecoder(LibDecoder decoder) {
        renderer.setDecoder(decoder);
    }

    @Override
    public void setOnGestureListener(GestureListener listener) {
        this.gestureListener = listener;
    }

    /**
     * Each value is a factor multiplied into the current zoom, and the result is clamped to the
     * range 1 to 3.
     */
    public void setScale(final float scale) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.applyScale(scale);
            }
        });
    }

    @Override
    public void setViewSize(int width, int height) {
        // The size is stored immediately from the calling thread, while the fit recompute is
        // queued for the GL thread.
        renderer.setVideoSize(width, height);
        refreshTransform();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Logger.debug(TAG, "surfaceChanged() w = " + w + " , h = " + h);
        // GLSurfaceView passes the new size to the renderer's onSurfaceChanged, which resets zoom
        // and pan.
        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug(TAG, "surfaceCreated(holder)");
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Delegates to GLSurfaceView so that its GL thread learns the surface is gone.
        super.surfaceDestroyed(holder);
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the change since the previous scale event.
            setScale(detector.getScaleFactor());
            return true;
        }
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!scaleDetector.isInProgress()) {
                // The X distance is negated so content follows the finger, and the Y sign is kept
                // because GL's y axis points up while the screen's points down.
                translateView(-distanceX, distanceY);
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Logger.debug(TAG, "onSingleTapUp() e : " + e);

            if (gestureListener != null) {
                gestureListener.onSingleTap();
            }
            return false;
        }
    }
}
