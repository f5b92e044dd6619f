/*
 * Base for the app's dialogs. It builds each dialog with a shared theme, picks a window background
 * from the dialog type in onCreate, then inflates the subclass layout and applies the stored
 * cancelable flag. Cancelling reports action 4 to the listener. show logs any exception instead of
 * throwing it.
 */
package com.misalor.streaming.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;

import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.ui.base.UpdateChecker;

public abstract class BaseDialog extends Dialog implements DialogInterface.OnCancelListener {

	private static final String TAG = BaseDialog.class.getSimpleName();

	protected int dialogType;
	protected DialogActionListener listener;
	protected boolean cancelable = true;

	protected BaseDialog(Context context, int dialogType, DialogActionListener listener, boolean cancelable) {
		super(context, R.style.DialogTheme);
		this.dialogType = dialogType;
		this.listener = listener;
		this.cancelable = cancelable;

		// This runs in the constructor, so building a dialog calls dismissUpdateDialog even if the
		// dialog is never shown.
		UpdateChecker.getInstance().dismissUpdateDialog();
	}

	protected abstract int getLayoutId();

	@Override
	public void onCancel(DialogInterface dialog) {
		if (listener != null) {
			listener.onDialogAction(dialogType, 4, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Type 20, used by both loading dialogs, gets a transparent window. Type 23 gets
		// black_opacity_75, and every other type gets progress_course_mask.
		if (dialogType == 20) {
			getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		} else {
            if (dialogType == 23) {
				getWindow().setBackgroundDrawableResource(R.color.black_opacity_75);
			} else {
				getWindow().setBackgroundDrawableResource(R.color.progress_course_mask);
			}
		}

		setContentView(getLayoutId());
		setCancelable(cancelable);
		setOnCancelListener(this);
	}

	/**
	 * A failed show, such as a BadTokenException from an invalid window token, is only logged, so
	 * callers get no sign that nothing appeared.
	 */
	public void show() {
		try {
			super.show();
		} catch (WindowManager.BadTokenException e) {
			RkLog.error(TAG, e.getMessage());
		} catch (Exception e) {
			RkLog.error(TAG, e.getMessage());
		}
	}
}
