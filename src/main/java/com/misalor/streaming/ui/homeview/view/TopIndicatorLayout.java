/*
 * Shows the home screen's top status strip: a battery icon plus a time text and a state text,
 * built from an inflated layout. The constructor inflates the layout and shows the full,
 * non-charging battery icon. After that, callers drive the strip through updateBattery,
 * updateStateColor, setTimeVisible and the two text setters. updateBattery turns a status string
 * and a level string "0".."6" into one of four icon indexes. It then hands that index to
 * setBatteryLevel or setChargingBatteryLevel, which each set the icon, its content description and
 * a spoken accessibility announcement.
 */
package com.misalor.streaming.ui.homeview.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.misalor.streaming.R;
import com.misalor.streaming.util.AppUtils;

/**
 * {@link TopIndicatorLayout} displays the top indicator in Home Screen.
 * Set some values to status information of device
 *
 */
public class TopIndicatorLayout extends FrameLayout {

    /**
     * All three views are assigned once in initViews, which the constructor calls, so every public
     * method can assume they exist.
     */
    private TextView timeText = null;
    private TextView stateText = null;
    private ImageView batteryIcon = null;

    public TopIndicatorLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {

        // The layout is inflated with no root and then added by hand, so its root becomes the only
        // child of this FrameLayout.
        final View view = inflate(getContext(), R.layout.view_homeview_top_indicator, null);

        addView(view);

        batteryIcon = view.findViewById(R.id.iv_battery);
        timeText = view.findViewById(R.id.tv_time);
        stateText = view.findViewById(R.id.tv_state);

        // Index 3 is the full, non-charging icon, so the strip shows full until the first
        // updateBattery call; this also fires an accessibility announcement.
        setBatteryLevel(3);
    }

    /**
     * batLevel indexes rk_battery_imgs, and updateBattery only ever passes 0 to 3. The content
     * description is the battery word followed by the level word. The announcement fills the
     * level-changed template with a level word taken from a separate set of keys.
     */
    private void setBatteryLevel(final int batLevel) {

        TypedArray ar = getResources().obtainTypedArray(R.array.rk_battery_imgs);
        // If that array slot holds no resource, getResourceId returns the default -1 instead of a
        // drawable id.
        batteryIcon.setBackgroundResource(ar.getResourceId(batLevel, -1));
        // recycle hands the TypedArray back to the resources, so it must come after the resource
        // id has been read.
        ar.recycle();

        final String batteryUtterance = AppUtils.getLocalizedString(this.getContext(),"rk_accessibility_bettery");
        String levelAccessibilityUtterance = "";
        // There is no default branch, so an index outside 0..3 changes the icon but leaves the
        // description and announcement as they were.
        switch (batLevel) {
            case 0:
                levelAccessibilityUtterance = AppUtils.getLocalizedString(this.getContext(),"RK_ACCESSIBILITY_BATTERY_LEVEL_EMPTY");
                batteryIcon.setContentDescription(batteryUtterance + levelAccessibilityUtterance);
                batteryIcon.announceForAccessibility(String.format(AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_CHANGED"),
                        AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_EMPTY")));
                break;
            case 1:
                levelAccessibilityUtterance = AppUtils.getLocalizedString(this.getContext(),"rk_accessibility_low");
                batteryIcon.setContentDescription(batteryUtterance + levelAccessibilityUtterance);
                batteryIcon.announceForAccessibility(String.format(AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_CHANGED"),
                        AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_LOW")));
                break;
            case 2:
                levelAccessibilityUtterance = AppUtils.getLocalizedString(this.getContext(),"rk_accessibility_medium");
                batteryIcon.setContentDescription(batteryUtterance + levelAccessibilityUtterance);
                batteryIcon.announceForAccessibility(String.format(AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_CHANGED"),
                        AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_MEDIUM")));
                break;
            case 3:
                levelAccessibilityUtterance = AppUtils.getLocalizedString(this.getContext(),"rk_accessibility_full");
                batteryIcon.setContentDescription(batteryUtterance + levelAccessibilityUtterance);
                batteryIcon.announceForAccessibility(String.format(AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_CHANGED"),
                        AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_HIGH")));
                break;
        }
    }

    /**
     * Works like setBatteryLevel but reads rk_charging_battery_imgs and appends the charging word
     * to the content description. The spoken announcement is the same as in the non-charging case
     * for each level.
     */
    private void setChargingBatteryLevel(final int batLevel) {

        TypedArray ar = getResources().obtainTypedArray(R.array.rk_charging_battery_imgs);
        batteryIcon.setBackgroundResource(ar.getResourceId(batLevel, -1));
        ar.recycle();

        final String batteryUtterance = AppUtils.getLocalizedString(this.getContext(),"rk_accessibility_bettery");
        String levelAccessibilityUtterance = "";
        switch (batLevel) {
            case 0:
                levelAccessibilityUtterance = AppUtils.getLocalizedString(this.getContext(),"RK_ACCESSIBILITY_BATTERY_LEVEL_EMPTY");
                batteryIcon.setContentDescription(batteryUtterance + levelAccessibilityUtterance +
                        AppUtils.getLocalizedString(this.getContext(),"rk_state_monitoring_charge_w"));
                batteryIcon.announceForAccessibility(String.format(AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_CHANGED"),
                        AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_EMPTY")));
                break;

            case 1:
                levelAccessibilityUtterance = AppUtils.getLocalizedString(this.getContext(),"rk_accessibility_low");
                batteryIcon.setContentDescription(batteryUtterance + levelAccessibilityUtterance +
                        AppUtils.getLocalizedString(this.getContext(),"rk_state_monitoring_charge_w"));
                batteryIcon.announceForAccessibility(String.format(AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_CHANGED"),
                        AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_LOW")));
                break;

            case 2:
                levelAccessibilityUtterance = AppUtils.getLocalizedString(this.getContext(),"rk_accessibility_medium");
                batteryIcon.setContentDescription(batteryUtterance + levelAccessibilityUtterance +
                        AppUtils.getLocalizedString(this.getContext(),"rk_state_monitoring_charge_w"));
                batteryIcon.announceForAccessibility(String.format(AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_CHANGED"),
                        AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_MEDIUM")));
                break;

            case 3:
                levelAccessibilityUtterance = AppUtils.getLocalizedString(this.getContext(),"rk_accessibility_full");
                batteryIcon.setContentDescription(batteryUtterance + levelAccessibilityUtterance +
                        AppUtils.getLocalizedString(this.getContext(),"rk_state_monitoring_charge_w"));
                batteryIcon.announceForAccessibility(String.format(AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_CHANGED"),
                        AppUtils.getLocalizedString(this.getContext(),"@RK_ACCESSIBILITY_BATTERY_LEVEL_HIGH")));
                break;
        }
    }

    public void updateBattery(final String batStatus, final String batLevel) {
        // maps the device battery level "0".."6" onto the four icon levels (empty, low, medium, full)
        if ("CHARGING".equals(batStatus)) {

            // For example, ("CHARGING", "1") and ("CHARGING", "0") both select charging index 0,
            // while ("DISCHARGING", "5") selects non-charging index 3.
            if ("0".equals(batLevel) || "1".equals(batLevel)) {
                setChargingBatteryLevel(0);
            } else if ("2".equals(batLevel)) {
                setChargingBatteryLevel(1);
            } else if ("3".equals(batLevel)) {
                setChargingBatteryLevel(2);
            } else if ("4".equals(batLevel) || "5".equals(batLevel) || "6".equals(batLevel)) {
                setChargingBatteryLevel(3);
            }

        } else {

            // Any status other than exactly "CHARGING", including null, lands here; equals is
            // called on the literals, so null strings do not throw. A level outside "0".."6" or
            // null matches no branch, and the icon keeps its previous state.
            if ("0".equals(batLevel) || "1".equals(batLevel)) {
                setBatteryLevel(0);
            } else if ("2".equals(batLevel)) {
                setBatteryLevel(1);
            } else if ("3".equals(batLevel)) {
                setBatteryLevel(2);
            } else if ("4".equals(batLevel) || "5".equals(batLevel) || "6".equals(batLevel)) {
                setBatteryLevel(3);
            }
        }
    }

    /**
     * With power true, the time is hidden, the state text is shown and it is coloured. With power
     * false, only the default text colour is restored and visibility is left as it was.
     */
    public void updateStateColor(final boolean power) {

        if (power) {
            // Inside this branch !power is always false, so this always shows the state text and
            // hides the time.
            setTimeVisible(!power);
            stateText.setTextColor(getResources().getColor(R.color.color_e65a2e));
        } else {
            stateText.setTextColor(getResources().getColor(R.color.primary_text_default_material_dark));
        }
    }

    /**
     * Exactly one of the two texts is visible after each call; GONE rather than INVISIBLE lets the
     * visible one take the freed space.
     */
    public void setTimeVisible(final boolean visible) {
        if (visible) {
            timeText.setVisibility(VISIBLE);
            stateText.setVisibility(GONE);
        } else {
            timeText.setVisibility(GONE);
            stateText.setVisibility(VISIBLE);
        }
    }

    public void setStateText(final String state) {
        stateText.setText(state);
    }

    public void setTimeText(final String time) {
        timeText.setText(time);
    }
}
