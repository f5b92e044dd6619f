/*
 * Declares the home guard screen's binding type. Twelve views are fixed at construction as public
 * final fields for screen code to use directly, and a HomeGuardActivity variable is kept for
 * subclasses. The constructor only stores what it is given, so the subclass decides which view
 * fills which field. setActivity is left for the subclass to implement.
 */
package com.misalor.streaming.binding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class HomeGuardBinding extends androidx.databinding.ViewDataBinding {
    // views
    @NonNull
    public final android.widget.Switch reservationSwitch;
    @NonNull
    public final android.widget.FrameLayout switchLayout;
    @NonNull
    public final android.widget.TextView settingText;
    @NonNull
    public final android.widget.TextView periodDescText;
    @NonNull
    public final android.widget.TextView reserveText;
    @NonNull
    public final android.widget.TextView selectPushDescText;
    @NonNull
    public final android.widget.FrameLayout rootFrame;
    @NonNull
    public final android.widget.LinearLayout locationLayout;
    @NonNull
    public final android.widget.LinearLayout periodLayout;
    @NonNull
    public final android.widget.LinearLayout photoLayout;
    @NonNull
    public final android.widget.FrameLayout reservationLayout;
    @NonNull
    public final android.widget.LinearLayout selectPushLayout;
    // variables
    protected com.misalor.streaming.ui.homeguard.HomeGuardActivity activity;

    /**
     * Each view is stored under its parameter's name in declared order. HomeGuardBindingImpl fills
     * these from tagged slots 0, 3 and 6 (rootFrame, settingText and reserveText) and from id
     * slots 9 to 17 for the rest. The parameter order does not follow slot order.
     */
    protected HomeGuardBinding(Object _bindingComponent, android.view.View _root, int _localFieldCount
        , android.widget.Switch reservationSwitch
        , android.widget.FrameLayout switchLayout
        , android.widget.TextView settingText
        , android.widget.TextView periodDescText
        , android.widget.TextView reserveText
        , android.widget.TextView selectPushDescText
        , android.widget.FrameLayout rootFrame
        , android.widget.LinearLayout locationLayout
        , android.widget.LinearLayout periodLayout
        , android.widget.LinearLayout photoLayout
        , android.widget.FrameLayout reservationLayout
        , android.widget.LinearLayout selectPushLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.reservationSwitch = reservationSwitch;
        this.switchLayout = switchLayout;
        this.settingText = settingText;
        this.periodDescText = periodDescText;
        this.reserveText = reserveText;
        this.selectPushDescText = selectPushDescText;
        this.rootFrame = rootFrame;
        this.locationLayout = locationLayout;
        this.periodLayout = periodLayout;
        this.photoLayout = photoLayout;
        this.reservationLayout = reservationLayout;
        this.selectPushLayout = selectPushLayout;
    }

    //getters and setters
    public abstract void setActivity(@Nullable com.misalor.streaming.ui.homeguard.HomeGuardActivity activity);
}
