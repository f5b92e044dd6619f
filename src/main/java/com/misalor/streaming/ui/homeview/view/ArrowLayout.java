/*
 * Draws a white filled triangle, 14dp wide and 8dp tall, at the view's top-left corner with a soft
 * shadow. Because it is drawn in onDraw, it sits above the frame's background and beneath its
 * children. Paints and sizes are set once during construction, and each draw builds the path and
 * paints it.
 */
package com.misalor.streaming.ui.homeview.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.misalor.streaming.R;
import com.misalor.streaming.util.AppUtils;

public class ArrowLayout extends FrameLayout {

    private Paint outerShadowPaint;
    private Paint arrowPaint;
    private Path arrowPath = new Path();

    private int arrowWidth;
    private int arrowHeight;

    public ArrowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaints(context);
    }

    private void initPaints(Context context) {
        // FrameLayout skips onDraw by default; without this the triangle never appears.
        setWillNotDraw(false);
        arrowHeight = AppUtils.dpToPx(context, 8.0f);
        arrowWidth = AppUtils.dpToPx(context, 14.0f);

        Resources res = getResources();
        int shadowColor = res.getColor(R.color.black_opacity_10);

        outerShadowPaint = new Paint();
        outerShadowPaint.setColor(res.getColor(R.color.white));
        outerShadowPaint.setStyle(Paint.Style.FILL);
        outerShadowPaint.setShadowLayer(12f, 12f, 12f, shadowColor);
        // Shadow layers on shapes need software rendering; the later call with arrowPaint replaces
        // this layer paint.
        setLayerType(LAYER_TYPE_SOFTWARE, outerShadowPaint);

        arrowPaint = new Paint();
        arrowPaint.setColor(res.getColor(R.color.white));
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setShadowLayer(3f, 0, -3f, shadowColor);
        setLayerType(LAYER_TYPE_SOFTWARE, arrowPaint);
    }

    /**
     * Apex at (arrowWidth/2, 0) and base along y = arrowHeight. At density 2 that is a 28px-wide
     * base at y 16 with the apex at x 14.
     */
    private void buildArrowPath() {
        int w = arrowWidth/2;
        arrowPath.moveTo(w, 0f);
        arrowPath.lineTo(0f, arrowHeight);
        arrowPath.lineTo(arrowWidth, arrowHeight);
        arrowPath.lineTo(w, 0f);
        arrowPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        buildArrowPath();
        canvas.drawPath(arrowPath, arrowPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
