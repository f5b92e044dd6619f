/*
 * Gives the safety guide binding a protected slot for the guide detail activity and requires
 * subclasses to implement setActivity.
 */
package com.misalor.streaming.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;

public abstract class HomeGuardSafetyGuideBindingBase extends ViewDataBinding {

    protected GuideDetailActivity activity;

    protected HomeGuardSafetyGuideBindingBase(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    public abstract void setActivity(GuideDetailActivity activity);
}
