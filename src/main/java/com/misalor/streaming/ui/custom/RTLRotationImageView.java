/*
 * Image view that rotates itself 180 degrees when AppUtils reports a right-to-left layout; the
 * check runs only once, in the constructor, so later direction changes do not update it.
 */
package com.misalor.streaming.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.misalor.streaming.util.AppUtils;

public class RTLRotationImageView extends AppCompatImageView {

    public RTLRotationImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        applyRtlRotation();
    }

    private void applyRtlRotation() {
        if (AppUtils.isRtlLayout()) {
            setRotation(180);
        }
    }

}
