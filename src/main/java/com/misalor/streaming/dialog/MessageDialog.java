/*
 * A text dialog with a title, a scrollable message and up to three buttons. The setters store
 * texts and button mode before show, and onCreate applies them and narrows the dialog on small
 * screens. Each labelled button dismisses and reports action 1, 2 or 3 for left, center or right.
 * Taps on the title, message and a dummy view share one counter that drives a staged sequence
 * ending in action 8.
 */
package com.misalor.streaming.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misalor.streaming.R;
import com.misalor.streaming.util.AppUtils;

public class MessageDialog extends BaseDialog implements View.OnClickListener {
	private String title;
	private String message;
	/**
	 * Empty by default, so a button whose label is never set gets no text and no click listener in
	 * onCreate.
	 */
	private String leftText = "";
	private String centerText = "";
	private String rightText = "";

	protected int buttonMode;

	protected TextView titleView;
	protected TextView messageView;
	protected TextView rightButton;
	protected TextView centerButton;

	protected TextView dummyView;
	private View rootView;

	/**
	 * Shared by all three tap stages and reset to 0 each time a stage completes.
	 */
	private int clickCount;

	public MessageDialog(Context context, int dialogType, DialogActionListener listener, boolean cancelable) {
		super(context, dialogType, listener, cancelable);
	}

	protected int getLayoutId() {
		return R.layout.dialog_button;
	}

	/**
	 * Only the button labels are resource ids, and -1 keeps the current label, which is empty
	 * unless set earlier.
	 */
	public void setTextsByResId(String title, String message, int leftResId, int centerResId, int rightResId) {
		this.title = title;
		this.message = message;

		if(leftResId != -1) {
			this.leftText = getContext().getString(leftResId);
		}
		if(centerResId != -1) {
			this.centerText = getContext().getString(centerResId);
		}
		if(rightResId != -1) {
			this.rightText = getContext().getString(rightResId);
		}
	}

	public void setTexts(String title, String message, String leftText, String centerText, String rightText) {
		this.title = title;
		this.message = message;
		this.leftText = leftText;
		this.centerText = centerText;
		this.rightText = rightText;
	}

	/**
	 * Mode 1 hides the left and right buttons. Mode 2 hides the center button and, when cancelable,
	 * cancels on a window touch. Other values hide nothing.
	 */
	public void setButtonMode(int mode) {
		this.buttonMode = mode;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left:
				// The dialog is dismissed before the listener runs, so the callback sees this
				// dialog already closing.
				dismiss();
				if(listener != null) {
					listener.onDialogAction(dialogType, 1, null);
				}
				break;
			case R.id.btn_center:
				dismiss();
				if(listener != null) {
					listener.onDialogAction(dialogType, 2, null);
				}
				break;
			case R.id.btn_right:
				dismiss();
				if(listener != null) {
					listener.onDialogAction(dialogType, 3, null);
				}
				break;
			// Hidden sequence: three taps on the message, then the title, then the dummy view fire action 8
			case R.id.tv_title:
				// Counting happens only while a listener exists. The title has this click listener
				// only after the message stage completes.
				if(listener != null && ++clickCount == 3) {
					clickCount = 0;
					if(dummyView != null) {
						dummyView.setOnClickListener(this);
						dummyView.setSoundEffectsEnabled(false);
					}
					if(titleView != null) {
						titleView.setOnClickListener(null);
					}
				}
				break;
			case R.id.tv_message:
				// For example, the third message tap raises clickCount to 3, resets it to 0, and
				// moves the click listener from the message to the title.
				if(listener != null && ++clickCount == 3) {
					clickCount = 0;
					if(titleView != null) {
						titleView.setOnClickListener(this);
						titleView.setSoundEffectsEnabled(false);
					}
					if(titleView != null) {
						messageView.setOnClickListener(null);
					}
				}
				break;
			case R.id.dummy:
				if(listener != null && ++clickCount == 3) {
					clickCount = 0;
					listener.onDialogAction(dialogType, 8, null);
					// Removing the listener means action 8 fires at most once.
					dummyView.setOnClickListener(null);
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleView = findViewById(R.id.tv_title);
		messageView = findViewById(R.id.tv_message);

		TextView leftButton = findViewById(R.id.btn_left);
		rightButton = findViewById(R.id.btn_right);
		centerButton = findViewById(R.id.btn_center);
		dummyView = findViewById(R.id.dummy);
		dummyView.setVisibility(View.GONE);
		rootView = findViewById(R.id.v_dialog_root);

		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// Using the shorter screen side gives the same rule in portrait and landscape. For
		// example, a 600 px side within the 324 dp limit gives a width of (int)(600 × 0.95) = 570
		// px.
		int widthPixels = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		if(widthPixels <= AppUtils.dpToPx(getContext(), 324.0f)) {
			ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
			layoutParams.width = (int) (widthPixels * 0.95f);
		}

		// TextUtils.isEmpty treats null as empty, so a missing title hides the title row instead
		// of leaving it blank.
		if(!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}

		if(messageView != null) {
			messageView.setText(message);
			messageView.setVerticalScrollBarEnabled(true);
			// ScrollingMovementMethod lets long messages scroll inside the text view. The click
			// listener below starts the tap sequence.
			messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
			messageView.setOnClickListener(this);
			messageView.setSoundEffectsEnabled(false);
		}

		if(!leftText.isEmpty()) {
			leftButton.setText(leftText);
			String buttonText = AppUtils.getLocalizedString(getContext(), "rk_accessibility_button");
			leftButton.setContentDescription(leftText + ", " + buttonText);
			leftButton.setOnClickListener(this);
		}

		if(!centerText.isEmpty()) {
			centerButton.setText(centerText);
			centerButton.setOnClickListener(this);
			String buttonText = AppUtils.getLocalizedString(getContext(), "rk_accessibility_button");
			centerButton.setContentDescription(centerText + ", " + buttonText);
		}

		if(!rightText.isEmpty()) {
			rightButton.setText(rightText);
			rightButton.setOnClickListener(this);
			String buttonText = AppUtils.getLocalizedString(getContext(), "rk_accessibility_button");
			rightButton.setContentDescription(rightText + ", " + buttonText);
		}

		switch (buttonMode) {
			case 1:
				leftButton.setVisibility(View.GONE);
				rightButton.setVisibility(View.GONE);
				break;
			case 2:
				centerButton.setVisibility(View.GONE);
				// 팝업 터치시 팝업창 닫기를 위해.
				getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// A dialog that is not cancelable stays until a button closes it.
						if (cancelable) {
							cancel();
						}
						return true;
					}
				});
				break;
		}
	}
}
