/*
 * Shows one photo in a pinch-zoomable PhotoView, loaded with Picasso from the path the item gives
 * for the host activity, and keeps zoom, background colour and the host's paging in step. A single
 * tap asks the host PhotoConfirmActivity to toggle its clean view for this position; the returned
 * flag turns zoom on or off and fades the background between white and dark grey. While zoom is
 * off, a transparent overlay is shown that takes all touches and only turns single taps into the
 * same toggle. Any change in scale tells the host whether paging may run, so swiping to another
 * page works only at 1x.
 */
package com.misalor.streaming.ui.homeguard.photo;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.constants.StorageConstants;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 사진 1장을 보여주는 Fragment
 */
public class PhotoDetailFragment extends Fragment implements
        StorageConstants {

    private static final String TAG = PhotoDetailFragment.class.getSimpleName();

    private PhotoView photoView;
    private View contentView;
    private View dummyView;

    private PhotoItem photoItem;
    private int position;

    /**
     * A page that leaves the screen is put back to 1x, so it is unzoomed when it is swiped back.
     * This path does not notify the host about paging.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(getActivity() != null && !getActivity().isFinishing()) {
            // 화면에 안보이면 확대 상태 reset
            if(!isVisibleToUser && photoView != null && photoView.getScale() > 1.0f) {
                photoView.setScale(1f);
            }
        }
    }

    /**
     * Both values are read from the keys that newInstance writes. Without arguments, photoItem
     * stays null and position stays 0.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if(args != null) {
            photoItem = args.getParcelable("key_photo_item");
            position = args.getInt("key_photo_position");
        }
    }

    /**
     * Double taps and scale changes go to this fragment's own listeners. A double tap only
     * switches between 1x and 3x, which are also the minimum and maximum scale.
     */
    private void setupViews(View root) {
        photoView = root.findViewById(R.id.iv_photo);
        photoView.setMinimumScale(1f);
        photoView.setMaximumScale(3f);
        photoView.setOnDoubleTapListener(doubleTapListener);
        photoView.setOnScaleChangeListener(scaleListener);

        contentView = root.findViewById(R.id.v_main);
        dummyView = root.findViewById(R.id.v_dummy);

        gestureDetector = new GestureDetector(getContext(), new TapGestureListener());

        // Returning true consumes every touch on the overlay, so nothing reaches the photo below
        // it. Only single taps lead to a toggle of the controls.
        dummyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // This runs from onCreateView before readArguments, so position is still 0 when the method
        // logs it.
        initBgColor2();
    }

    /**
     * This only acts when the photo is zoomed past 1x. Passing true re-enables paging in the host
     * once the photo is back at its normal size.
     */
    private void resetZoom() {
        if(photoView != null) {
            if(photoView.getScale() > 1.0f) {
                photoView.setScale(1.0f);
                notifyZoomChanged(true);
            }
        }
    }

    /**
     * This only acts from 1x or less and jumps straight to the 3x maximum. Passing false stops
     * paging, so horizontal drags pan the photo instead of changing the page.
     */
    private void zoomIn() {
        if(photoView != null) {
            if(photoView.getScale() <= 1.0f) {
                photoView.setScale(3.0f);
                notifyZoomChanged(false);
            }
        }
    }

    /**
     * The flag is passed on as "paging enabled". It has no effect when the fragment is not
     * attached to a PhotoConfirmActivity.
     */
    private void notifyZoomChanged(boolean currentZoomEnabled) {
        if(getActivity() != null && getActivity() instanceof PhotoConfirmActivity) {
            ((PhotoConfirmActivity) getActivity()).setPagingEnabled(currentZoomEnabled);
        }
    }

    /**
     * The fade runs over 200 ms. For example, true fades from white to 333333, and false fades
     * back from 333333 to white, so the end colour matches what initBgColor2 sets for the same
     * flag.
     */
    private void animateBackground(boolean isShowingControls) {
        final int colorFrom = ContextCompat.getColor(getActivity(),
                        isShowingControls ? R.color.white : R.color.color_333333);

        final int colorTo = ContextCompat.getColor(getActivity(),
                        isShowingControls ? R.color.color_333333 : R.color.white);

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom,
                colorTo);
        colorAnimation.setDuration(200);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                contentView.setBackgroundColor((int) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    /**
     * The host flips its clean-view state and returns the new value. That value drives both the
     * zoom setting and the background, so these stay in step with the host.
     */
    private void toggleControls() {
        if(contentView != null && getActivity() != null && getActivity() instanceof PhotoConfirmActivity) {
            boolean isShowingControls = ((PhotoConfirmActivity) getActivity()).toggleCleanView(position);

            setZoomEnabled(isShowingControls);
            animateBackground(isShowingControls);
        }
    }

    /**
     * The overlay is shown exactly when zoom is off, so it catches taps the PhotoView would
     * otherwise ignore. Turning zoom off also drops any zoom still applied.
     */
    private void setZoomEnabled(boolean enabled) {
        photoView.setZoomable(enabled);
        dummyView.setVisibility(enabled ? View.GONE : View.VISIBLE);

        if(!enabled) {
            resetZoom();
        }
    }

    PhotoViewAttacher.OnScaleChangeListener scaleListener =
            new PhotoViewAttacher.OnScaleChangeListener() {
                @Override public void onScaleChange(float scaleFactor, float
                        focusX, float focusY) {
                    // This reports on the scale reached after the gesture, not on scaleFactor. For
                    // example, pinching from 2x down to 1x re-enables paging.
                    notifyZoomChanged(photoView.getScale() <= 1.0f);
                }
            };

    GestureDetector.OnDoubleTapListener doubleTapListener =
        new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleControls();
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (photoView.getScale() > 1.0f) {
                    resetZoom();
                } else {
                    zoomIn();
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        };

    public static PhotoDetailFragment newInstance(PhotoItem item, int position) {
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_photo_item", item);
        args.putInt("key_photo_position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The colour and zoom state are set at once, without animation, from the host's current
     * clean-view flag. This lets a newly created page match the pages around it.
     */
    public void initBgColor2() {
        RkLog.debug(TAG, "initBgColor() : position : " + position);

        if(contentView != null && getActivity() != null && getActivity() instanceof PhotoConfirmActivity) {
            boolean isShowingControls = ((PhotoConfirmActivity) getActivity()).isCleanView();
            contentView.setBackgroundColor(ContextCompat.getColor(getActivity(),
                    isShowingControls ? R.color.color_333333 : R.color.white));
            contentView.postInvalidate();
            setZoomEnabled(isShowingControls);
        }
    }

    /**
     * Posting to the view defers the load until after the current layout pass. By then
     * readArguments has set photoItem.
     */
    protected void loadImage() {
        photoView.post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(getContext())
                        .load(photoItem.getLoadFilePath(getActivity()))
                        .into(photoView);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setupViews must run first because loadImage uses photoView. readArguments must run
        // before the posted load, which needs photoItem.
        View view = inflater.inflate(R.layout.fragment_photo, container, false);

        setupViews(view);
        readArguments();
        loadImage();

        return view;
    }

    /**
     * This is created in setupViews and used only by the overlay's touch listener.
     */
    GestureDetector gestureDetector;

    /**
     * Single taps are confirmed only after the double-tap timeout passes, so a double tap on the
     * overlay does not toggle the controls.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleControls();
            return true;
        }
    }
}
