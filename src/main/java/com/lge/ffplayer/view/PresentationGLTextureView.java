/*
 * Shows video on a GLTextureBase surface with an ES 2 context, an exact 5-6-5 color config and a
 * TextureRenderer. Most setters and gesture handlers wrap their renderer call in queueEvent, so it
 * runs on the GL thread that also draws. setViewSize's size update and setLibDecoder call the
 * renderer directly instead. When gestures are enabled, pinches become applyScale calls and
 * scrolls become pans, and the view passes taps and zoom changes on to the registered
 * GestureListener.
 */
package com.lge.ffplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lge.ffplayer.link.LibDecoder;
import player.presentation.Logger;
import player.presentation.PresentationAttrs;
import player.presentation.app.widget.gl.GLTextureBase;

public class PresentationGLTextureView extends GLTextureBase implements GLRenderer.ScaleCallback, PresentationView {

    private static final String TAG = PresentationGLTextureView.class.getSimpleName();

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private GestureListener gestureListener;
    private TextureRenderer renderer;
    /**
     * Read from the pv_enable layout attribute with a default of false; while it is false,
     * onTouchEvent consumes no events.
     */
    private boolean enableGesture;

    public PresentationGLTextureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupView(false, 0, 0);
        readAttributes(attrs);
        // Relaxes StrictMode for the constructing thread by lifting all its thread-policy checks.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray attribute = getContext().obtainStyledAttributes(attrs, PresentationAttrs.PresentationView);
        enableGesture = attribute.getBoolean(PresentationAttrs.PresentationView_pv_enable, false);
        attribute.recycle();
    }

    /**
     * The constructor only reaches the opaque branch with zero depth and stencil, so the chooser
     * requires exactly 5-6-5 color with no alpha.
     */
    private void setupView(boolean translucent, int depth, int stencil) {
        if (translucent) {
            this.setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, depth, stencil));
        } else {
            this.setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, depth, stencil));
        }
        this.setEGLContextClientVersion(2);

        // The view passes itself as the ScaleCallback, so zoom changes come back through
        // onScaleChanged.
        renderer = new TextureRenderer(this);
        this.setRenderer(renderer);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        gestureDetector = new GestureDetector(getContext(), new GestureHandler());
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
    public void setViewSize(int width, int height) {
        // The content size is written from the caller's thread, while the base-scale recompute is
        // queued for the GL thread.
        renderer.setVideoSize(width, height);
        refreshTransform();
    }

    @Override
    public void setRotation(final GLRenderer.Rotation rotation, final int width, final int height) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // width and height are the raw video size; setRotation2 stores the rotation first
                // and then swaps them for ROTATE_90.
                renderer.setRotation2(rotation, width, height);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enableGesture) {
            // The scale detector sees each event first, so onScroll's isInProgress check reflects
            // the current pinch.
            boolean ret = scaleDetector.onTouchEvent(event);
            // The gesture detector call sits left of ||, so it runs even when the scale detector
            // already returned true.
            ret = gestureDetector.onTouchEvent(event) || ret;
            return ret || super.onTouchEvent(event);
        }
        // Returning false leaves the event unconsumed.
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
     * scale is a relative factor multiplied into the current zoom, not an absolute zoom level.
     */
    public void setScale(final float scale) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.applyScale(scale);
            }
        });
    }

    public void translateView(final float x, final float y) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.applyTranslate(x, y);
            }
        });
    }

    public void refreshTransform() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.updateBaseScale();
            }
        });
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is the change since the previous scale event, so repeated calls compound
            // in applyScale.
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
                // GestureDetector reports distance as previous minus current position, so the X
                // sign is flipped to follow the finger. Y keeps its sign because screen y grows
                // downward while GL y grows upward.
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
