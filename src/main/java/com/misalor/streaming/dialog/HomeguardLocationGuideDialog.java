/*
 * A guide dialog of type 23 with a close button and a do-not-show-again checkbox that starts
 * checked. Tapping the row around the checkbox toggles it, and each change rewrites the row's
 * accessibility description. The close button saves the checkbox state to AppPrefs before
 * dismissing. Every dismiss, however it is triggered, then notifies the dismiss listener.
 */
package com.misalor.streaming.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.misalor.streaming.R;
import com.misalor.streaming.prefs.AppPrefs;

public class HomeguardLocationGuideDialog extends BaseDialog implements View.OnClickListener {

    private CheckBox doNotShowCheckBox;
    private View checkBoxLayout;
    private DialogDismissListener dismissListener;

    public HomeguardLocationGuideDialog(Context context, DialogDismissListener dismissListener, boolean cancelable) {
        // No action listener is passed, so BaseDialog's cancel callback reports nothing, and
        // callers learn of closing only through the dismiss listener.
        super(context, 23, null, cancelable);
        this.dismissListener = dismissListener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_homeguard_location_guide;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(dismissListener != null) {
            dismissListener.onDialogDismissed(dialogType);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                // The preference is written only here. Cancelling with the back key dismisses
                // without saving the checkbox state.
                AppPrefs.getInstance().setHomeguardGuideNotShowAgain(doNotShowCheckBox.isChecked());
                dismiss();
                break;

            case R.id.checkbox_layout:
                // A tap on the row flips the checkbox, which fires the change listener and updates
                // the spoken description.
                doNotShowCheckBox.setChecked(!doNotShowCheckBox.isChecked());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doNotShowCheckBox = findViewById(R.id.checkbox);
        // The initial check is set before the change listener exists, because checkBoxLayout is
        // still null at this point. The description for the starting state is therefore written
        // separately once the row is found.
        doNotShowCheckBox.setChecked(true);
        doNotShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBoxLayout.setContentDescription(getContext().getString(R.string.rk_term_do_not_show_again_w) + ", " + (isChecked ? getContext().getString(R.string.rk_accessibility_selected) : getContext().getString(R.string.rk_accessibility_not_selected)));
            }
        });

        checkBoxLayout = findViewById(R.id.checkbox_layout);
        checkBoxLayout.setOnClickListener(this);
        checkBoxLayout.setContentDescription(getContext().getString(R.string.rk_term_do_not_show_again_w) + ", " + (doNotShowCheckBox.isChecked() ? getContext().getString(R.string.rk_accessibility_selected) : getContext().getString(R.string.rk_accessibility_not_selected)));

        View closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
    }
}
