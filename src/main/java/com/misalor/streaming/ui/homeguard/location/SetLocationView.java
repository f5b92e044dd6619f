package com.misalor.streaming.ui.homeguard.location;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SetLocationView extends RelativeLayout {

    /**
     * Read once when the class loads; when true, drawing adds a shaded frame and a centre dot,
     * hides the map background, and fills debug text views.
     */
    private static final boolean DEBUG = AppConfig.getInstance().debug;
    private static final String TAG = SetLocationView.class.getSimpleName();

    private LocationCallback mCallback;

    private GestureDetector mGestureDetector;

    /**
     * Set once a tap or drop has chosen a target, and then drawRobot starts the lift or travel.
     * Cleared by a tap during travel, by setLocationPointList and by clear.
     */
    private boolean mSelectedPoint;
    /**
     * Robot-unit span that maps to the full frame height for the vertical axis and to the full
     * frame width for the horizontal axis.
     */
    private int mMaxRange = 3000;

    /**
     * Looping travel animation, replaced by each animateToPoint or animatePath call; its end
     * listener builds and starts the next lap.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * The short lift played before the first travel; kept only so it can be cancelled without its
     * end listener starting travel.
     */
    private ObjectAnimator mPrepareAnimator;
    private AccessibilityManager.AccessibilityStateChangeListener mAccessibilityListener;
    private ImageView mRobotView;
    /**
     * The robot icon on its own is mRobotWidth by mRobotHeight; the composite robot image built
     * below is mRobotViewWidth wide.
     */
    private int mRobotWidth, mRobotHeight;
    /**
     * Current target in this layout's coordinates, written by a tap or a drop and read by
     * animateToPoint.
     */
    private float mTouchX, mTouchY;
    private int mViewWidth, mViewHeight;
    private int mFramePortHeight, mFrameLandHeight, mFrameViewSize;
    /**
     * Horizontal offsets of the frame in portrait and landscape, computed from the display size.
     * They turn frame-relative drop positions into layout positions and shift restored positions
     * when the orientation has changed.
     */
    private int mFramePortLeftMargin, mFrameLandLeftMargin;
    private int mViewTopMargin, mViewBottomMargin;
    private int mLocationInfoHeight;
    private View mFrameView;
    /**
     * Frame bounds in layout coordinates, rebuilt on every draw; touches outside it are refused.
     */
    private RectF mRect;
    private ImageView mStartMarkerView, mEndMarkerView;
    private int mLocationMarkerHeight;
    private int mLocationMarkerWidth;
    private ImageView mAccessibilityView;

    private ImageView mStationView;

    private boolean mAccessibilityEnabled;
    private int mRobotViewWidth;
    private int mRobotViewHeight;
    /**
     * Rows by which the view image and the robot icon are pushed into each other when the
     * composite bitmap is drawn.
     */
    private int mRobotViewOverlapHeight;

    /**
     * True until travel begins. While true, the robot view holds the plain icon at its home spot
     * rather than the composite, so offset formulas branch on it.
     */
    private boolean mPrepare = true;
    /**
     * True for the first drawRobot after construction or resetRobot. That draw chooses between
     * resuming a saved travel, showing the last reported position, and placing the robot at home.
     */
    private boolean mIsFirstDraw = true;

    private float mDebugTouchX;
    private float mDebugTouchY;

    /**
     * Events sent here: 0 with the vertical then the horizontal robot-unit value when a target is
     * chosen, and 1 with no arguments when a tap stops a running travel.
     */
    public interface LocationCallback {
        void onEvent(int eventCode, Object... args);
    }

    public SetLocationView(Context context, AttributeSet attrs) {
        // Passes -1 as defStyleAttr; init runs from the three-argument constructor.
        this(context, attrs, -1);
    }

    public SetLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        RkLog.debug(TAG, "init");
        setFocusable(true);
        // A layout draws nothing by default; onDraw draws the frame and the robot.
        setWillNotDraw(false);
        // The detector only sees events that onTouchEvent has already found inside mRect.
        mGestureDetector = new GestureDetector(getContext(), new SingleTapListener());

        final AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        mAccessibilityEnabled = am.isEnabled();
        mAccessibilityListener = new AccessibilityManager.AccessibilityStateChangeListener() {
            @Override
            public void onAccessibilityStateChanged(boolean b) {
                RkLog.debug(TAG, "onAccessibilityStateChanged b=" + b);

                mAccessibilityEnabled = b;
                updateAccessibilityView();
                if (mAccessibilityEnabled && mRobotView != null) {
                    // Before travel, the robot view holds the plain icon, so its own origin is the
                    // robot's. Afterwards it holds the composite, where the icon is centred and
                    // sits below the view part. Example with 100dp, 50dp, 43dp and 4dp: x shifts
                    // by 25dp and y by 39dp.
                    int x = (int) ((mPrepare) ? mRobotView.getX() : mRobotView.getX() + (mRobotViewWidth - mRobotWidth) / 2);
                    int y = (int) ((mPrepare) ? mRobotView.getY() : mRobotView.getY() + (mRobotViewHeight - mRobotViewOverlapHeight));
                    updateAccessibilityPosition(x, y);
                }
            }
        };

        updateAccessibilityView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).addAccessibilityStateChangeListener(mAccessibilityListener);
        // Sizes are resolved here rather than in init, so they stay zero until the view is
        // attached; onLayout and drawing read them.
        mRobotWidth = dimenToPixel(R.dimen.dimen_50dp);
        mRobotHeight = dimenToPixel(R.dimen.dimen_50dp);

        mRobotViewWidth = dimenToPixel(R.dimen.dimen_100dp);
        mRobotViewHeight = dimenToPixel(R.dimen.dimen_43dp);

        mViewBottomMargin = dimenToPixel(R.dimen.dimen_25dp);
        mViewTopMargin = dimenToPixel(R.dimen.dimen_15dp);

        mFrameLandHeight = dimenToPixel(R.dimen.dimen_120dp);
        mFramePortHeight = dimenToPixel(R.dimen.dimen_248dp);
        mFrameViewSize = dimenToPixel(R.dimen.dimen_220dp);

        // The markers and station are child views inflated from the layout, so these lookups need
        // the children to exist by attach time.
        mStartMarkerView = findViewById(R.id.position_01);
        mEndMarkerView = findViewById(R.id.position_02);
        mLocationMarkerWidth = dimenToPixel(R.dimen.dimen_37dp);
        mLocationMarkerHeight = dimenToPixel(R.dimen.dimen_37dp);
        dimenToPixel(R.dimen.dimen_7dp);
        mStationView = findViewById(R.id.station);
        dimenToPixel(R.dimen.dimen_25dp);
        mRobotViewOverlapHeight = dimenToPixel(R.dimen.dimen_4dp);
    }

    /**
     * getDimensionPixelSize rounds the dimension to whole pixels, so every size in this class is
     * an int.
     */
    private int dimenToPixel(int resId) {
        return getContext().getResources().getDimensionPixelSize(resId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).removeAccessibilityStateChangeListener(mAccessibilityListener);
        // Removes the lift's listener before cancelling, so travel cannot begin after detach.
        cancelPrepareAnimation();

        // cancel reports onAnimationCancel to the listener, which sets its cancelled flag, so the
        // end callback does not rebuild the loop.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet.removeAllListeners();
            mAnimatorSet = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RkLog.info(TAG, "============ onDraw()");
        drawFrame(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        RkLog.debug(TAG, "onLayout() changed : " + changed + ", left : " + left + ", top : " + top + ", right : " + right + ", bottom : " + bottom);

        // The stored size changes only when the layout changed; otherwise the last values stay.
        if (changed) {
            mViewWidth = right - left;
            mViewHeight = bottom - top;
        }

        // The guide panel's height keeps the robot's home spot above it.
        View infoView = findViewById(R.id.location_guide_info);
        if (infoView != null) {
            mLocationInfoHeight = infoView.getMeasuredHeight();
        }

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        final int viewSize = mFrameViewSize;

        // Both margins are computed in either orientation by swapping the screen sides. Portrait
        // centres the frame across the short side, landscape across half the long side. Example at
        // 1080x2340 with a 660px frame: portrait (1080-660)/2 = 210, landscape (1170-660)/2 = 255.
        if (height > width) {
            mFramePortLeftMargin = (width - viewSize) / 2;
            mFrameLandLeftMargin = ((height / 2) - viewSize) / 2;
        } else {
            mFramePortLeftMargin = (height - viewSize) / 2;
            mFrameLandLeftMargin = ((width / 2) - viewSize) / 2;
        }

        RkLog.debug(TAG, "mFrameLandLeftMargin : " + mFrameLandLeftMargin);
        RkLog.debug(TAG, "mFramePortLeftMargin : " + mFramePortLeftMargin);

    }

    private void drawFrame(Canvas canvas) {
        canvas.save();
        // The frame child and its drop handler are looked up and attached once, on the first draw.
        if (mFrameView == null) {
            mFrameView = findViewById(R.id.frame);
            mFrameView.setOnDragListener(new OnDragListener() {

                @Override
                public boolean onDrag(View v, DragEvent dragEvent) {
                    // Only drops are acted on. Returning true for every event, including
                    // ACTION_DRAG_STARTED, keeps the frame receiving the rest of the drag.
                    if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
                        mAccessibilityView.setVisibility(View.INVISIBLE);
                        // Drop coordinates are relative to the frame. Adding the current
                        // orientation's left margin and the top margin turns them into layout
                        // coordinates, the same space a tap uses.
                        float x = dragEvent.getX();
                        float y = dragEvent.getY();
                        RkLog.debug(TAG, "dragEvent.getX() : " + dragEvent.getX());

                        int leftMargin = mFrameLandLeftMargin;
                        int orientation = getContext().getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            leftMargin = mFramePortLeftMargin;
                        }

                        mTouchX = x + leftMargin;
                        mTouchY = y + mViewTopMargin;
                        mSelectedPoint = true;
                        if (mCallback != null) {
                            // Reports the chosen point in robot units, the pixelToY value first.
                            mCallback.onEvent(0, pixelToY(mTouchY), pixelToX(mTouchX));
                        }

                        float startMarkerX = mAccessibilityView.getX();
                        float startMarkerY = mAccessibilityView.getY();

                        mStartMarkerView.setX(startMarkerX - mLocationMarkerWidth / 2.0f + mRobotWidth / 2.0f);
                        // The marker is raised by its height less an icon difference so its tip,
                        // not its top, lands on the point.
                        mStartMarkerView.setY(startMarkerY - (mLocationMarkerHeight - dimenToPixel(R.dimen.dimen_position_icon_difference)) + mRobotHeight / 2);
                        mStartMarkerView.setVisibility(View.VISIBLE);
                        mStartMarkerView.bringToFront();

                        mEndMarkerView.setX(mTouchX - mLocationMarkerWidth / 2.0f);
                        mEndMarkerView.setY(mTouchY - (mLocationMarkerHeight - dimenToPixel(R.dimen.dimen_position_icon_difference)));
                        mEndMarkerView.setVisibility(View.VISIBLE);
                        mEndMarkerView.bringToFront();

                        // Redraw leads to drawRobot, which now sees mSelectedPoint and starts the
                        // lift or the travel.
                        invalidate();
                    }
                    return true;
                }
            });
        }

        // Positions the robot view before mRect is rebuilt; the robot is a child view, so nothing
        // is painted onto this canvas for it.
        drawRobot(canvas);

        // These bounds are what isTouchInArea tests against; until the first draw there are none.
        mRect = new RectF(mFrameView.getLeft(), mFrameView.getTop(), mFrameView.getRight(), mFrameView.getBottom());

        if (DEBUG) {
            View mapBgView = findViewById(R.id.map_bg);
            mapBgView.setVisibility(View.GONE);

            Paint p = new Paint();
            p.setColor(getResources().getColor(R.color.black_opacity_50));
            canvas.drawRect(mRect, p);

            p = new Paint();
            p.setColor(Color.RED);
            p.setStrokeWidth(30.0f);
            canvas.drawPoint(mViewWidth / 2, mViewTopMargin + mFrameView.getHeight() / 2, p);
        }

        canvas.restore();
    }

    // Converts a vertical screen position into the robot's distance units
    private float pixelToY(float pixel) {
        // Measures the distance up from the frame's bottom edge as a fraction of frame height,
        // times mMaxRange. With height 600 and top margin 45, pixel 345 gives (645-345)/600*3000 =
        // 1500; the bottom edge gives 0 and the top edge gives mMaxRange.
        return (mFrameView.getHeight() + mViewTopMargin - pixel) / mFrameView.getHeight() * mMaxRange;
    }

    // Converts a horizontal screen position into the robot's distance units
    private float pixelToX(float pixel) {
        // Gives the signed distance from the layout's centre line, scaled by frame width, positive
        // to the right. With width 1080 and frame width 600, pixel 690 gives (690-540)/600*3000 =
        // 750.
        return (pixel - mViewWidth / 2.0f) / mFrameView.getWidth() * mMaxRange;
    }

    /**
     * Sets the robot view's image, position and rotation and may start animations. It takes one of
     * four routes: resume saved travel, first-draw placement, start a new travel after a pick, or
     * nothing.
     */
    private void drawRobot(Canvas canvas) {
        // Home spot of the plain icon: centred horizontally with its bottom on the frame's bottom
        // edge.
        int robotViewLeft = mViewWidth / 2 - mRobotWidth / 2;
        int robotViewTop = mFrameView.getBottom() - mRobotHeight;

        if (mRobotView == null) {
            mRobotView = findViewById(R.id.robot_cleaner);
        }

        RkLog.debug(TAG, "mIsFirstDraw : " + mIsFirstDraw + ", mPrepare : " + mPrepare + ", isSelectedPoint : " + mSelectedPoint);

        // Array saved by animateToPoint: start x, start y, target x, target y, both y values in
        // robot units, then the orientation it was saved in.
        float[] xy = AppPrefs.getInstance().getAnimationXY();
        // Resume route: this is the first draw since creation, no new pick has been made, and
        // prefs say travel was still running.
        if (mIsFirstDraw && !mSelectedPoint && AppPrefs.getInstance().isRobotCleanerMoving()) {

            RkLog.debug(TAG, "Animation : " + AppPrefs.getInstance().isRobotCleanerMoving());
            Matrix matrix = new Matrix();
            matrix.postRotate(0, robotViewLeft, robotViewTop);

            Matrix matrix2 = new Matrix();
            matrix2.postRotate(0, robotViewLeft, robotViewTop);
            Bitmap robot = BitmapFactory.decodeResource(getResources(), R.drawable.ic_robot_streaming_homeguard_nor);
            // Crops the decoded drawable to mRobotWidth by mRobotHeight from its top-left;
            // createBitmap throws if the decoded image is smaller than that.
            robot = Bitmap.createBitmap(robot, 0, 0, mRobotWidth, mRobotHeight, matrix, true);

            Bitmap view = BitmapFactory.decodeResource(getResources(), R.drawable.ic_robot_streaming_homeguard_view);
            view = Bitmap.createBitmap(view, 0, 0, mRobotViewWidth, mRobotViewHeight, matrix2, true);

            // The composite is mRobotViewWidth wide and robot plus view minus overlap tall;
            // example 100dp by 50+43-4 = 89dp.
            Bitmap result = Bitmap.createBitmap(mRobotViewWidth, mRobotHeight + mRobotViewHeight - mRobotViewOverlapHeight, Bitmap.Config.ARGB_8888);

            Paint paint = new Paint();
            paint.setDither(true);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            Canvas c = new Canvas(result);
            // The icon is centred and starts at 43-4 = 39dp down. The view image is drawn after
            // it, from 4dp down, so it covers the icon where they meet.
            c.drawBitmap(robot, mRobotViewWidth / 2 - mRobotWidth / 2, mRobotViewHeight - mRobotViewOverlapHeight, paint);
            c.drawBitmap(view, 0, mRobotViewOverlapHeight, paint);

            // The two sources are no longer needed once copied into the composite; only the result
            // stays on the view.
            robot.recycle();
            view.recycle();

            mRobotView.setImageBitmap(result);

            // Same orientation as when saved, so the saved pixel positions still match the layout
            // and are used as they are.
            if ((int)xy[6] == getContext().getResources().getConfiguration().orientation) {
                // xy[0] : CurrentX, xy[1] : CurrentY, xy[2] : touchX, xy[3] : touchY
                mRobotView.setX(xy[0]);
                mRobotView.setY(xy[1]);

                float startMarkerX = mRobotView.getX();
                float startMarkerY = mRobotView.getY();

                mStartMarkerView.setX(startMarkerX - mLocationMarkerWidth / 2.0f + mRobotViewWidth / 2.0f);
                mStartMarkerView.setY(startMarkerY - (mLocationMarkerHeight - dimenToPixel(R.dimen.dimen_position_icon_difference)) + mRobotViewHeight + mRobotHeight / 2);
                mStartMarkerView.setVisibility(View.VISIBLE);
                mStartMarkerView.bringToFront();

                mEndMarkerView.setX(xy[2] - mLocationMarkerWidth / 2.0f);
                mEndMarkerView.setY(xy[3] - (mLocationMarkerHeight - dimenToPixel(R.dimen.dimen_position_icon_difference)));
                mEndMarkerView.setVisibility(View.VISIBLE);
                mEndMarkerView.bringToFront();

                animatePath(xy[0], xy[1], xy[2], xy[3]);
            } else {
                // Orientation differs, so the y values are rebuilt from the saved robot units
                // against the current frame height, and the x values are shifted by the margin
                // offset below.
                int distRkY = Math.round(xy[5]);
                RkLog.debug(TAG, "xy[0] : " + xy[0]);
                RkLog.debug(TAG, "xy[1] : " + xy[1]);
                RkLog.debug(TAG, "distY : " + distRkY);
                RkLog.debug(TAG, "mFramePortHeight] : " + mFramePortHeight);
                RkLog.debug(TAG, "mFrameLandHeight : " + mFrameLandHeight);
                RkLog.debug(TAG, "mViewTopMargin : " + mViewTopMargin);
                // Default start: composite bottom sitting just above the bottom margin and guide
                // panel, the same home spot the lift starts from.
                float startY = (mViewHeight - mViewBottomMargin - mLocationInfoHeight - (mRobotHeight + mRobotViewHeight - mRobotViewOverlapHeight));
                float endY;

                List<String> locationDataList = AppPrefs.getInstance().getLocationItems();
                RkLog.debug(TAG, "locationDataList : " + locationDataList);
                // With a stored reported position, the start is rebuilt from its second entry.
                // That is the item X that setLocationPointList maps to the vertical axis, placed
                // so the robot's centre lands there.
                if (locationDataList.size() == 4) {
                    float y = Float.parseFloat(locationDataList.get(1));
                    startY = mViewTopMargin + (mFrameView.getHeight() - (mFrameView.getHeight() * y / mMaxRange)) - ((mRobotHeight / 2.0f) + mRobotViewHeight);
                } else {
                    // Without one, start where the lift would have ended, a quarter robot height
                    // higher.
                    startY -= mRobotHeight / 4;
                }
                // Reverses pixelToY: 1500 units with frame height 600 and top 45 gives 45 + 600 -
                // 300 = 345.
                endY = mViewTopMargin + (mFrameView.getHeight() - (mFrameView.getHeight() * distRkY) / mMaxRange);

                int orientation = getContext().getResources().getConfiguration().orientation;
                // Example with margins 210 and 255: in landscape the offset is +45, in portrait
                // -45.
                int offset = (orientation == Configuration.ORIENTATION_PORTRAIT) ? mFramePortLeftMargin - mFrameLandLeftMargin : mFrameLandLeftMargin - mFramePortLeftMargin;

                // shift between the portrait and landscape frame positions
                mStartMarkerView.setX(xy[0] + offset - mLocationMarkerWidth / 2.0f + mRobotViewWidth / 2.0f);
                mStartMarkerView.setY(startY - (mLocationMarkerHeight - dimenToPixel(R.dimen.dimen_position_icon_difference)) + mRobotViewHeight + mRobotHeight / 2);
                mStartMarkerView.setVisibility(View.VISIBLE);
                mStartMarkerView.bringToFront();

                mEndMarkerView.setX(xy[2] + offset - mLocationMarkerWidth / 2.0f);
                mEndMarkerView.setY(endY - (mLocationMarkerHeight - dimenToPixel(R.dimen.dimen_position_icon_difference)));
                mEndMarkerView.setVisibility(View.VISIBLE);
                mEndMarkerView.bringToFront();

                // animatePath does not save to prefs, so the saved array keeps its original
                // orientation and each later restore converts from it again.
                animatePath(xy[0] + offset, startY, xy[2] + offset, endY);
            }

            // Returns at once; mPrepare is cleared because the robot is already travelling and
            // must not lift again.
            startAnimation();
            mIsFirstDraw = false;
            mPrepare = false;
            return;
        } else if (mIsFirstDraw) {
            // In the positioning state, the last reported position is replayed through
            // setLocationPointList when exactly four values were stored.
            if (AppPrefs.getInstance().isStateHomeguardPositioning()) {
                mPrepare = false;
                List<String> locationDataList = AppPrefs.getInstance().getLocationItems();
                RkLog.debug(TAG, "locationDataList : " + locationDataList);
                if (locationDataList.size() == 4) {
                    setLocationPointList(new LocationItem(locationDataList.get(0), locationDataList.get(1), locationDataList.get(2), locationDataList.get(3)));
                }
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(180, robotViewLeft, robotViewTop);
                Bitmap robot = BitmapFactory.decodeResource(getResources(), R.drawable.ic_robot_streaming_homeguard_nor);
                robot = Bitmap.createBitmap(robot, 0, 0, mRobotWidth, mRobotHeight, matrix, true);
                mRobotView.setImageBitmap(robot);
                mRobotView.setX(robotViewLeft);
                mRobotView.setY(robotViewTop);
                updateAccessibilityPosition(robotViewLeft, robotViewTop);
            }
            mIsFirstDraw = false;
        } else if (mSelectedPoint) {
            // First pick: the composite is placed at the home spot and lifted a quarter robot
            // height over 500ms. The lift's end then starts travel from the lifted spot.
            if (mPrepare) {
                float startX = mViewWidth / 2.0f - mRobotViewWidth / 2.0f;
                float startY = mViewHeight - mViewBottomMargin - mLocationInfoHeight
                        - (mRobotHeight + mRobotViewHeight - mRobotViewOverlapHeight);
                mRobotView.setX(startX);
                mRobotView.setY(startY);

                Matrix matrix = new Matrix();
                matrix.postRotate(0, robotViewLeft, robotViewTop);

                Matrix matrix2 = new Matrix();
                matrix2.postRotate(0, robotViewLeft, robotViewTop);
                Bitmap robot = BitmapFactory.decodeResource(getResources(), R.drawable.ic_robot_streaming_homeguard_nor);
                robot = Bitmap.createBitmap(robot, 0, 0, mRobotWidth, mRobotHeight, matrix, true);

                Bitmap view = BitmapFactory.decodeResource(getResources(), R.drawable.ic_robot_streaming_homeguard_view);
                view = Bitmap.createBitmap(view, 0, 0, mRobotViewWidth, mRobotViewHeight, matrix2, true);

                Bitmap result = Bitmap.createBitmap(mRobotViewWidth, mRobotHeight + mRobotViewHeight - mRobotViewOverlapHeight, Bitmap.Config.ARGB_8888);

                Paint paint = new Paint();
                paint.setDither(true);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                Canvas c = new Canvas(result);
                if (DEBUG) {
                    c.drawColor(Color.GREEN);
                }
                c.drawBitmap(robot, mRobotViewWidth / 2 - mRobotWidth / 2, mRobotViewHeight - mRobotViewOverlapHeight, paint);
                c.drawBitmap(view, 0, mRobotViewOverlapHeight, paint);
                if (DEBUG) {
                    paint = new Paint();
                    paint.setColor(Color.RED);
                    c.drawCircle(result.getWidth() / 2, result.getHeight() / 2, 5, paint);
                    paint = new Paint();
                    paint.setColor(Color.BLACK);
                    c.drawCircle(result.getWidth() / 2, result.getHeight() - mRobotHeight / 2, 5, paint);
                }

                robot.recycle();
                view.recycle();

                mRobotView.setImageBitmap(result);

                float toY = startY - mRobotHeight / 4;
                RkLog.debug(TAG, "startX : " + startX);
                RkLog.debug(TAG, "startY : " + toY);
                ObjectAnimator animator = ObjectAnimator.ofFloat(mRobotView, "translationY", startY, toY);
                animator.setDuration(500);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clears the lift reference and mPrepare before travel starts, so later
                        // draws take the other route.
                        mPrepareAnimator = null;
                        mPrepare = false;
                        animateToPoint(startX, toY);
                        startAnimation();
                    }
                });
                mPrepareAnimator = animator;
                animator.start();
            } else {
                // Robot already in place: a new travel runs from where it stands to the newest
                // target.
                animateToPoint(mRobotView.getX(), mRobotView.getY());
                startAnimation();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pointer that triggered this event, used to test the area.
        int index = event.getActionIndex();

        if (DEBUG) {
            mDebugTouchX = event.getX();
            mDebugTouchY = event.getY();
        }

        RkLog.debug(TAG, "onTouchEvent : " + isTouchInArea(event.getX(index), event.getY(index)));
        // Returning false outside the frame leaves the touch to other views; refusing a down event
        // also means the rest of that gesture is not delivered here.
        if (!isTouchInArea(event.getX(index), event.getY(index))) {
            return false;
        }

        // Every in-area event goes to the detector so it sees both down and up and can report a
        // single tap.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private boolean isTouchInArea(float touchX, float touchY) {
        RkLog.debug(TAG, "isTouchArea : " + touchX + ", " + touchY);

        // The coordinates are cut to whole pixels before the bounds test.
        if (mRect.contains((int)touchX, (int)touchY)) {
            return true;
        }

        return false;
    }

    public void setCallback(LocationCallback callback) {
        mCallback = callback;
    }

    /**
     * A tap during travel stops it; any other tap chooses a new target.
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            RkLog.debug(TAG, "onSingleTapUp() e : " + e);

            float x = e.getX();
            float y = e.getY();

            mTouchX = x;
            mTouchY = y;
            RkLog.debug(TAG, "mTouchPointX : " + mTouchX + ", mTouchPointY : " + mTouchY);

            if (isAnimatorRunning()) {
                mSelectedPoint = false;
                cancelAnimation();
                // Event 1 reports the stop; the robot view stays where the cancel left it.
                mCallback.onEvent(1);
            } else {
                mSelectedPoint = true;
                if (mCallback != null) {
                    mCallback.onEvent(0, pixelToY(mTouchY), pixelToX(mTouchX));
                }

                // These rounded values only feed the debug text and the log.
                int distRkX = Math.round(pixelToY(mTouchY));
                int distRkY = Math.round(pixelToX(mTouchX));

                if (DEBUG) {
                    TextView point = findViewById(R.id.move_point);
                    point.setTextColor(Color.RED);
                    point.setText("distRkY : " + distRkY + "distRkX : " + distRkX);
                }

                RkLog.debug(TAG, "distRkY : " + distRkY + "distRkX : " + distRkX);

                // Before travel, the view holds the plain icon at home. The prepare terms cancel
                // the composite offsets added below, so the marker x is centred and its y ends at
                // robot y minus half a robot height.
                float startMarkerX = (mPrepare) ? (mViewWidth / 2.0f - mRobotViewWidth / 2.0f) : mRobotView.getX();

                float startMarkerY = (mPrepare) ? mRobotView.getY() + (mLocationMarkerHeight - dimenToPixel(R.dimen.dimen_position_icon_difference)) - mRobotViewHeight - mRobotHeight : mRobotView.getY();
                mStartMarkerView.setX(startMarkerX - mLocationMarkerWidth / 2.0f + mRobotViewWidth / 2.0f);
                mStartMarkerView.setY(startMarkerY - (mLocationMarkerHeight - dimenToPixel(R.dimen.dimen_position_icon_difference)) + mRobotViewHeight + mRobotHeight / 2);
                mStartMarkerView.setVisibility(View.VISIBLE);
                mStartMarkerView.bringToFront();

                mEndMarkerView.setX(mTouchX - mLocationMarkerWidth / 2.0f);
                mEndMarkerView.setY(mTouchY - (mLocationMarkerHeight - dimenToPixel(R.dimen.dimen_position_icon_difference)));
                mEndMarkerView.setVisibility(View.VISIBLE);
                mEndMarkerView.bringToFront();

                // Redraw leads to drawRobot's pick route, which lifts or moves the robot.
                invalidate();
            }

            return true;
        }
    }

    /**
     * Shows a reported robot position and heading, stopping any travel and hiding the markers
     * outside debug builds.
     */
    public void setLocationPointList(LocationItem item) {
        if (item != null) {
            mSelectedPoint = false;

            List<String> locationDataList = new ArrayList<>();
            locationDataList.add(item.Result);          // result
            locationDataList.add(item.X);     // x
            locationDataList.add(item.Y);     // y
            locationDataList.add(item.Theta);  // theta
            // Stored as result, X, Y, theta; drawRobot reads them back only when exactly four
            // entries are present.
            AppPrefs.getInstance().setLocationItems(locationDataList);

            // Build the combined robot image on the first draw
            if (mIsFirstDraw && AppPrefs.getInstance().isStateHomeguardPositioning()) {
                int robotViewLeft = mViewWidth / 2 - mRobotWidth / 2;
                int robotViewTop = mFrameView.getBottom() - mRobotHeight;
                Matrix matrix = new Matrix();
                matrix.postRotate(0, robotViewLeft, robotViewTop);

                Matrix matrix2 = new Matrix();
                matrix2.postRotate(0, robotViewLeft, robotViewTop);
                Bitmap robot = BitmapFactory.decodeResource(getResources(), R.drawable.ic_robot_streaming_homeguard_nor);
                robot = Bitmap.createBitmap(robot, 0, 0, mRobotWidth, mRobotHeight, matrix, true);

                Bitmap view = BitmapFactory.decodeResource(getResources(), R.drawable.ic_robot_streaming_homeguard_view);
                view = Bitmap.createBitmap(view, 0, 0, mRobotViewWidth, mRobotViewHeight, matrix2, true);

                Bitmap result = Bitmap.createBitmap(mRobotViewWidth, mRobotHeight + mRobotViewHeight - mRobotViewOverlapHeight, Bitmap.Config.ARGB_8888);

                Paint paint = new Paint();
                paint.setDither(true);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                Canvas c = new Canvas(result);
                c.drawBitmap(robot, mRobotViewWidth / 2 - mRobotWidth / 2, mRobotViewHeight - mRobotViewOverlapHeight, paint);
                c.drawBitmap(view, 0, mRobotViewOverlapHeight, paint);

                robot.recycle();
                view.recycle();
                mRobotView.setImageBitmap(result);
            }

            // parseFloat throws if any field is null or not a number, before anything is moved.
            float robotX = Float.parseFloat(item.X);
            float robotY = Float.parseFloat(item.Y);
            float robotTheta = Float.parseFloat(item.Theta);

            // Stops travel and clears the moving flag, so a recreated view will not resume the old
            // route.
            cancelAnimation();
            if (!DEBUG) {
                mStartMarkerView.setVisibility(View.GONE);
                mEndMarkerView.setVisibility(View.GONE);
            }

            // Item X maps to the vertical axis through the reverse of pixelToY, and item Y to the
            // horizontal axis, positive to the left. Example with X 1500, Y 750, a 600px frame,
            // width 1080 and top 45: setY 345, setX 540-150 = 390.
            float setY = mViewTopMargin + (mFrameView.getHeight() - mFrameView.getHeight() * robotX / mMaxRange);
            float setX = mViewWidth / 2 - mFrameView.getWidth() * robotY / mMaxRange;
            // Negated before being used as the view's rotation in degrees, which turns clockwise
            // for positive values.
            float setTheta = -robotTheta;

            if (DEBUG) {
                TextView point = findViewById(R.id.move_point);
                point.setTextColor(Color.BLUE);
                TextView moveXY = findViewById(R.id.robot_point);
                moveXY.setText("robotY : " + robotY + ", robotX : " + robotX + ", robotTheta : " + robotTheta);
                point.setText("setX : " + setX + ", setY : " + setY + ", setTheta : " + setTheta);
            }
            RkLog.debug(TAG, "robotY : " + robotY + ", robotX : " + robotX + ", robotTheta : " + robotTheta);
            RkLog.debug(TAG, "setX : " + setX + ", setY : " + setY + ", setTheta : " + setTheta);
            RkLog.debug(TAG, "mRobotViewWidth : " + mRobotViewWidth);
            RkLog.debug(TAG, "mViewBottomMargin : " + mViewBottomMargin);
            RkLog.debug(TAG, "mLocationInfoHeight : " + mLocationInfoHeight);
            RkLog.debug(TAG, "RobotSizeHeight / UiConstants.DEFINE_TWO : " + mRobotHeight / 2);
            // Puts the composite so its robot part is centred on the point: x minus half its
            // width, y minus its height less half a robot height.
            mRobotView.setX(setX - mRobotViewWidth / 2.0f);
            mRobotView.setY(setY - ((mRobotHeight + mRobotViewHeight - mRobotViewOverlapHeight) - mRobotHeight / 2));
            // Rotation turns about the centre column, half a robot height below the view image's
            // height, so the heading turns around the robot rather than the image corner.
            mRobotView.setPivotX(mRobotViewWidth / 2);
            mRobotView.setPivotY(mRobotHeight / 2 + mRobotViewHeight);
            mRobotView.setRotation(setTheta);

            int x = (int) (mRobotView.getX() + (mRobotViewWidth - mRobotWidth) / 2);
            int y = (int) (mRobotView.getY() + (mRobotViewHeight - mRobotViewOverlapHeight));
            updateAccessibilityPosition(x, y);
            invalidate();
        }
    }

    private boolean isAnimatorRunning() {
        return (mAnimatorSet != null && mAnimatorSet.isRunning());
    }

    /**
     * Sets the robot moving from the given spot to mTouchX and mTouchY and saves the route for a
     * later restore; callers start the set with startAnimation.
     */
    private void animateToPoint(final float currentX, final float currentY) {
        AppPrefs.getInstance().setRobotCleanerMoving(true);

        float distCurrentRK_X = pixelToY(currentY);
        RkLog.debug(TAG, "currentY : " + currentY);
        RkLog.debug(TAG, "distCurrentRK_X : " + distCurrentRK_X);
        float distTouchRK_X = pixelToY(mTouchY);
        // The orientation is saved as the last entry so drawRobot can tell whether the pixel
        // positions still fit the layout.
        float[] xy = { currentX, currentY, mTouchX, mTouchY, distCurrentRK_X, distTouchRK_X, getContext().getResources().getConfiguration().orientation };
        AppPrefs.getInstance().setAnimationXY(xy);

        // The old set's listeners are removed so its end cannot start another lap.
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet = null;
        }
        mAnimatorSet = new AnimatorSet();

        // dx and dy run from the composite's current spot to its target spot; dy is negated
        // because screen y grows downward, so atan2 measures with up as positive.
        float dx = mTouchX - mRobotViewWidth / 2.0f - currentX;
        float dy = -(mTouchY - ((mRobotHeight / 2.0f) + mRobotViewHeight) - currentY);

        double rad = Math.atan2(dy, dx);
        float degree = (float) Math.toDegrees(rad);

        if (DEBUG) {
            TextView point = findViewById(R.id.location_distance_info);
            if (point != null) {
                point.setText("dx : " + dx + ", dy : " + dy + ", degree : " + degree + ", cal degree : " + degree + ", mDebugTouchX : " + mDebugTouchX + ", mDebugTouchY : " + mDebugTouchY);
            }
        }

        mRobotView.setPivotX(mRobotViewWidth / 2);
        mRobotView.setPivotY(mRobotHeight / 2 + mRobotViewHeight);
        // A target straight up gives 90 degrees and rotation 0; straight right gives 0 degrees and
        // rotation 90, a clockwise quarter turn.
        mRobotView.setRotation(-(degree - 90));

        ObjectAnimator translateX = ObjectAnimator.ofFloat(mRobotView, "translationX", currentX, mTouchX - mRobotViewWidth / 2.0f);
        ObjectAnimator translateY = ObjectAnimator.ofFloat(mRobotView, "translationY", currentY, mTouchY - ((mRobotHeight / 2.0f) + mRobotViewHeight));

        mAnimatorSet.playTogether(translateX, translateY);
        // Each lap lasts 1200ms.
        mAnimatorSet.setDuration(1200);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            // cancel calls onAnimationCancel before onAnimationEnd, so this flag stops a cancelled
            // lap from starting the next one.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    // Builds a fresh set from the same start and target, so the robot keeps
                    // repeating the route; each lap also saves the route again.
                    animateToPoint(currentX, currentY);
                    startAnimation();
                }
            }
        });
    }

    /**
     * Same route loop as animateToPoint, but with explicit endpoints and without saving anything
     * to prefs, so the saved route is kept as it was.
     */
    private void animatePath(final float currentX, final float currentY, final float touchX, final float touchY) {
        AppPrefs.getInstance().setRobotCleanerMoving(true);
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet = null;
        }
        mAnimatorSet = new AnimatorSet();

        float dx = touchX - mRobotViewWidth / 2.0f - currentX;
        float dy = -(touchY - ((mRobotHeight / 2.0f) + mRobotViewHeight) - currentY);

        double rad = Math.atan2(dy, dx);
        float degree = (float) Math.toDegrees(rad);

        if (DEBUG) {
            TextView point = findViewById(R.id.location_distance_info);
            if (point != null) {
                point.setText("dx : " + dx + ", dy : " + dy + ", degree : " + degree + ", cal degree : " + degree + ", mDebugTouchX : " + mDebugTouchX + ", mDebugTouchY : " + mDebugTouchY);
            }
        }

        mRobotView.setPivotX(mRobotViewWidth / 2);
        mRobotView.setPivotY(mRobotHeight / 2 + mRobotViewHeight);
        mRobotView.setRotation(-(degree - 90));

        ObjectAnimator translateX = ObjectAnimator.ofFloat(mRobotView, "translationX", currentX, touchX - mRobotViewWidth / 2.0f);
        ObjectAnimator translateY = ObjectAnimator.ofFloat(mRobotView, "translationY", currentY, touchY - ((mRobotHeight / 2.0f) + mRobotViewHeight));

        mAnimatorSet.playTogether(translateX, translateY);
        mAnimatorSet.setDuration(1200);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    animatePath(currentX, currentY, touchX, touchY);
                    startAnimation();
                }
            }
        });
    }

    /**
     * Does nothing when no set has been built.
     */
    private void startAnimation() {
        if (mAnimatorSet != null) {
            mAnimatorSet.start();
        }
    }

    /**
     * Removes the listener before cancelling, so the lift's end callback cannot start travel.
     */
    private void cancelPrepareAnimation() {
        if (mPrepareAnimator != null) {
            mPrepareAnimator.removeAllListeners();
            mPrepareAnimator.cancel();
            mPrepareAnimator = null;
        }
    }

    /**
     * Only a running set is cancelled and dropped. The moving flag is cleared either way, so the
     * next first draw will not resume.
     */
    private void cancelAnimation() {
        if (isAnimatorRunning()) {
            mAnimatorSet.cancel();
            mAnimatorSet.removeAllListeners();
            mAnimatorSet = null;
        }
        AppPrefs.getInstance().setRobotCleanerMoving(false);
    }

    public void updateAccessibilityView() {
        if (mAccessibilityEnabled) {
            if (mAccessibilityView != null) {
                removeView(mAccessibilityView);
            }
            mAccessibilityView = new ImageView(getContext());
            mAccessibilityView.setBackgroundResource(R.drawable.accessibility_robot_cleaner);
            mAccessibilityView.setContentDescription(AppUtils.getLocalizedString(getContext(), "rk_accessibility_home_guard_position_rk"));
            mAccessibilityView.setFocusableInTouchMode(true);
            mAccessibilityView.setTag("accessibility_robot_cleaner");
            // A long press starts a drag carrying the tag as plain text and shows the robot icon
            // while dragging; the frame's drop handler takes it from there.
            mAccessibilityView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String[] clipDescription = { ClipDescription.MIMETYPE_TEXT_PLAIN };
                    v.setBackgroundResource(R.drawable.ic_robot_streaming_homeguard_nor);
                    ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
                    v.startDrag(new ClipData(v.getTag().toString(), clipDescription, item), new View.DragShadowBuilder(v), v, 0);
                    return true;
                }
            });
        } else {
            if (mAccessibilityView != null) {
                removeView(mAccessibilityView);
            }
        }
    }

    /**
     * Sets the first-draw and prepare states so the next draw places the robot again from scratch.
     */
    public void resetRobot() {
        if (mRobotView == null) {
            mRobotView = findViewById(R.id.robot_cleaner);
        }
        mRobotView.setRotation(0);
        mPrepare = true;
        mIsFirstDraw = true;
        invalidate();
    }

    public void updateAccessibilityPosition(int x, int y) {
        if (mAccessibilityEnabled && mAccessibilityView != null) {
            // Removed and added back with new margins to move it, since a view can only be added
            // while it has no parent.
            removeView(mAccessibilityView);
            mAccessibilityView.setBackgroundResource(R.drawable.accessibility_robot_cleaner);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(x, y, 0, 0);

            addView(mAccessibilityView, params);
            mAccessibilityView.setVisibility(View.VISIBLE);
            // The accessibility traversal order setting exists only from API 22.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mAccessibilityView.setAccessibilityTraversalBefore(R.id.location_guide_info);
            }
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        RkLog.debug(TAG, "info : " + info);
    }

    /**
     * Returns the view to its starting state: no target, no lift or travel, robot reset, markers
     * hidden.
     */
    public void clear() {
        mSelectedPoint = false;
        cancelPrepareAnimation();
        if (isAnimatorRunning()) {
            cancelAnimation();
        }
        resetRobot();
        mStartMarkerView.setVisibility(GONE);
        mEndMarkerView.setVisibility(GONE);
    }
}
