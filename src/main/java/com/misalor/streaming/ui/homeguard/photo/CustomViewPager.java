/*
 * Extends ViewPager with a switch that turns swiping off. It also catches IllegalArgumentException
 * thrown during touch handling, logs it and reports the event as unhandled.
 */
package com.misalor.streaming.ui.homeguard.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.misalor.streaming.RkLog;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private static final String TAG = CustomViewPager.class.getSimpleName();

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, returning false here and in onTouchEvent leaves every touch unconsumed,
        // so the pager never scrolls by swipe.
        if (pagingEnabled) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                RkLog.error(TAG, e.getMessage());
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                return super.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                RkLog.error(TAG, e.getMessage());
            }
            return false;
        }
        return false;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
