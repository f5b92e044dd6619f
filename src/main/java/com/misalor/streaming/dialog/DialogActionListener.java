/*
 * Callback through which dialogs report button, cancel and hidden-sequence actions as numeric
 * codes.
 */
package com.misalor.streaming.dialog;

public interface DialogActionListener {

	void onDialogAction(int dialogType, int actionType, Object object);
	
}
