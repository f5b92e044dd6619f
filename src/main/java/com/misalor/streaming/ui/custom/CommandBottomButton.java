/*
 * Compound button that inflates a layout holding one text view, takes its label from the
 * commandText XML attribute, and makes the label bold while a finger is down. Each label also sets
 * an accessibility description: the label followed by the localized button word. The constructor
 * runs initView before applyAttributes because setText needs textView already found.
 */
package com.misalor.streaming.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misalor.streaming.R;
import com.misalor.streaming.util.AppUtils;

public class CommandBottomButton extends RelativeLayout {

    private TextView textView;

    public CommandBottomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        Context context = getContext();

        // The text attribute is read as the label; the array must be recycled once read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CommandBottomButton);

        // Without the attribute, the label from the inflated layout stays as it is.
        if (array.hasValue(R.styleable.CommandBottomButton_commandText)) {
            if (textView != null) {
                String text = array.getString(R.styleable.CommandBottomButton_commandText);
                setText(text);
            }
        }

        array.recycle();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_command_bottom_button, this, true);
        textView = view.findViewById(R.id.btn_mid);

        // The listener returns false for every action, so the view's own press and click handling
        // still receives each event; only DOWN, UP and CANCEL change the font.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        textView.setTypeface(Typeface.DEFAULT_BOLD);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        textView.setTypeface(Typeface.DEFAULT);
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });
    }

    /**
     * Only the description changes, built from the integer itself: 42 gives "42, " followed by the
     * button word. The visible text is untouched.
     */
    public void setText(int textId) {
        if (textView != null) {
            final String buttonText = AppUtils.getLocalizedString(getContext(),"rk_accessibility_button");
            final String contentText = textId + ", " + buttonText;
            textView.setContentDescription(contentText);
        }
    }

    /**
     * The shown text is used exactly as given, with no lookup.
     */
    public void setText(String text) {
        if (textView != null) {
            textView.setText(text);
            final String buttonText = AppUtils.getLocalizedString(getContext(),"rk_accessibility_button");
            final String contentText = text + ", " + buttonText;

            textView.setContentDescription(contentText);
        }
    }
}
