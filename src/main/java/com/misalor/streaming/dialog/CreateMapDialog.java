/*
 * A MessageDialog preset with its own layout, an empty message and two side buttons: cancel on the
 * left and start on the right.
 */
package com.misalor.streaming.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.misalor.streaming.R;

public class CreateMapDialog extends MessageDialog implements View.OnClickListener {
	public CreateMapDialog(Context context, int dialogType, DialogActionListener listener, boolean cancelable) {
		super(context, dialogType, listener, cancelable);
		setButtonMode(2);
		// The center resource is -1, so centerText stays empty and the center button gets no label
		// or click listener.
		setTextsByResId(getContext().getString(R.string.rk_term_hometailor_create_w), "", R.string.rk_button_cancel_w, -1, R.string.rk_term_start_w);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_create_map;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
