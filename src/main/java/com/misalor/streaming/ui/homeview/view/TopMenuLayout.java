/*
 * Slides the home view's top menu up to a thin bar and back down with 200 ms animations. onMeasure
 * caches the menu and panel heights that hideMenu uses for its offsets. onAttachedToWindow finds
 * the grandparent FrameLayout, takes its global_menu_bg view and installs a touch listener that
 * calls toggleMenu when a touch on that frame is released. toggleMenu switches between hideMenu
 * and showMenu using menuShown, which starts true.
 */
package com.misalor.streaming.ui.homeview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.util.AppUtils;

/**
 * {@link TopMenuLayout} is
 * a slide-able top menu
 * 
 *
 */
public class TopMenuLayout extends LinearLayout {

	private final static String TAG = TopMenuLayout.class.getSimpleName();

	/**
	 * Both heights are written in onMeasure; hiding before the first measure pass uses 0 for them.
	 */
	private int panelHeight;
	private int menuHeight;
	private boolean menuShown =  true;
	private boolean enabled = true;
	/**
	 * Set only in onAttachedToWindow, and only if the grandparent FrameLayout is found.
	 */
	private View globalMenuBg;
	
	public TopMenuLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setupClickable();
	}
	
	private void hideMenu() {
		
		menuShown = false;
		
		final int RK_HOMEVIEW_BTN_MENU_SIZE = AppUtils.dpToPx(getContext(), 71);
		
		findViewById(R.id.hide_area).animate().setDuration(200).translationY(-menuHeight);
		// If the 71dp size comes to 213 px, with panelHeight 60 and menuHeight 300, the panel
		// moves by (213 - 60) / 2 - 300 = 76 - 300 = -224, using integer division.
		findViewById(R.id.tiv_panel).animate().setDuration(200).translationY((RK_HOMEVIEW_BTN_MENU_SIZE - panelHeight)/2 - menuHeight);
		
		View btnBack = findViewById(R.id.btn_back);
		btnBack.animate().setDuration(200).translationY((RK_HOMEVIEW_BTN_MENU_SIZE - btnBack.getMeasuredHeight())/2 - (menuHeight - btnBack.getMeasuredHeight())/2);
		// Moving up by the background's height minus the 71dp size leaves only its bottom 71dp
		// strip in view.
		globalMenuBg.animate().setDuration(200).translationY(-globalMenuBg.getMeasuredHeight() + RK_HOMEVIEW_BTN_MENU_SIZE );
	}
	
	private void showMenu() {

		menuShown = true;
		
		// Showing resets every translation to 0, so the views return to their laid-out positions
		// whatever offsets hiding applied.
		findViewById(R.id.hide_area).animate().setDuration(200).translationY(0);
		findViewById(R.id.tiv_panel).animate().setDuration(200).translationY(0);
		findViewById(R.id.btn_back).animate().setDuration(200).translationY(0);
		
		// animate content
		globalMenuBg.animate().setDuration(200).translationY(0);
	}
	
	private FrameLayout getMenuFrame() {
		
		// Returns the grandparent only when it is a FrameLayout; every other case logs the reason
		// and returns null.
		final ViewParent layout = this.getParent();
		if( layout == null ) {

			RkLog.debug(TAG, "this.getParent() is null");
		} else {

			if( layout instanceof ViewGroup ) {
				final ViewParent homeviewFrame = ((ViewGroup)this.getParent()).getParent();
				if( homeviewFrame == null ) {

					RkLog.debug(TAG, "((ViewGroup) this.getParent()).getParent() is null");
				} else {
					
					if( homeviewFrame instanceof FrameLayout ) {
						
						RkLog.debug(TAG, "((ViewGroup) this.getParent()).getParent() is a FrameLayout");
						return (FrameLayout)homeviewFrame;
					} else {
						RkLog.debug(TAG, "((ViewGroup) this.getParent()).getParent() is not a FrameLayout");
					}
				}
			} else {

				RkLog.debug(TAG, "this.getParent() is not a ViewGroup");
			}
		}
		
		return null;
	}
	
    private void setupClickable() {

		// A clickable view returns true from onTouchEvent, so touches that land on the menu itself
		// are consumed there.
		setClickable(true);
	}
	
	public void toggleMenu() {

		// While enabled is false, toggling does nothing, whether the request comes from the
		// frame's touch listener or from a direct caller.
		if( !enabled ) return;
		
		if( menuShown ) {
			hideMenu();
		} else {
			showMenu();
		}
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

		FrameLayout menuFrame = getMenuFrame();
		// Without the frame, globalMenuBg stays null and no touch listener is installed.
		if(menuFrame != null) {

			globalMenuBg = menuFrame.findViewById(R.id.global_menu_bg);
			
			// consume down touches on the frame; toggle the menu on up
			menuFrame.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Returning true for DOWN is what lets the frame receive the rest of the
					// gesture. UP toggles the menu and then falls through to default, so the
					// method returns false.
					switch( event.getAction() ) {
					
					case MotionEvent.ACTION_DOWN:
						// discard event
						return  true;
						
					case MotionEvent.ACTION_UP:
						
						toggleMenu();

					default:
						break;
					}
					return false;
				}
			});
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final View v = getChildAt(0);
		// The first child's measured height counts as the menu height; with no children, the
		// height size from the measure spec is used instead.
		menuHeight  = v != null ? v.getMeasuredHeight() : MeasureSpec.getSize(heightMeasureSpec);
		panelHeight = findViewById(R.id.tiv_panel).getMeasuredHeight();
    }
}
