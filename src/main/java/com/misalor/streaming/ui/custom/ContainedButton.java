/*
 * Outlined button that inflates a layout with a background container and a text view, and swaps
 * the container's drawable between pressed, normal and disabled states. Disabling it also dims the
 * text color. Its label, taken from the containedText attribute, is treated as a localization key
 * and falls back to the raw text through ContentTextHelper, and the accessibility description
 * appends the localized button word. initView must run before applyAttributes, since setText needs
 * the text view.
 */
package com.misalor.streaming.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misalor.streaming.R;
import com.misalor.streaming.util.AppUtils;

public class ContainedButton extends RelativeLayout {

    private TextView textView;
    private View buttonLayout;

    public ContainedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        Context context = getContext();

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ContainedButton);

        if (array.hasValue(R.styleable.ContainedButton_containedText)) {
            if (textView != null) {
                String text = array.getString(R.styleable.ContainedButton_containedText);
                setText(text);
            }
        }

        array.recycle();
    }

    private void initView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.view_contained_button, this, true);
        textView = v.findViewById(R.id.text_ic_contained_button);
        buttonLayout = v.findViewById(R.id.button_layout);

        // Shows the pressed background on DOWN and restores the normal one on UP or CANCEL;
        // returning false lets normal click handling continue.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonLayout.setBackgroundResource(R.drawable.btn_contained_outline_bg_pre);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        buttonLayout.setBackgroundResource(R.drawable.btn_contained_outline_bg_nor);
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });
    }

    /**
     * The null check skips the styling until initView has found both views; super.setEnabled runs
     * afterwards in every case.
     */
    @Override
    public void setEnabled(boolean enable) {
        if (buttonLayout != null && textView != null) {
            if (enable) {
                buttonLayout.setBackgroundResource(R.drawable.btn_contained_outline_bg_nor);
                textView.setTextColor(getResources().getColor(R.color.primary_text_default_material_light));
            } else {
                buttonLayout.setBackgroundResource(R.drawable.btn_contained_outline_bg_dis);
                textView.setTextColor(getResources().getColor(R.color.primary_text_default_material_light_opacity_35));
            }
        }

        super.setEnabled(enable);
    }

    /**
     * Unlike the string overload, this writes "<number>, <button word>" as the visible text, for
     * example 7 gives "7, " and then the button word, and it leaves the content description alone.
     */
    public void setText(int textId) {
        if (textView != null) {
            final String buttonText = AppUtils.getLocalizedString(getContext(), "rk_accessibility_button");
            final String contentText = textId + ", " + buttonText;
            textView.setText(contentText);
        }
    }

    public void setText(String text) {
        if (textView != null) {
            ContentTextHelper.setLocalizedText(textView, text);
            final String buttonText = AppUtils.getLocalizedString(getContext(), "rk_accessibility_button");
            final String label = AppUtils.getLocalizedString(getContext(), text);
            // For example, a key that resolves to "Save" gives "Save, " and then the button word;
            // ContentTextHelper then looks up the whole combined string as a key and keeps it as
            // it is when the lookup returns nothing.
            final String contentText = (TextUtils.isEmpty(label) ? text : label) + ", " + buttonText;
            ContentTextHelper.setLocalizedContentDescription(textView, contentText);
        }
    }

}
