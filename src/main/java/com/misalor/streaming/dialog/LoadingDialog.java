/*
 * Loading dialog with the same flow as DelayedLoadingDialog. A pending dismiss hides the progress
 * bar first and finishes 600 ms later. The dismiss listener is told only once the window has
 * really closed.
 */
package com.misalor.streaming.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.misalor.streaming.R;

public class LoadingDialog extends BaseDialog {
	private boolean dismissPending;
	private Handler handler;
	private View progressView;
	private DialogDismissListener dismissListener;
	/**
	 * Delay in milliseconds between hiding the progress view and the real dismiss. With pending
	 * set, a dismiss at t=0 closes the window at about t=600.
	 */
	private int dismissDelay = 600;

	public LoadingDialog(Context context, DialogDismissListener dismissListener, DialogActionListener listener, boolean cancelable, boolean windowLock) {
		super(context, 20, listener, cancelable);
		if(windowLock) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		this.dismissListener = dismissListener;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_loading;
	}

	public void configure(int dialogType, boolean pending) {
		this.dialogType = dialogType;
		this.dismissPending = pending;
	}

	@Override
	public void dismiss() {
		if(dismissPending) {
			progressView.setVisibility(View.GONE);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					dismissPending = false;
					dismiss();
				}
			}, dismissDelay );
		} else {
			// The listener fires only in this branch, so a pending dismiss notifies it once, after
			// the delay rather than at the first call.
			super.dismiss();
			if(dismissListener != null) {
				dismissListener.onDialogDismissed(dialogType);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A no-argument Handler posts to the creating thread's looper. Because the handler and
		// progress view are set here, a pending dismiss needs onCreate to have run.
		handler = new Handler();

		progressView = findViewById(R.id.progressBar);
	}

	@Override
	public void show() {
		super.show();
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
	}
}
