/*
 * Holds a stream panel that sits shrunk to scale 0.2 around a pivot near the bottom right, and
 * expands to full scale when tapped. When the measured size changes, onMeasure sets the pivot,
 * from saved prefs or a default, and applies 0.2 at once. Holding a touch for 1 s enters a
 * long-press state with haptic feedback and a shadow, after which horizontal drags move pivotX
 * within the edge margins. animateScale's listener blocks touches while the scale animates and
 * posts to VisibilityHandler at start and end to set child visibility and padding. saveStreamPivot
 * stores the current pivot for the next measure.
 */
package com.misalor.streaming.ui.homeguard.map;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class VideoGestureLayout extends FrameLayout {

    private static final String TAG = VideoGestureLayout.class.getSimpleName();
    private static final int MSG_VIDEO_SHOW_VERTICAL = 0;
    private static final int MSG_VIDEO_SHOW_LANDSCAPE = 1;

    /**
     * Children that are opaque and visible only at full scale and are faded during scale
     * animations.
     */
    public List<View> alphaViews = new ArrayList<>();
    private GestureDetector gestureDetector;
    private VisibilityHandler visibilityHandler;
    private View frameView;
    private View shadowView;
    private View streamPanelView;

    /**
     * Margin that keeps the pivot off the edges and also sets the default pivot inset; minPadding
     * is the panel padding while shrunk.
     */
    private int edgePadding;
    private int minPadding;
    /**
     * Last measured size, so the pivot and scale reset only when it changes; lastWidth also bounds
     * pivot drags.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * False while a scale animation runs, so touches are swallowed until it ends.
     */
    private boolean touchEnabled = true;
    private float downRawX;               // raw X at touch down
    private float initialPivotX;          // pivotX at touch down
    private boolean longPressed;          // set once the long press fires

    /**
     * Handler for long press detection
     */
    private Handler longPressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Code 2 is posted with a 1000 ms delay on ACTION_DOWN and removed on up, cancel or a
            // detected tap, so this runs only for an unbroken hold.
            if (msg.what == 2) {
                // Handle long press regardless of zoom state
                longPressed = true;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                setShadowVisible(true); // long press shadow visible
            }
            return true;
        }
    });

    public VideoGestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Shows or hides shadowView
     */
    private void setShadowVisible(boolean isVisible) {
        if (shadowView != null) {
            shadowView.setVisibility(isVisible ? VISIBLE : GONE);
        }
    }

    private void initialize() {
        minPadding = getResources().getDimensionPixelSize(R.dimen.dimen_3dp);
        edgePadding = getResources().getDimensionPixelSize(R.dimen.dimen_12dp);
        visibilityHandler = new VisibilityHandler();
        initGestureDetector();
    }

    /**
     * Apply scale and update visibility/padding for children
     */
    private void applyScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
        boolean isFullScreen = Float.compare(1.0f, scale) == 0;
        for (View child : alphaViews) {
            child.setAlpha(isFullScreen ? 1.0f : 0.0f);
            child.setVisibility(isFullScreen ? VISIBLE : INVISIBLE);
        }
        if (streamPanelView != null) {
            int padding = isFullScreen ? 0 : minPadding;
            streamPanelView.setPadding(padding, padding, padding, padding);
        }
        if (frameView != null) {
            frameView.setVisibility(isFullScreen ? GONE : VISIBLE);
        }
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                RkLog.debug(TAG, "onSingleTapUp()");
                animateScale(1.0f);
                return true;
            }
        });
    }

    /**
     * True for any scale other than exactly 1.0, including intermediate values while an animation
     * runs.
     */
    public boolean isZoomed() {
        return Float.compare(1.0f, getScaleX()) != 0;
    }

    /**
     * onMeasure reads this value back; a stored value of 0 or less selects the default pivot.
     */
    public void saveStreamPivot() {
        AppPrefs.getInstance().setMapVideoPivotX(getPivotX());
    }

    /**
     * Animate scale and alpha of children
     */
    public void animateScale(float targetScale) {
        ScaleAnimatorListener listener = new ScaleAnimatorListener();
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", targetScale);
        scaleXAnimator.setDuration(250L);
        scaleXAnimator.addListener(listener);
        scaleXAnimator.start();
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", targetScale);
        scaleYAnimator.setDuration(250L);
        scaleYAnimator.start();
        float fromAlpha = 0.0f;
        float toAlpha = 1.0f;
        if (Float.compare(0.2f, targetScale) == 0) {
            toAlpha = 0.0f;
            fromAlpha = 1.0f;
        }
        for (View child : alphaViews) {
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(child, "alpha", fromAlpha, toAlpha);
            alphaAnimator.setDuration(250L);
            alphaAnimator.start();
        }
    }

    /**
     * Set initial pivot and scale
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (lastWidth != measureWidth || lastHeight != measureHeight) {
            lastWidth = measureWidth;
            lastHeight = measureHeight;
            float pivotX = AppPrefs.getInstance().getMapVideoPivotX();
            setPivotX(pivotX > 0.0f ? pivotX : measureWidth - edgePadding);
            int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.dimen_99dp);
            int dockTopMargin = getResources().getDimensionPixelSize(R.dimen.dimen_23dp);
            setPivotY(measureHeight - statusBarHeight - dockTopMargin);
            applyScale(0.2f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RkLog.debug(TAG, "onTouchEvent()  mEnableTouchEvent : " + touchEnabled + " , event : " + event);
        if (!touchEnabled) {
            return true;
        }
        // Taps are detected only while shrunk. A detected tap cancels the pending long press and
        // skips the switch below.
        if (isZoomed() && gestureDetector.onTouchEvent(event)) {
            longPressHandler.removeCallbacksAndMessages(null);
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                event.getRawY();
                initialPivotX = getPivotX();
                longPressHandler.sendEmptyMessageDelayed(2, 1000L);
                break;
            case MotionEvent.ACTION_MOVE:
                if (longPressed && isZoomed()) {
                    float deltaX = event.getRawX() - downRawX;
                    // Finger motion is amplified 1.3 times and clamped. Example: start pivot 1000,
                    // width 1080, edgePadding 36, a drag of +100 gives 1130, clamped to 1044.
                    float newPivotX = initialPivotX + deltaX * 1.3f;
                    setPivotX(Math.max(edgePadding, Math.min(newPivotX, lastWidth - edgePadding)));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cancels a long press that has not fired yet and clears the long-press state so
                // later moves no longer drag the pivot.
                longPressHandler.removeCallbacksAndMessages(null);
                if (longPressed) {
                    setShadowVisible(false); // long press shadow disappear
                }
                longPressed = false;
                break;
        }
        return true;
    }

    /**
     * Set views to animate alpha on scale
     */
    public void setAlphaView(View... views) {
        if (views != null) {
            for (View view : views) {
                alphaViews.add(view);
            }
        }
    }

    public void setFrameView(View view) {
        frameView = view;
    }

    public void setShadowView(View view) {
        shadowView = view;
    }

    public void setStreamPanelView(View view) {
        streamPanelView = view;
    }

    // Inner class for handling visibility/padding messages
    class VisibilityHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            boolean isFullScreen = Float.compare(1.0f, getScaleX()) == 0;
            switch (msg.what) {
                // Sent at animation start: shows every child and removes the panel padding so the
                // fading children are visible during the animation.
                case MSG_VIDEO_SHOW_VERTICAL:
                    for (View child : alphaViews) {
                        child.setVisibility(VISIBLE);
                    }
                    if (streamPanelView != null) {
                        streamPanelView.setPadding(0, 0, 0, 0);
                    }
                    break;
                // Sent at animation end: reads the final scale and applies the same visibility and
                // padding rules as applyScale, leaving alpha to the animators.
                case MSG_VIDEO_SHOW_LANDSCAPE:
                    if (streamPanelView != null) {
                        int padding = isFullScreen ? 0 : minPadding;
                        streamPanelView.setPadding(padding, padding, padding, padding);
                    }
                    if (frameView != null) {
                        frameView.setVisibility(isFullScreen ? GONE : VISIBLE);
                    }
                    for (View child : alphaViews) {
                        child.setVisibility(isFullScreen ? VISIBLE : INVISIBLE);
                    }
                    break;
            }
        }
    }

    // Listener for scale animation start and end
    private class ScaleAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            touchEnabled = true;
            visibilityHandler.sendEmptyMessage(MSG_VIDEO_SHOW_LANDSCAPE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            touchEnabled = false;
            visibilityHandler.sendEmptyMessage(MSG_VIDEO_SHOW_VERTICAL);
        }
    }
}
