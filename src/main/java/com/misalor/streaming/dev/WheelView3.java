/*
 * Draws an on-screen joystick: a circular pad, a thumb that follows the finger, tick lines and
 * L/R/F/B labels. onMeasure sets the center and radius from the view size. Touch events move the
 * thumb, which is clamped to the circle, and recompute an angle, a strength from 0 to 100 and one
 * of eight direction sectors, then report them to an optional JoystickListener. On release or
 * cancel, the listener receives a final direction of -1, then onEnd, and the thumb snaps back to
 * the center. The angle field is shared between touch handling and drawing, because drawTicks
 * reuses it as a loop value.
 */
package com.misalor.streaming.dev;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.util.AppUtils;

public class WheelView3 extends View {
    private static final String TAG = WheelView3.class.getSimpleName();

    /**
     * onMove fires on every move event with the newly computed sector. onDirectionChanged fires
     * only when the sector changes while strength is above 50, and again with -1 on release.
     */
    public interface JoystickListener {
        public void onStart();
        public void onMove(WheelView3 joystickView, double angle, double strength, int direction);
        public void onDirectionChanged(WheelView3 joystickView, double angle, double strength, int direction);
        public void onEnd();
    }

    private JoystickListener listener;
    /**
     * Last sector reported through onDirectionChanged; -1 means none, both at rest and after
     * release.
     */
    private int direction = -1;
    private PointF center = new PointF();
    private PointF thumbPosition = new PointF();
    private float radius;
    private float thumbRadius;
    private boolean enabled = true;
    private Paint fillPaint;
    private Paint thumbPaint;
    /**
     * Distance of the thumb from the center as a percentage of radius, from 0 to 100 after
     * clamping.
     */
    private double strength = 0;
    private double angle = 0;
    private Drawable backgroundDrawable = null;
    private Drawable thumbDrawable = null;

    private Paint textPaint;
    private int textSize;

    public WheelView3(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    // Maps an angle in degrees to one of 8 sectors (0..7), or -1 for none
    private static int directionFromAngle(final double angle) {
        // Sectors are 45 degrees wide and centered on multiples of 45. For example, 30 gives 1,
        // 100 gives 2, -90 gives 6 and 170 gives 4. Any value outside -180..180 gives -1.
        if (angle >= 0 && angle < 22.5 ||
                angle < 0 && angle > -22.5) {
            return 0;
        } else if (angle >= 22.5 && angle < 67.5) {
            return 1;
        } else if (angle >= 67.5 && angle < 112.5) {
            return 2;
        } else if (angle >= 112.5 && angle < 157.5) {
            return 3;
        } else if (angle >= 157.5 && angle <= 180 ||
                angle >= -180 && angle < -157.5) {
            return 4;
        } else if (angle >= -157.5 && angle < -112.5) {
            return 5;
        } else if (angle >= -112.5 && angle < -67.5) {
            return 6;
        } else if (angle >= -67.5 && angle < -22.5) {
            return 7;
        } else {
            return -1;
        }
    }

    private void drawTicks(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x60000000);
        int count = 8;
        for (int i = 0; i < count; i++) {
            // Solid lines at 0, 45, ..., 315 degrees. The angle field serves as the loop value, so
            // after a draw it holds 337.5, the last dashed-line angle.
            angle = i * (360f / count);
            final Point point = new Point(
                    (int) (center.x + radius * Math.cos(Math.toRadians(angle))),
                    (int) (center.y + radius * Math.sin(Math.toRadians(angle))));
            canvas.drawLine(center.x, center.y, point.x, point.y, paint);
        }
        paint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 5));
        paint.setColor(0xFFE95365);
        paint.setStrokeWidth(2f);
        for (int i = 0; i < count; i++) {
            // Dashed red lines offset by 22.5 degrees fall on the borders between
            // directionFromAngle's sectors. Because both sets are symmetric, screen y pointing
            // down does not change their placement.
            angle = (i * (360f / count)) + 22.5;
            final Point point = new Point(
                    (int) (center.x + radius * Math.cos(Math.toRadians(angle))),
                    (int) (center.y + radius * Math.sin(Math.toRadians(angle))));
            canvas.drawLine(center.x, center.y, point.x, point.y, paint);
        }
    }

    private void drawLabels(Canvas canvas) {
        final Rect textBounds = new Rect();

        textPaint.getTextBounds("L", 0, 1, textBounds);
        // Each label sits 40 px inside the circle edge. Adding half the glyph height to center.y
        // centers the baseline text vertically on the horizontal axis.
        canvas.drawText("L", center.x - radius + 40, center.y + textBounds.height() / 2, textPaint);

        textPaint.getTextBounds("R", 0, 1, textBounds);
        canvas.drawText("R", center.x + radius - textBounds.width() - 40, center.y + textBounds.height() / 2, textPaint);

        textPaint.getTextBounds("F", 0, 1, textBounds);
        canvas.drawText("F", center.x - (textBounds.width() / 2 + textBounds.width() / 8), center.y - radius + textBounds.height() + 40, textPaint);

        textPaint.getTextBounds("B", 0, 1, textBounds);
        canvas.drawText("B", center.x - (textBounds.width() / 2 + textBounds.width() / 8), center.y + radius - 40, textPaint);
    }

    public static String directionName(final int direction) {
        // Any value outside 0..7, including -1, keeps the center name.
        String name = "DIRECTION_CENTER";
        switch (direction) {
        case 0:
            name = "DIRECTION_LEFT";
            break;
        case 1:
            name = "DIRECTION_LEFT_UP";
            break;
        case 2:
            name = "DIRECTION_UP";
            break;
        case 3:
            name = "DIRECTION_UP_RIGHT";
            break;
        case 4:
            name = "DIRECTION_RIGHT";
            break;
        case 5:
            name = "DIRECTION_RIGHT_DOWN";
            break;
        case 6:
            name = "DIRECTION_DOWN";
            break;
        case 7:
            name = "DIRECTION_DOWN_LEFT";
            break;
        }
        return name;
    }

    private void initView(Context context, AttributeSet attrs) {
        // The thumb radius is also subtracted from the pad radius in onMeasure, so the thumb
        // circle stays inside the view.
        thumbRadius = AppUtils.dpToPx(context, 25.0F);
        final Resources res = getResources();
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);
        fillPaint.setColor(res.getColor(R.color.white_opacity_20));

        thumbPaint = new Paint();
        thumbPaint.set(fillPaint);
        thumbPaint.setColor(0x55FF0000);

        textSize = AppUtils.dpToPx(context, 19.0F);
        textPaint = new Paint();
        textPaint.setColor(res.getColor(R.color.white));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setShadowLayer(5, 0, 0, res.getColor(R.color.black_opacity_30));
        // Renders the whole view in a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, textPaint);

        if (attrs != null) {
            final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.WheelView3);
            if (array != null) {
                // Reads the first two attributes of the WheelView3 styleable by index as the
                // background and thumb drawables. The default -1 and any id that is not positive
                // leave them null, which selects the plain circle drawing.
                final int backgroundId = array.getResourceId(0, -1);
                final int thumbId = array.getResourceId(1, -1);
                if (backgroundId > 0) {
                    backgroundDrawable = getResources().getDrawable(backgroundId);
                }
                if (thumbId > 0) {
                    thumbDrawable = getResources().getDrawable(thumbId);
                }
                array.recycle();
            }
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    private void notifyEnd() {
        // Clears the stored sector first, so that the next press reports a direction change again
        // as soon as strength passes 50.
        direction = -1;
        if (listener != null) {
            listener.onDirectionChanged(this, 0, 0, -1);
        }
        if (listener != null) {
            listener.onEnd();
        }
    }

    private void resetJoystick(final MotionEvent event) {
        thumbPosition.set(center);
        direction = -1;
        angle = 0;
        strength = 0;
        invalidate();
    }

    private void updatePosition(final MotionEvent event) {
        thumbPosition.x = event.getX();
        thumbPosition.y = event.getY();
        // For example, with center (300,300) and radius 200, a touch at (600,300) gives d = 300,
        // so x becomes 300*200/300+300 = 500, on the rim.
        float d = (float) Math.sqrt((thumbPosition.x - center.x) * (thumbPosition.x - center.x)
                + (thumbPosition.y - center.y) * (thumbPosition.y - center.y));
        if (d > radius) {
            thumbPosition.x = (thumbPosition.x - center.x) * radius / d + center.x;
            thumbPosition.y = (thumbPosition.y - center.y) * radius / d + center.y;
        }
        // Angle of the vector from the thumb towards the center
        angle = Math.atan2(center.y - thumbPosition.y, center.x - thumbPosition.x);

        strength = Math.sqrt((thumbPosition.x - center.x) * (thumbPosition.x - center.x)
                + (thumbPosition.y - center.y) * (thumbPosition.y - center.y)) * 100 / radius;
        // The angle is converted from radians only for sector lookup; the listener receives
        // radians. A thumb left of center gives atan2(0, positive) = 0, which is sector 0,
        // DIRECTION_LEFT. A thumb above center gives 90 degrees, which is sector 2, DIRECTION_UP.
        final int newDirection = directionFromAngle(Math.toDegrees(angle));
        if (listener != null) {
            listener.onMove(this, angle, strength, newDirection);
        }
        // Radius 200 and a thumb 120 px out give strength 60, so a new sector is reported. At 80
        // px (40), the sector is only passed to onMove.
        if (newDirection != direction && strength > 50) {
            direction = newDirection;
            RkLog.error(TAG, "Direction = " + directionName(direction));
            if (listener != null) {
                listener.onDirectionChanged(this, angle, strength, direction);
            }
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // The fill circle is always drawn; a background drawable is stretched over the circle's
        // bounding square on top of it.
        if (backgroundDrawable == null) {
            canvas.drawCircle(center.x, center.y, radius, fillPaint);
        } else {
            canvas.drawCircle(center.x, center.y, radius, fillPaint);
            backgroundDrawable.setBounds((int) (center.x - radius), (int) (center.y - radius),
                    (int) (center.x + radius), (int) (center.y + radius));
            backgroundDrawable.draw(canvas);
        }
        // With no thumb drawable, the thumb is a translucent red circle of thumbRadius.
        if (thumbDrawable == null) {
            canvas.drawCircle(thumbPosition.x, thumbPosition.y, thumbRadius,
                    thumbPaint);
        } else {
            thumbDrawable.setBounds((int) (thumbPosition.x - thumbRadius), (int) (thumbPosition.y - thumbRadius),
                    (int) (thumbPosition.x + thumbRadius), (int) (thumbPosition.y + thumbRadius));
            thumbDrawable.draw(canvas);
        }
        // Ticks and labels are drawn last, so they lie over the thumb.
        drawTicks(canvas);
        drawLabels(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the spec sizes as given and puts the thumb back at the center on every measure
        // pass. For example, with a 600x400 spec and a thumbRadius of 50 px, the center is
        // (300,200) and the radius is 400/2 - 50 = 150.
        final float w = MeasureSpec.getSize(widthMeasureSpec);
        final float h = MeasureSpec.getSize(heightMeasureSpec);
        center.x = w / 2;
        center.y = h / 2;
        final float size = Math.min(w, h);
        thumbPosition.set(center);
        radius = (size / 2) - thumbRadius;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // While disabled, touches are still consumed but ignored.
        if (!enabled) {
            return true;
        }
        // Keeps a scrolling parent from taking over the drag; the lock is released only on up or
        // cancel.
        getParent().requestDisallowInterceptTouchEvent(true);
        final int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Falls through into the move case on purpose, so the first touch also places the
            // thumb and reports a move.
            notifyStart();
        case MotionEvent.ACTION_MOVE:
            updatePosition(event);
            break;
        case MotionEvent.ACTION_UP:
            // The end is reported before resetting, so listeners see -1 and onEnd while the thumb
            // is still at the release point; up and cancel are handled the same way.
            notifyEnd();
            resetJoystick(event);
            getParent().requestDisallowInterceptTouchEvent(false);
            break;
        case MotionEvent.ACTION_CANCEL:
            notifyEnd();
            resetJoystick(event);
            getParent().requestDisallowInterceptTouchEvent(false);
            break;
        default:
            break;
        }

        return true;
    }

    public void setJoystickListener(final JoystickListener listener) {
        this.listener = listener;
    }
}
