/*
 * Abstract ViewDataBinding base for guide layouts; its constructor only forwards its three
 * arguments.
 */
package com.misalor.streaming.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class GuideBaseBinding extends ViewDataBinding {

    protected GuideBaseBinding(Object component, View view, int viewInt) {
        super(component, view, viewInt);
    }

}
