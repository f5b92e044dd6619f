/*
 * Static builders that pair each dialog class with a fixed dialog type and button setup. Message
 * dialogs use either type 17 with only a center confirm button (mode 1) or type 18 with left and
 * right buttons (mode 2). The loading dialogs get type 20 and the guide dialog gets type 23 from
 * their own constructors. Every builder returns an unshown BaseDialog, so the caller must still
 * call show.
 */
package com.misalor.streaming.dialog;

import android.content.Context;

import com.misalor.streaming.R;

public class DialogFactory {

	public static BaseDialog createMapDialog(Context context, DialogActionListener listener, boolean cancelable) {
		// Type 21 falls into BaseDialog's default background branch.
		return new CreateMapDialog(context, 21, listener, cancelable);
	}

	public static BaseDialog createLocationGuideDialog(Context context, DialogDismissListener dismissListener, boolean cancelable) {
		return new HomeguardLocationGuideDialog(context, dismissListener, cancelable);
	}

	public static BaseDialog createDelayedLoadingDialog(Context context, DialogDismissListener dismissListener, DialogActionListener listener, boolean cancelable) {
		return new DelayedLoadingDialog(context, dismissListener, listener, cancelable, false);
	}

	public static BaseDialog createLoadingDialog(Context context, DialogDismissListener dismissListener, DialogActionListener listener, boolean cancelable) {
		// Both loading builders pass windowLock as false, so neither adds the lock-screen or
		// keep-screen-on flags.
		return new LoadingDialog(context, dismissListener, listener, cancelable, false);
	}

	public static BaseDialog createConfirmDialogByResId(Context context, int titleResId, int messageResId, DialogActionListener listener, boolean cancelable) {
		MessageDialog dialog = new MessageDialog(context, 17, listener, cancelable);
		dialog.setButtonMode(1);
		dialog.setTextsByResId(context.getString(titleResId), context.getString(messageResId), -1, R.string.rk_button_confirm_w, -1);
		return dialog;
	}

	public static BaseDialog createAlertDialog(Context context, String title, String message) {
		// With no listener and cancelable false, the confirm button only dismisses, and the back
		// key cannot cancel the dialog.
		MessageDialog dialog = new MessageDialog(context, 17, null, false);
		dialog.setButtonMode(1);
		dialog.setTextsByResId(title, message, -1, R.string.rk_button_confirm_w, -1);
		return dialog;
	}

	/**
	 * 확인만 있는 팝업
	 */
	public static BaseDialog createConfirmDialog(Context context, String title, String message, DialogActionListener listener, boolean cancelable) {
		MessageDialog dialog = new MessageDialog(context, 17, listener, cancelable);
		dialog.setButtonMode(1);
		dialog.setTextsByResId(title, message, -1, R.string.rk_button_confirm_w, -1);
		return dialog;
	}

	public static BaseDialog createOptionDialog(Context context, int titleResId, String message, int leftResId, int rightResId, DialogActionListener listener, boolean cancelable) {
		MessageDialog dialog = new MessageDialog(context, 18, listener, cancelable);
		dialog.setButtonMode(2);
		// The title comes from a resource but the message is a plain string. Passing -1 for
		// leftResId or rightResId would leave that button without text or a click listener.
		dialog.setTextsByResId(context.getString(titleResId), message, leftResId, -1, rightResId);
		return dialog;
	}

	public static BaseDialog createCancelConfirmDialog(Context context, String title, String message, DialogActionListener listener, boolean cancelable) {
		MessageDialog dialog = new MessageDialog(context, 18, listener, cancelable);
		dialog.setButtonMode(2);
		dialog.setTextsByResId(title, message, R.string.rk_button_cancel_w, -1, R.string.rk_button_confirm_w);
		return dialog;
	}

	public static BaseDialog createCustomButtonDialog(Context context, String title, String message, String leftText, String rightText, DialogActionListener listener, boolean cancelable) {
		MessageDialog dialog = new MessageDialog(context, 18, listener, cancelable);
		dialog.setButtonMode(2);
		// The center text is empty, so only the two given labels are applied. A null left or right
		// text would throw at the isEmpty check in onCreate.
		dialog.setTexts(title, message, leftText, "", rightText);
		return dialog;
	}
}
