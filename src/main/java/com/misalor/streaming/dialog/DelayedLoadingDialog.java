/*
 * A type-20 loading dialog that can delay its own dismissal. When configure marked it pending,
 * dismiss hides the progress view, waits 600 ms, then really dismisses and tells the dismiss
 * listener. show makes the progress view visible again each time.
 */
package com.misalor.streaming.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.misalor.streaming.R;

public class DelayedLoadingDialog extends BaseDialog {
	
	private boolean dismissPending;
	private Handler handler;
	private View progressView;
	private DialogDismissListener dismissListener;
	private int dismissDelay = 600;

	public DelayedLoadingDialog(Context context, DialogDismissListener dismissListener, DialogActionListener listener, boolean cancelable, boolean windowLock) {
		super(context, 20, listener, cancelable);
		if(windowLock) {
			// With windowLock set, the window can appear over the lock screen and keeps the screen
			// on. The factory always passes false.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		this.dismissListener = dismissListener;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_loading;
	}

	/**
	 * Replaces the type reported to listeners and sets whether the next dismiss is delayed.
	 */
	public void configure(int dialogType, boolean pending) {
		this.dialogType = dialogType;
		this.dismissPending = pending;
	}

	@Override
	public void dismiss() {
		if(dismissPending) {
			progressView.setVisibility(View.GONE);
			// The posted task clears the flag before calling dismiss again, so the second pass
			// takes the immediate branch and does not schedule another delay.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					dismissPending = false;
					dismiss();
				}
			}, dismissDelay );
		} else {
			super.dismiss();
			if(dismissListener != null) {
				dismissListener.onDialogDismissed(dialogType);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();

		progressView = findViewById(R.id.progressBar);
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}

	@Override
	public void show() {
		super.show();
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
	}
}
