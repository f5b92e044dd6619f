/*
 * Base for anchored popups: the window draws its content inside a ShadowContainerLayout, closes on
 * any touch outside it, and reports closing through a PopupListener. Calls must come in order:
 * setAnchorView registers the view to reveal before showAtAnchor runs, and showAtAnchor then shows
 * that view, marks the anchor selected and places the window. Dismiss clears the selection,
 * notifies the listener and hides the registered view 100 ms later. Subclasses fill in the content
 * and use the listener field to report mode and option choices.
 */
package com.misalor.streaming.ui.homeview.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;

public abstract class BasePopupWindow extends PopupWindow {

    private final static String TAG = BasePopupWindow.class.getSimpleName();
    /**
     * Set by setListener and may stay null; dismiss checks for null before calling it.
     */
    protected PopupListener listener;
    /**
     * The anchor passed to the latest showAtAnchor call; dismiss unselects it, so dismiss expects
     * a show to have happened first.
     */
    private View selectedView;
    private Context context;
    /**
     * Made visible when the popup is shown and hidden after it is dismissed; it is set only
     * through setAnchorView and is read without a null check in showAtAnchor.
     */
    private View hiddenView;
    /**
     * Wraps whatever setContentView receives, so every subclass's content gets the rounded shadow
     * background.
     */
    private ShadowContainerLayout shadowContainerLayout;

    public BasePopupWindow(Context context, int width, int height) {
        super(width, height);
        this.context = context;
        shadowContainerLayout = new ShadowContainerLayout(context);
        setOutsideTouchable(true);
        setShadowMargin(context.getResources().getDimensionPixelSize(R.dimen.dimen_24dp));
        // Outside touches are enabled above, so a touch outside the window reaches this
        // interceptor as ACTION_OUTSIDE; the interceptor dismisses the popup and consumes the
        // event, while any other event returns false so normal handling continues.
        setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Set {@link PopupListener} object
     */
    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    public void setShadowMargin(int margin) {
    }

    public void setAnchorView(View v) {
        this.hiddenView = v;
    }

    @Override
    public void dismiss() {
        selectedView.setSelected(false);
        super.dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
        // The no-argument Handler is bound to the calling thread's looper, so dismiss must run on
        // a looper thread such as the main thread; the registered view goes to GONE only 100 ms
        // after the window has closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hiddenView != null) {
                    hiddenView.setVisibility(View.GONE);
                }
            }
        }, 100);
    }

    /**
     * Show at anchor
     *
     * @param xOffset x offset
     * @param yOffset y offset
     */
    public void showAtAnchor(View parent, View anchor, int xOffset, int yOffset) {
        hiddenView.setVisibility(View.VISIBLE);
        selectedView = anchor;
        anchor.setSelected(true);
        Rect displayFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(displayFrame);

        int displayWidth = displayFrame.right - displayFrame.left;

        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int x = loc[0] + xOffset;
        if (getWidth() + x > displayWidth) x = loc[0] + anchor.getWidth() - getWidth();
        if (x < displayFrame.left) x = loc[0];
        RkLog.debug(TAG, "loc[0] : " + loc[0]);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        RkLog.debug(TAG, "dm.widthPixels : " + dm.widthPixels);
        RkLog.debug(TAG, "dm.heightPixels : " + dm.heightPixels);
        int modeWidth = getWidth();
        RkLog.debug(TAG, "modeWidth : " + modeWidth);
        int modeHeight = getHeight();
        RkLog.debug(TAG, "modeHeight : " + modeHeight);
        int x1 = loc[0] + xOffset;
        RkLog.debug(TAG, "loc[1] : " + loc[1]);
        RkLog.debug(TAG, "displayFrame.top : " + displayFrame.top);

        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        RkLog.debug(TAG, "statusBarHeight : " + statusBarHeight);
        // Horizontally centered on screen, offset from the top of the visible frame
        showAtLocation(anchor, Gravity.NO_GRAVITY, (dm.widthPixels - modeWidth) / 2, displayFrame.top + yOffset);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Whatever drawable is passed in, the window gets a new empty ColorDrawable, so the
        // visible background comes from the shadow container.
        super.setBackgroundDrawable(new ColorDrawable());
    }

    @Override
    public void setContentView(View view) {
        // A null view is ignored; otherwise the view replaces any earlier content in the shared
        // container, and the container, not the view, becomes the window's content.
        if (view != null) {
            shadowContainerLayout.setContentView(view);
            super.setContentView(shadowContainerLayout);
        }
    }

    public interface PopupListener {

        /**
         * Called when mode selection changed
         */
        void onModeSelected(int position, String type, String mode);

        /**
         * Called when option selection changed
         */
        void onOptionChanged(String type, boolean isChecked);

        /**
         * Called when popup window dismissed
         */
        void onDismiss();

    }
}
