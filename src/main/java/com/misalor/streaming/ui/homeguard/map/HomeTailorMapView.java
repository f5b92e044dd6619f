/*
 * Draws a robot map as a zoomable, pannable and rotatable view, with section outlines, a station
 * marker, a robot marker and location pins that the user taps to pick a destination, select a pin
 * or delete one. Map bytes go to MapParser, which is sized to the view, so data that arrives
 * before layout is held until onLayout. A single Matrix holds pan, zoom and rotation. Section
 * shapes are drawn through it with canvas.concat, while pins are mapped through it point by point
 * so they keep a fixed pixel size, and taps are hit-tested against rects recorded during the last
 * draw. The MapMode value decides what is drawn, how a tap is read and which code the
 * LocationCallback receives.
 */
package com.misalor.streaming.ui.homeguard.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.content.ContextCompat;

import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.network.http.data.HometailorData;
import com.misalor.streaming.network.http.data.LocateData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Touch input is ignored, and nothing beyond the background is drawn, while mode is NONE or no map
 * has been parsed.
 */
public class HomeTailorMapView extends View {

    private static final String TAG = HomeTailorMapView.class.getSimpleName();

    /**
     * The pin at list position i uses the icon at index i, so each array needs one entry per drawn
     * pin; both hold four.
     */
    private static int[] normalIconIds = {R.drawable.rk_homeguard_ic_destination_selcect_nor_01, R.drawable.rk_homeguard_ic_destination_selcect_nor_02,
            R.drawable.rk_homeguard_ic_destination_selcect_nor_03, R.drawable.rk_homeguard_ic_destination_selcect_nor_04};

    /**
     * Used in place of the normal icon only in EDIT mode, for a pin whose selected flag is set.
     */
    private static int[] disabledIconIds = {R.drawable.rk_homeguard_ic_destination_selcect_dis_01, R.drawable.rk_homeguard_ic_destination_selcect_dis_02,
            R.drawable.rk_homeguard_ic_destination_selcect_dis_03, R.drawable.rk_homeguard_ic_destination_selcect_dis_04};

    /**
     * Starts as NONE; initMapData2 turns it into NORMAL on the first map, and setMode can change
     * it at any time.
     */
    private MapMode mode = MapMode.NONE;

    /**
     * Created lazily by the first initMapData2 call and reused for later maps; it stays null until
     * then, which onDraw and onTouchEvent check.
     */
    private MapParser mapModel;
    private int viewWidth;
    private int viewHeight;
    /**
     * Running total of the vertical shifts applied in onLayout when the height changes; it moves
     * the zoom pivot and the home position used by clampToBounds.
     */
    private int offsetY;
    /**
     * touchX and touchY hold the picked destination in map coordinates, taken from the inverse of
     * matrix, and drawIcon maps them back to the screen.
     */
    private float touchX;
    private float touchY;
    /**
     * While true the destination pin is drawn and the robot marker is hidden.
     */
    private boolean destinationVisible;
    private boolean scaling;

    /**
     * Total zoom factor, held between 0.7 and 3 by onScale and reset to 1 for each new map;
     * clampToBounds treats 1 or less as not zoomed in.
     */
    private float scale = 1.0f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Set to (0, 0, width, height) in onLayout; its centre is the pivot for rotation and, shifted
     * by offsetY, for zoom.
     */
    private RectF viewRect = new RectF();
    /**
     * Screen-space rect of the map as computed by the last clampToBounds call.
     */
    private RectF mapBounds = new RectF();
    /**
     * Maps map coordinates to view pixels; screenToMap inverts it to read taps.
     */
    private Matrix matrix = new Matrix();

    /**
     * Stays null until setRobokingData receives non-empty data; saveLocationPoint reads it, so
     * that call must come first.
     */
    private LocationPoint robotPoint;
    private LocationPoint stationPoint;

    /**
     * List order matters: the position selects the icon, setLocationPoint matches by position, and
     * taps scan from the end.
     */
    private List<LocationPoint> locationPoints = new ArrayList<>();
    // A map set before the first layout, parsed once the view has a size
    private byte[] pendingMapData;

    private com.misalor.streaming.ui.homeguard.map.HomeTailorMapView.LocationCallback callback;

    public HomeTailorMapView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public HomeTailorMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs inside drawOverlays after canvas.concat, so the station position is in map space. The
     * icon sits left of the station by its own width plus half the converted size used for the
     * robot icon, and is turned by theta around the station position.
     */
    private void drawStation(Canvas canvas) {
        if (stationPoint != null) {
            float[] pos = mapModel.toMapCoordinates(stationPoint.posX, stationPoint.posY);
            int width = mapModel.convertDimension(dimenPx(R.dimen.dimen_25dp));
            int height = mapModel.convertDimension(dimenPx(R.dimen.dimen_25dp));
            drawScaledBitmap(canvas, R.drawable.ic_robot_streaming_homeguard_departure_nor, width, height, pos[0], pos[1], pos[0] - width - (mapModel.convertDimension(111) / 2f),
                    pos[1] - (height / 2f), stationPoint.theta);
        }
    }

    /**
     * Runs the view point through the inverse of matrix, undoing pan, zoom and rotation, so the
     * result can be compared with the parser's shapes.
     */
    private float[] screenToMap(float posX, float posY) {
        float[] touch = {posX, posY};
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapPoints(touch);
        return touch;
    }

    private int dimenPx(int id) {
        return getContext().getResources().getDimensionPixelSize(id);
    }

    private void init() {
        setFocusable(true);
        setBackgroundColorRes(R.color.color_hometailor_normal_bg);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Resets zoom and matrix so each new map starts at its home position. A mode other than NONE
     * is kept, so a map reload does not leave EDIT or DELETE.
     */
    private void initMapData2(byte[] data) {
        RkLog.debug(TAG, "initMapData() dataView : " + data);
        if (data == null) {
            return;
        }

        this.scale = 1.0f;
        matrix.reset();
        if (mapModel == null) {
            mapModel = new MapParser();
        }
        mapModel.setMapData(data, viewWidth, viewHeight);
        this.mode = mode == MapMode.NONE ? MapMode.NORMAL : mode;

        invalidate();
    }

    // The point and its 3px neighbours must lie inside a section and outside every sub-section.
    private boolean isInsideArea(int x, int y) {
        // With no sections at all, no tap can count as inside.
        List<MapParser.MapShape> sectionList = mapModel.sectionShapes;
        if (sectionList == null || sectionList.isEmpty()) {
            return false;
        }
        // The first section that holds all five points decides. For example, (100, 100) inside a
        // section still fails if any sub-section contains (103, 100).
        for (MapParser.MapShape shape : sectionList) {
            if (shape.region.contains(x, y) && shape.region.contains(x - 3, y) && shape.region.contains(x + 3, y)
                    && shape.region.contains(x, y - 3) && shape.region.contains(x, y + 3)) {
                List<MapParser.MapShape> subSectionList = mapModel.subSectionShapes;
                if (subSectionList != null && !subSectionList.isEmpty()) {
                    for (MapParser.MapShape shape2 : subSectionList) {
                        if (shape2.region.contains(x, y) || shape2.region.contains(x - 3, y)
                                || shape2.region.contains(x + 3, y) || shape2.region.contains(x, y - 3)
                                || shape2.region.contains(x, y + 3)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the rotation back from the matrix as atan2(skewX, scaleX), rounded to whole degrees,
     * and remaps it to 0, 90, 180 or 270. After one rotateMap, scaleX is about 0 and skewX is
     * minus the scale, so atan2 gives -90, which becomes 90; after three turns atan2 gives 90,
     * which becomes 270.
     */
    private float getRotationAngle() {
        if (matrix == null) {
            return 0;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float rotate = (float) (Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI)));
        if (Float.compare(rotate, -90f) == 0) {
            rotate = 90f;
        } else if (Float.compare(rotate, -180f) == 0) {
            rotate = 180f;
        } else if (Float.compare(rotate, 90f) == 0) {
            rotate = 270f;
        }
        return rotate;
    }

    private void setBackgroundColorRes(int resId) {
        setBackgroundColor(ContextCompat.getColor(getContext(), resId));
    }

    /**
     * Draws in screen space at the pin's mapped position, 1dp right and 44dp up, so the badge
     * keeps its size at any zoom. The rect it stores in deleteRect is what onSingleTapUp tests in
     * DELETE mode.
     */
    private void drawDeleteIcon(Canvas canvas, float posX, float posY, LocationPoint locationPoint) {
        float[] point = {posX, posY};
        matrix.mapPoints(point);
        Paint paint = new Paint();

        int width = dimenPx(R.dimen.dimen_23dp);
        int height = dimenPx(R.dimen.dimen_23dp);

        Bitmap iconLocation = BitmapFactory.decodeResource(getResources(), R.drawable.rk_homeguard_btn_destination_select_del);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(iconLocation, width, height, true);
        RectF rect = new RectF(0, 0, width, height);
        Matrix iconMatrix = new Matrix();
        iconMatrix.postTranslate(point[0] + dimenPx(R.dimen.dimen_1dp), point[1] - dimenPx(R.dimen.dimen_44dp));
        iconMatrix.mapRect(rect);
        if (locationPoint != null) {
            locationPoint.deleteRect = rect;
        }
        canvas.drawBitmap(scaledBitmap, iconMatrix, paint);
    }

    /**
     * Drawn before the canvas is transformed, so the grid path stays in view coordinates and does
     * not pan, zoom or rotate; it shows only in EDIT and DELETE.
     */
    private void drawSelectedPath(Canvas canvas) {
        if (mapModel.gridShape != null && (this.mode == MapMode.EDIT || this.mode == MapMode.DELETE)) {
            canvas.drawPath(mapModel.gridShape.path, mapModel.gridShape.paint);
        }
    }

    /**
     * save and restore limit the matrix to these draws, so the pins drawn later are positioned by
     * hand. Sub-sections come after sections so they paint on top, and the robot comes last.
     */
    private void drawOverlays(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        drawPaths(canvas, mapModel.sectionShapes);
        drawPaths(canvas, mapModel.subSectionShapes);
        drawStation(canvas);
        drawRobot(canvas);
        canvas.restore();
    }

    private void drawPaths(Canvas canvas, List<MapParser.MapShape> shapes) {
        if (shapes != null) {
            for (MapParser.MapShape shape : shapes) {
                canvas.drawPath(shape.path, shape.paint);
            }
        }
    }

    /**
     * Each pin is converted with toMapCoordinates, then drawIcon maps it to the screen. The
     * destination pin is drawn last and with no LocationPoint, so it records no hit rect and keeps
     * full opacity.
     */
    private void drawLocationIcons(Canvas canvas) {
        if (locationPoints != null && !locationPoints.isEmpty()) {
            for (int i = 0; i < locationPoints.size(); i++) {
                LocationPoint point = locationPoints.get(i);
                int iconResId = (this.mode == MapMode.EDIT && point.selected) ? HomeTailorMapView.disabledIconIds[i] : HomeTailorMapView.normalIconIds[i];
                float[] pos = mapModel.toMapCoordinates(point.posX, point.posY);
                drawIcon(canvas, iconResId, pos[0], pos[1], point);

                if (this.mode == MapMode.DELETE) {
                    drawDeleteIcon(canvas, pos[0], pos[1], point);
                }
            }
        }
        if (destinationVisible) {
            drawIcon(canvas, R.drawable.ic_robot_streaming_homeguard_destination_02, touchX, touchY, null);
        }
    }

    /**
     * Only the anchor point goes through matrix, so the pin stays 24 by 37 dp at any zoom or
     * rotation. It is centred horizontally, and its top is placed so that its bottom edge lies
     * position_icon_difference below the point. The rect stored in iconRect is the one taps are
     * tested against.
     */
    private void drawIcon(Canvas canvas, int resId, float posX, float posY, LocationPoint locationPoint) {
        float[] point = {posX, posY};
        matrix.mapPoints(point);
        Paint paint = new Paint();

        int width = dimenPx(R.dimen.dimen_24dp);
        int height = dimenPx(R.dimen.dimen_37dp);

        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), resId);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(iconBitmap, width, height, true);

        RectF rect = new RectF(0, 0, width, height);
        Matrix iconMatrix = new Matrix();
        iconMatrix.postTranslate(point[0] - ((float) width / 2), point[1] - (height - dimenPx(R.dimen.dimen_position_icon_difference)));
        iconMatrix.mapRect(rect);
        if (locationPoint != null) {
            locationPoint.iconRect = rect;
            // Selected pins are drawn at half opacity.
            paint.setAlpha(locationPoint.selected ? 128 : 255);
        }
        canvas.drawBitmap(scaledBitmap, iconMatrix, paint);
    }

    /**
     * The robot gives way to the destination pin while one is shown.
     */
    private void drawRobot(Canvas canvas) {
        if (destinationVisible) {
            return;
        }
        if (robotPoint != null) {
            float[] pos = mapModel.toMapCoordinates(robotPoint.posX, robotPoint.posY);

            int width = mapModel.convertDimension(111);
            int height = mapModel.convertDimension(111);
            drawScaledBitmap(canvas, R.drawable.ic_robot_streaming_homeguard_nor, width, height, pos[0], pos[1], pos[0] - (width / 2f), pos[1] - (height / 2f), robotPoint.theta);

            // The view cone is drawn only when a station exists and the robot differs from it in
            // x, y or theta. The comparison is exact, so a robot reported at exactly the station
            // pose shows no cone.
            if (stationPoint != null && (Float.compare(stationPoint.posX, robotPoint.posX) != 0 ||
                    Float.compare(stationPoint.posY, robotPoint.posY) != 0 || Float.compare(stationPoint.theta, robotPoint.theta) != 0)) {

                // The cone uses the same placement rule as the station icon: left of the pivot by
                // its own width plus half the robot icon size, then turned by theta.
                int width2 = mapModel.convertDimension(154);
                int height2 = mapModel.convertDimension(387);
                drawScaledBitmap(canvas, R.drawable.ic_robot_streaming_homeguard_view, width2, height2, pos[0], pos[1], pos[0] - width2 -
                        (mapModel.convertDimension(111) / 2f), pos[1] - (height2 / 2f), robotPoint.theta);
            }
        }
    }

    /**
     * The bitmap is first moved so its top-left sits at (posX, posY). It is then scaled by the
     * parser's inverse scale about the pivot, and last rotated by angle degrees about the pivot,
     * so the pivot point stays fixed while the icon turns around it.
     */
    private void drawScaledBitmap(Canvas canvas, int resId, int width, int height, float pivotX, float pivotY, float posX, float posY, float angle) {
        Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), resId), width, height, true);
        Matrix m = new Matrix();
        m.preTranslate(posX, posY);
        m.postScale(mapModel.getInverseScale(), mapModel.getInverseScale(), pivotX, pivotY);
        m.postRotate(angle, pivotX, pivotY);
        canvas.drawBitmap(bmp, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            scaling = false;
        }

        /**
         * With scale 2.5 and a gesture factor of 1.5, the product 3.75 exceeds 3, so the factor
         * becomes 1.2 and scale ends at exactly 3.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (detector.isInProgress()) {
                float factor = detector.getScaleFactor();
                // Keep the total zoom between 0.7x and 3x.
                if (scale * factor > 3.0f) {
                    factor = 3.0f / scale;
                } else if (scale * factor < 0.7f) {
                    factor = 0.7f / scale;
                }

                scale *= factor;
                // preScale applies the zoom before the existing transform, so the pivot is read in
                // the map's own coordinates. clampToBounds is then called with zero deltas, so it
                // only corrects the edges.
                matrix.preScale(factor, factor, viewRect.centerX(), viewRect.centerY() - offsetY);
                clampToBounds(0, 0);
                invalidate();
            }
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The detector reports distance as previous minus current position, so it is negated
            // to move the map with the finger. clampToBounds receives the same distances so it can
            // undo the pan on an axis where the map already fits.
            matrix.postTranslate(-distanceX, -distanceY);
            clampToBounds(distanceX, distanceY);
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            RkLog.debug(TAG, "onSingleTapUp() e : " + e);

            float posX = e.getX();
            float posY = e.getY();
            if (getLocationPointSize() > 0) {
                // Pins are scanned from last to first, matching the draw order, so where pins
                // overlap the one drawn on top wins. Edges are tested with strict comparisons, so
                // a tap exactly on a border misses.
                for (int i = locationPoints.size() - 1; i >= 0; i--) {
                    LocationPoint point = locationPoints.get(i);
                    RectF iconLocationRect = point.iconRect;
                    RectF iconDeleteRect = point.deleteRect;

                    // EDIT has no case here, so in EDIT a tap always goes on to the destination
                    // check below.
                    switch (mode) {
                        case DELETE:
                            if ((iconDeleteRect != null && posX > iconDeleteRect.left && posX < iconDeleteRect.right && posY > iconDeleteRect.top && posY < iconDeleteRect.bottom)
                                    || (iconLocationRect != null && posX > iconLocationRect.left && posX < iconLocationRect.right && posY > iconLocationRect.top && posY < iconLocationRect.bottom)) {
                                RkLog.debug(TAG, "iconDeleteRect : " + point.index);
                                if (callback != null) {
                                    callback.onAction(2, point.index);
                                }
                                return true;
                            }
                            break;
                        case NORMAL:
                            if (iconLocationRect != null && posX > iconLocationRect.left && posX < iconLocationRect.right && posY > iconLocationRect.top && posY < iconLocationRect.bottom) {
                                RkLog.debug(TAG, "iconLocationRect : " + point.index);
                                point.selected = true;
                                if (callback != null) {
                                    callback.onAction(1, point.index);
                                }
                                invalidate();
                                return true;
                            }
                            break;
                    }
                }

                // In DELETE mode a tap that misses every pin sends code 3 and picks no
                // destination. This only happens when the list has pins; with an empty list the
                // tap goes on to the destination check.
                if (mode == MapMode.DELETE) {
                    if (callback != null) {
                        callback.onAction(3);
                    }
                    return true;
                }
            }

            // isInsideArea takes the map point truncated to int, while the stored destination
            // keeps the float values.
            float[] pointF = screenToMap(e.getX(), e.getY());
            float posX2 = pointF[0];
            float posY2 = pointF[1];

            if (isInsideArea((int) posX2, (int) posY2)) {
                destinationVisible = true;
                touchX = posX2;
                touchY = posY2;

                // The callback receives the destination in the parser's screen coordinates, not in
                // view pixels.
                float[] screenPoint = mapModel.toScreenCoordinates(posX2, posY2);
                if (mode == MapMode.NORMAL) {
                    // In NORMAL mode with four or more pins, the destination is cleared again at
                    // once and code 4 is sent; otherwise the pin stays and code 0 is sent.
                    if (getLocationPointSize() >= 4) {
                        resetTouch();
                        if (callback != null) {
                            callback.onAction(4, screenPoint[0], screenPoint[1]);
                        }
                    } else {
                        invalidate();
                        if (callback != null) {
                            callback.onAction(0, screenPoint[0], screenPoint[1]);
                        }
                    }
                } else {
                    invalidate();
                    if (callback != null) {
                        callback.onAction(0, screenPoint[0], screenPoint[1]);
                    }
                }
                return true;
            }
            // A tap outside every section, or inside a sub-section, is not consumed.
            return false;
        }
    }

    public void clearSelection() {
        if (locationPoints != null) {
            for (LocationPoint location : locationPoints) {
                location.selected = false;
            }
            invalidate();
        }
    }

    public void resetTouch() {
        destinationVisible = false;
        touchX = 0;
        touchY = 0;
        invalidate();
    }

    /**
     * Maps the parser's map rect (offsetX, offsetY, mapWidth, mapHeight) through matrix and then
     * adds a correcting translation to matrix.
     */
    public void clampToBounds(float dx, float dy) {
        float right = mapModel.offsetX + mapModel.mapWidth;
        float bottom = mapModel.offsetY + mapModel.mapHeight;
        RectF rect = new RectF(mapModel.offsetX, mapModel.offsetY, right, bottom);
        matrix.mapRect(rect);

        mapBounds.set(rect);

        PointF correction = new PointF(0, 0);
        // The home rect is the map rect shifted down by offsetY, then rotated by the current right
        // angle and scaled about the view centre. Moving the current top-left onto it cancels any
        // pan.
        if (this.scale <= 1.0f) {
            // Not zoomed in: snap the map back to its rotated and scaled home position.
            Matrix m = new Matrix();
            m.preRotate(getRotationAngle(), viewRect.centerX(), viewRect.centerY());
            m.preScale(this.scale, this.scale, viewRect.centerX(), viewRect.centerY());

            float offsetY2 = this.offsetY;
            float right2 = mapModel.offsetX + mapModel.mapWidth;
            float bottom2 = mapModel.offsetY + mapModel.mapHeight + offsetY2;

            RectF bounds = new RectF(mapModel.offsetX, mapModel.offsetY + offsetY2, right2, bottom2);
            m.mapRect(bounds);

            correction.x = bounds.left - rect.left;
            correction.y = bounds.top - rect.top;

            matrix.postTranslate(correction.x, correction.y);
            return;
        }

        // The viewport is the view's own position in its parent plus its current size.
        float left3 = getLeft();
        float top = getTop();
        float right3 = viewWidth + getLeft();
        float bottom3 = viewHeight + getTop();

        RectF viewport = new RectF(left3, top, right3, bottom3);
        // On an axis where the map fits, the correction equals the scroll delta, which cancels the
        // pan on that axis. Otherwise an edge that has come inside the viewport is pulled back to
        // it. For example, with viewport 0..1080 and map 100..2000, the map is wider and its left
        // edge is at 100, so it moves by -100.
        if (rect.width() <= viewport.width()) {
            correction.x = dx;
        } else if (rect.left > viewport.left) {
            correction.x = viewport.left - rect.left;
        } else if (rect.right < viewport.right) {
            correction.x = viewport.right - rect.right;
        }

        if (rect.height() <= viewport.height()) {
            correction.y = dy;
        } else if (rect.top > viewport.top) {
            correction.y = viewport.top - rect.top;
        } else if (rect.bottom < viewport.bottom) {
            correction.y = viewport.bottom - rect.bottom;
        }

        matrix.postTranslate(correction.x, correction.y);
    }

    /**
     * Removes every point whose index equals key; a null key removes nothing. Later points move up
     * one position, so they take on different icons.
     */
    public void removeLocationPoint(String key) {
        for (Iterator<LocationPoint> iter = locationPoints.iterator(); iter.hasNext(); ) {
            LocationPoint point = iter.next();
            if (key != null && key.equals(point.index)) {
                iter.remove();
            }
        }
        invalidate();
    }

    public String saveLocationPoint() {
        LocationPoint point = new LocationPoint(robotPoint.posX, robotPoint.posY);
        String index = "";

        // EDIT moves the first selected point to the robot position and deselects it. Otherwise a
        // new point is added with the lowest unused index; for example, "1" and "3" give "2".
        if (mode == MapMode.EDIT) {
            // If no point is selected in EDIT, nothing moves and the empty index is returned.
            for (LocationPoint location : locationPoints) {
                if (location.selected) {
                    location.posX = point.posX;
                    location.posY = point.posY;
                    location.selected = false;
                    index = location.index;
                    break;
                }
            }
        } else {
            point.index = nextLocationIndex();
            index = point.index;
            locationPoints.add(point);
        }

        // Clears the destination pin and requests a redraw in both branches.
        resetTouch();
        return index;
    }

    public int getLocationPointSize() {
        return locationPoints == null ? 0 : locationPoints.size();
    }

    /**
     * The loop ends on the first number that no point uses, which is at most the list size plus
     * one.
     */
    private String nextLocationIndex() {
        for (int n = 1; ; n++) {
            String candidate = String.valueOf(n);
            boolean used = false;
            for (LocationPoint location : locationPoints) {
                if (candidate.equals(location.index)) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                return candidate;
            }
        }
    }

    public MapMode getMode() {
        return mode;
    }

    /**
     * Returns the index of the first selected point, or an empty string when none is selected.
     */
    public String getSelectedLocationIndex() {
        String index = "";
        for (LocationPoint point : locationPoints) {
            if (point.selected) {
                index = point.index;
                break;
            }
        }
        return index;
    }

    /**
     * Draw order sets the layering: grid, then sections and markers, then pins on top. Pins record
     * their hit rects during this pass, so taps are tested against the last drawn frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mode == MapMode.NONE || mapModel == null) {
            return;
        }

        drawSelectedPath(canvas);
        drawOverlays(canvas);
        drawLocationIcons(canvas);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        RkLog.debug(TAG, "info : " + info);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        RkLog.debug(TAG, "onLayout() changed : " + changed + ", left : " + left + ", top : " + top + ", right : " + right + ", bottom : " + bottom);

        if (changed) {
            int viewWidth = right - left;
            int viewHeight = bottom - top;
            this.viewRect.set(0, 0, viewWidth, viewHeight);

            // Half of the height change, applied as a vertical shift. A height going from 1600 to
            // 1400 gives -100, so the map moves up 100 pixels and offsetY drops by 100.
            int degree = (viewHeight - this.viewHeight) / 2;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;

            // The pending copy is cleared before parsing so it is used only once. In that branch
            // the shift is not applied, because initMapData2 resets the matrix.
            if (pendingMapData != null && viewWidth > 0 && viewHeight > 0) {
                byte[] data = pendingMapData;
                pendingMapData = null;
                initMapData2(data);
            } else if (mapModel != null && viewWidth > 0 && viewHeight > 0) {
                offsetY += degree;
                mapModel.buildGrid(viewWidth, viewHeight);
                matrix.postTranslate(0, degree);
                invalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == MapMode.NONE || mapModel == null) {
            return false;
        }

        // The scale detector is called first and the gesture detector result is placed left of the
        // OR, so both detectors see every event instead of one being skipped by short-circuiting.
        boolean checked = scaleDetector.onTouchEvent(event);
        checked = gestureDetector.onTouchEvent(event) || checked;
        return checked || super.onTouchEvent(event);
    }

    /**
     * Turns the map 90 degrees clockwise about the view centre, in screen space; getRotationAngle
     * later reads this back. The rotation is applied even when no map has been parsed, as long as
     * mode is not NONE.
     */
    public void rotateMap() {
        if (mode == MapMode.NONE) {
            return;
        }
        matrix.postRotate(90, viewRect.centerX(), viewRect.centerY());
        invalidate();
    }

    public void setCallback(com.misalor.streaming.ui.homeguard.map.HomeTailorMapView.LocationCallback callback) {
        this.callback = callback;
    }

    /**
     * Matches by list position, not by the stored index string: index n updates the n-th point,
     * counting from 1. An index outside the list changes nothing. Float.parseFloat throws on a
     * null or badly formed value.
     */
    public void setLocationPoint(LocateData locateData) {
        if (locateData == null) {
            return;
        }
        int index = locateData.getIntIndex();
        for (int i = 0; i < locationPoints.size(); ++i) {
            LocationPoint point = locationPoints.get(i);
            if (index == i + 1) {
                point.posX = Float.parseFloat(locateData.X);
                point.posY = Float.parseFloat(locateData.Y);
                point.theta = Float.parseFloat(locateData.Theta);
                point.index = locateData.Index;
                break;
            }
        }
    }

    /**
     * Replaces the whole list and keeps at most the first four entries. A null list leaves the
     * current points untouched, and a parse failure partway leaves only the entries read before
     * it.
     */
    public void setLocationPointList(List<LocateData> locateDataList) {
        if (locateDataList != null) {
            locationPoints.clear();
            for (LocateData locateData : locateDataList) {
                LocationPoint point = new LocationPoint();
                point.posX = Float.parseFloat(locateData.X);
                point.posY = Float.parseFloat(locateData.Y);
                point.theta = Float.parseFloat(locateData.Theta);
                point.index = locateData.Index;
                locationPoints.add(point);
                if (locationPoints.size() >= 4) {
                    break;
                }
            }
        }
    }

    public void setMapByteData(byte[] data) {
        RkLog.debug(TAG, "setMapByteData() dataView : " + data);
        // The map is parsed only after layout has given the view a nonzero size, because the
        // parser is sized to the view; until then a copy is kept for onLayout.
        if (data != null && viewWidth != 0 && viewHeight != 0) {
            initMapData2(data);
        } else if (data != null) {
            // Cloning keeps later writes by the caller to its array from changing the map parsed
            // at layout.
            pendingMapData = data.clone();
        }
    }

    /**
     * NORMAL clears both the selection and the destination. EDIT keeps the selection, because
     * saveLocationPoint moves the selected pin. DELETE clears the selection but keeps any
     * destination. NONE only stores the mode. The field is written after the switch, but
     * invalidate only schedules a redraw, so the next draw sees the new mode.
     */
    public void setMode(MapMode mode) {
        switch (mode) {
            case NORMAL:
                setBackgroundColorRes(R.color.color_hometailor_normal_bg);
                clearSelection();
                resetTouch();
                break;
            case EDIT:
                setBackgroundColorRes(R.color.color_hometailor_edit_bg);
                invalidate();
                break;
            case DELETE:
                setBackgroundColorRes(R.color.color_hometailor_edit_bg);
                clearSelection();
                break;
        }
        this.mode = mode;
    }

    /**
     * Null or empty data is ignored. The robot point is created once and then updated in place.
     */
    public void setRobokingData(HometailorData hometailorData) {
        if (hometailorData != null && !hometailorData.isEmptyData()) {
            if (robotPoint == null) {
                robotPoint = new LocationPoint();
            }
            robotPoint.confirmedMap = hometailorData.getConfirmedMap();
            robotPoint.command = hometailorData.getCmd();
            robotPoint.posX = hometailorData.getFloatX();
            robotPoint.posY = hometailorData.getFloatY();
            robotPoint.theta = hometailorData.getFloatTheta();
        }
    }

    /**
     * Same handling as setRobokingData, applied to the station point that drawStation and the cone
     * check in drawRobot read.
     */
    public void setStationData(HometailorData hometailorData) {
        if (hometailorData != null && !hometailorData.isEmptyData()) {
            if (stationPoint == null) {
                stationPoint = new LocationPoint();
            }
            stationPoint.confirmedMap = hometailorData.getConfirmedMap();
            stationPoint.command = hometailorData.getCmd();
            stationPoint.posX = hometailorData.getFloatX();
            stationPoint.posY = hometailorData.getFloatY();
            stationPoint.theta = hometailorData.getFloatTheta();
        }
    }

    /**
     * iconRect and deleteRect are screen-space rects filled in during drawing and read by
     * onSingleTapUp; they stay null until the point has been drawn.
     */
    public static class LocationPoint {
        public String index;
        public String confirmedMap;
        public String command;
        public float posX;
        public float posY;
        public float theta;
        public boolean selected;
        public RectF deleteRect;
        public RectF iconRect;

        public LocationPoint() {
        }

        public LocationPoint(float posX, float posY) {
            this("", "", posX, posY, 0);
        }

        /**
         * Stores only position and heading; index, confirmedMap and command keep their defaults.
         */
        public LocationPoint(String confirmedMap, String command, float posX, float posY, float theta) {
            this.posX = posX;
            this.posY = posY;
            this.theta = theta;
        }
    }

    public enum MapMode {
        NONE,
        NORMAL,
        EDIT,
        DELETE
    }

    /**
     * onSingleTapUp sends code 0 with the destination coordinates, 1 with a selected pin's index,
     * 2 with a pin's index in DELETE mode, 3 with no arguments when a DELETE tap misses, and 4
     * with coordinates when NORMAL already holds four or more pins.
     */
    public interface LocationCallback {
        void onAction(int code, Object... args);
    }
}
