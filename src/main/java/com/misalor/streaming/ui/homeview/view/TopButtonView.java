/*
 * Builds the whole button in the constructor: it inflates a child layout, reads custom attributes
 * and then framework text attributes, and applies label, styling and an accessibility description.
 * After that, setButtonState swaps icon, label and description for numbered states. Because
 * android:text is read after topText, it wins when both are set. Centered mode turns the button
 * into an icon only, mirrored under right-to-left layouts.
 */
package com.misalor.streaming.ui.homeview.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalor.streaming.R;
import com.misalor.streaming.util.AppUtils;

/**
 * Icon-and-label button inflated from view_homeview_top_button. Its look comes from
 * R.styleable.TopButtonView plus the standard textSize, textColor and text attributes.
 */
public class TopButtonView extends FrameLayout {

    /**
     * References into the inflated child, assigned once in applyAttributes; setButtonState depends
     * on them, so it only works after construction.
     */
    private LinearLayout topLayout;
    private ImageView iconView;
    private TextView textView;

    public TopButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        // Lets this frame take clicks itself rather than relying on the inflated child.
        setClickable(true);
        // Inflated without a root, then added with FrameLayout's default match-parent params, so
        // root layout_ attributes in the XML are not applied.
        View v = inflate(getContext(), R.layout.view_homeview_top_button, null);
        addView(v);

        topLayout = v.findViewById(R.id.topLayout);
        iconView = v.findViewById(R.id.iv_icon);
        textView = v.findViewById(R.id.tv_text);

        // Attributes read here: text, icon, icon width, icon height, bold, centered.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.TopButtonView);

        String text = null;
        if (array.hasValue(R.styleable.TopButtonView_topText)) {
            text = array.getString(R.styleable.TopButtonView_topText);
        }

        if (array.hasValue(R.styleable.TopButtonView_topIcon)) {
            iconView.setImageDrawable(array.getDrawable(R.styleable.TopButtonView_topIcon));
        }

        if (array.hasValue(R.styleable.TopButtonView_topIconWidth)) {
            // The -1 fallback is never used because hasValue is checked first; params are edited
            // before the first layout pass.
            iconView.getLayoutParams().width = array.getDimensionPixelSize(R.styleable.TopButtonView_topIconWidth, -1);
        }

        if (array.hasValue(R.styleable.TopButtonView_topIconHeight)) {
            iconView.getLayoutParams().height = array.getDimensionPixelSize(R.styleable.TopButtonView_topIconHeight, -1);
        }

        if (array.getBoolean(R.styleable.TopButtonView_topTextBold, false)) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        // Read before recycle, since the TypedArray must not be touched afterward.
        boolean centered = array.getBoolean(R.styleable.TopButtonView_topIsCentered, false);

        array.recycle();

        // Index 0, 1 and 2 follow the position of textSize, textColor and text in this array.
        TypedArray array2 = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text });
        if(array2.hasValue(0)) {
            int value = array2.getDimensionPixelSize(0, -1);
            // The value is already in pixels, so COMPLEX_UNIT_PX stops TextView from scaling it
            // again; for example, 14sp at scale 2 arrives as 28px.
            this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
        }

        if(array2.hasValue(1)) {
            ColorStateList colors = array2.getColorStateList(1);
            this.textView.setTextColor(colors);
        }

        if(array2.hasValue(2)) {
            // Overrides any topText read earlier.
            text = array2.getString(2);
        }

        array2.recycle();

        // The description appends the localized "button" word, so screen readers hear the label
        // and the control type.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setContentDescription(text + ", " +
                    AppUtils.getLocalizedString(getContext(), "rk_accessibility_button"));
        }

        LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        // Icon-only mode: the label is hidden and the background removed, leaving the centered
        // icon.
        if (centered) {
            topLayout.setGravity(Gravity.CENTER);
            textView.setVisibility(GONE);
            v.setBackground(null);

            if(AppUtils.isRtlLayout()) {
                // Turns the icon half around so it faces the other way under right-to-left
                // layouts.
                iconView.setRotation(180);
            }

        }
    }

    public View getTextView() {
        return textView;
    }

    /**
     * States 0 and 1 look identical. Only states 5 and 10 change text color, and other states
     * leave it as last set, so going from 10 to 2 keeps the accent color. Unlisted values such as
     * 8 or 9 change nothing.
     */
    public void setButtonState(int buttonState) {
        switch (buttonState) {
            case 0:
                iconView.setImageResource(R.drawable.btn_robot_streaming_homeview_top_menu_start);
                textView.setText(AppUtils.getLocalizedString(getContext(), "rk_title_clean_button_ui20_w"));
                textView.setContentDescription(AppUtils.getLocalizedString(getContext(), "rk_button_control_startclean_w") + ", " +
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_button"));
                break;
            case 1:
                iconView.setImageResource(R.drawable.btn_robot_streaming_homeview_top_menu_start);
                textView.setText(AppUtils.getLocalizedString(getContext(), "rk_title_clean_button_ui20_w"));
                textView.setContentDescription(AppUtils.getLocalizedString(getContext(), "rk_button_control_startclean_w") + ", " +
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_button"));
                break;
            case 2:
                iconView.setImageResource(R.drawable.btn_robot_streaming_homeview_top_menu_pause);
                textView.setText(AppUtils.getLocalizedString(getContext(), "rk_title_clean_button_ui20_w"));
                textView.setContentDescription(AppUtils.getLocalizedString(getContext(), "rk_button_home_stopclean_w") + ", " +
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_button"));
                break;
            case 3:
                iconView.setImageResource(R.drawable.btn_robot_streaming_homeview_top_menu_charging);
                textView.setText(AppUtils.getLocalizedString(getContext(), "rk_title_dock_button_ui20_w"));
                textView.setContentDescription(AppUtils.getLocalizedString(getContext(), "rk_button_control_startcharge_w") + ", " +
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_button"));
                break;
            case 4:
                iconView.setImageResource(R.drawable.btn_robot_streaming_homeview_top_menu_stop);
                textView.setText(AppUtils.getLocalizedString(getContext(), "rk_title_dock_button_ui20_w"));
                textView.setContentDescription(AppUtils.getLocalizedString(getContext(), "rk_button_home_endcharging_w") + ", " +
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_button"));
                break;
            // Cases are not in numeric order; state 5 follows state 7 below.
            case 6:
                iconView.setImageResource(R.drawable.btn_robot_streaming_homeview_top_menu_homeguard);
                textView.setText(AppUtils.getLocalizedString(getContext(), "rk_homeview_menu_homeguard_ui20_s"));
                textView.setContentDescription(AppUtils.getLocalizedString(getContext(), "rk_button_control_starthomeguard_w") + ", " +
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_button"));
                break;
            case 7:
                iconView.setImageResource(R.drawable.btn_robot_streaming_homeview_top_menu_stop);
                textView.setText(AppUtils.getLocalizedString(getContext(), "rk_homeview_menu_homeguard_ui20_s"));
                textView.setContentDescription(AppUtils.getLocalizedString(getContext(), "rk_button_home_endhomeguard_w") + ", " +
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_button"));
                break;
            // Uses the default dark-theme primary text color, while state 10 uses the accent color
            // with a selected-mode icon.
            case 5:
                iconView.setImageResource(R.drawable.btn_robot_streaming_homeview_top_menu_mode);
                textView.setText(AppUtils.getLocalizedString(getContext(), "rk_accessibility_mode"));
                textView.setTextColor(getResources().getColor(R.color.primary_text_default_material_dark));
                textView.setContentDescription(AppUtils.getLocalizedString(getContext(), "rk_accessibility_mode") +", " +
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_button"));
                break;
            case 10:
                iconView.setImageResource(R.drawable.btn_robot_streaming_homeview_top_menu_mode_sel);
                textView.setText(AppUtils.getLocalizedString(getContext(), "rk_accessibility_mode"));
                textView.setTextColor(getResources().getColor(R.color.color_text_accent_ui));
                textView.setContentDescription(AppUtils.getLocalizedString(getContext(), "rk_accessibility_mode") +", " +
                        AppUtils.getLocalizedString(getContext(), "rk_accessibility_button"));
                break;
        }
    }
}
