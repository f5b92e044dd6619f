/*
 * Frame that draws a white rounded card with a soft shadow behind its single child; the base popup
 * window wraps its content in it. setContentView replaces any previous child, onMeasure sizes the
 * card to the measured bounds, and onDraw paints it.
 */
package com.misalor.streaming.ui.homeview.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.misalor.streaming.R;
import com.misalor.streaming.util.AppUtils;

public class ShadowContainerLayout extends FrameLayout {

    private Paint mPaint;
    private RectF mRoundRect = new RectF();
    private int mPadding;

    public ShadowContainerLayout(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        // ViewGroups skip onDraw by default; this turns it back on so the card gets painted.
        setWillNotDraw(false);
        int elevate = AppUtils.dpToPx(context, 2);
        int roundBounds = AppUtils.dpToPx(context, 8);
        mPadding = roundBounds;
        Resources res = getResources();
        int shadowColor = res.getColor(R.color.black_opacity_10);
        int strokeColor = res.getColor(R.color.white);
        mPaint = new Paint();
        mPaint.setColor(strokeColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShadowLayer(12, 12, 12, shadowColor);
        // Software rendering for this view lets the paint's shadow layer show around the rounded
        // rectangle.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onDraw runs before the children are drawn, so the card sits behind the content; the
        // corner radius is 20 dp.
        canvas.drawRoundRect(mRoundRect, AppUtils.dpToPx(getContext(), 20), AppUtils.dpToPx(getContext(), 20), mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();
        // The card starts mPadding - 2 px from the top, for example 14 px when 8 dp is 16 px, and
        // fills the rest of the measured width and height.
        mRoundRect.set(0, mPadding - 2, w, h);
    }

    public void setContentView(View view) {
        removeAllViews();
        addView(view);
    }
}
