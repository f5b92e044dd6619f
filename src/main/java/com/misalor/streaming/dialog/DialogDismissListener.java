/*
 * Callback that loading and guide dialogs call after dismissing, passing their dialog type.
 */
package com.misalor.streaming.dialog;

public interface DialogDismissListener {

	void onDialogDismissed(int dialogType);

}
