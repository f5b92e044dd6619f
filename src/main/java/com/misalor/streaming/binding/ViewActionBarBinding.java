/*
 * Abstract binding for the view_action_bar layout. It exposes the three icon frames, the rotation
 * icon, the check box, the title and subtitle, the divider and the footer, content and bottom
 * containers as public final fields fixed at construction. Callers go through inflate, which
 * forwards to inflateWithComponent with the default DataBindingComponent. That method asks
 * ViewDataBinding.inflateInternal to inflate the layout and build its binding, then returns the
 * result as this type.
 */
package com.misalor.streaming.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.custom.RTLRotationImageView;

public abstract class ViewActionBarBinding extends ViewDataBinding {
    public final CheckBox checkBox;
    public final LinearLayout checkBoxContainer;
    public final RelativeLayout contentLayout;
    public final View divider;
    public final LinearLayout footerLayout;
    public final ImageView firstIcon;
    public final FrameLayout firstIconFrame;
    public final LinearLayout bottomLayout;
    public final ImageView secondIcon;
    public final FrameLayout secondIconFrame;
    public final RTLRotationImageView rotationIcon;
    public final FrameLayout rotationIconFrame;
    public final TextView subtitleText;
    public final TextView titleText;
    public final ImageView thirdIcon;
    public final FrameLayout thirdIconFrame;

    /**
     * Parameters arrive in a different order from the field declarations and each is assigned to
     * its field by name. A subclass must therefore pass views in this parameter order, or fields
     * end up holding the wrong views.
     */
    protected ViewActionBarBinding(Object obj, View rootView, int localFieldCount, RTLRotationImageView rotationImageView, FrameLayout rotationIconFrameLayout, ImageView iconFirst, FrameLayout iconFirstFrameLayout, ImageView iconSecond, FrameLayout iconSecondFrameLayout, ImageView iconThird, FrameLayout iconThirdFrameLayout, CheckBox checkBoxButton, LinearLayout checkBoxContainerLayout, TextView titleTextView, TextView subtitleTextView, View dividerView, LinearLayout footerLayoutView, RelativeLayout contentLayoutView, LinearLayout bottomLayoutView) {
        super(obj, rootView, localFieldCount);
        this.rotationIcon = rotationImageView;
        this.rotationIconFrame = rotationIconFrameLayout;
        this.firstIcon = iconFirst;
        this.firstIconFrame = iconFirstFrameLayout;
        this.secondIcon = iconSecond;
        this.secondIconFrame = iconSecondFrameLayout;
        this.thirdIcon = iconThird;
        this.thirdIconFrame = iconThirdFrameLayout;
        this.checkBox = checkBoxButton;
        this.checkBoxContainer = checkBoxContainerLayout;
        this.titleText = titleTextView;
        this.subtitleText = subtitleTextView;
        this.divider = dividerView;
        this.footerLayout = footerLayoutView;
        this.contentLayout = contentLayoutView;
        this.bottomLayout = bottomLayoutView;
    }

    /**
     * attachToRoot follows LayoutInflater: when true the inflated view is added to viewGroup;
     * otherwise viewGroup only supplies layout parameters.
     */
    public static ViewActionBarBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToRoot) {
        return inflateWithComponent(layoutInflater, viewGroup, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ViewActionBarBinding inflateWithComponent(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToRoot, Object obj) {
        // The cast assumes the binding built for R.layout.view_action_bar is a subclass of this
        // type; otherwise it throws ClassCastException.
        return (ViewActionBarBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.view_action_bar, viewGroup, attachToRoot, obj);
    }
}
