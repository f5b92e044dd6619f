/*
 * Declares the abstract data-binding holder for the guide list screen. It exposes five
 * LinearLayout sections as public final fields, which the constructor sets once, and keeps the
 * owning GuideListActivity for a subclass to assign through setActivity.
 */
package com.misalor.streaming.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.ui.homeguard.guide.GuideListActivity;

public abstract class GuideListBinding extends ViewDataBinding {
    public final LinearLayout aboutLayout;
    public final LinearLayout cautionLayout;
    public final LinearLayout locationLayout;
    public final LinearLayout photoLayout;
    public final LinearLayout useLayout;
    /**
     * Starts as null and changes only through the subclass's setActivity.
     */
    protected GuideListActivity activity;

    protected GuideListBinding(Object bindingComponent, View root, int localFieldCount, LinearLayout aboutLayout, LinearLayout cautionLayout, LinearLayout locationLayout, LinearLayout photoLayout, LinearLayout useLayout) {
        super(bindingComponent, root, localFieldCount);
        this.aboutLayout = aboutLayout;
        this.cautionLayout = cautionLayout;
        this.locationLayout = locationLayout;
        this.photoLayout = photoLayout;
        this.useLayout = useLayout;
    }

    public abstract void setActivity(GuideListActivity activity);
}
