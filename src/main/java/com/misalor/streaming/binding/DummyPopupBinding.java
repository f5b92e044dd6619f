/*
 * Holds the four views that layouts bound through this base type share. They are fixed at
 * construction as public final fields. Subclasses supply the views and do all dirty tracking and
 * binding work.
 */
package com.misalor.streaming.binding;

import androidx.annotation.NonNull;

public abstract class DummyPopupBinding extends androidx.databinding.ViewDataBinding {
    // views
    @NonNull
    public final android.widget.TextView descText;
    @NonNull
    public final android.view.View paddingView;
    @NonNull
    public final android.widget.LinearLayout mainPanel;
    @NonNull
    public final android.widget.FrameLayout rootLayout;

    /**
     * The views are stored by parameter name. DummyPopupCleanModeBindingImpl passes 0 as
     * _localFieldCount because it observes no fields.
     */
    protected DummyPopupBinding(Object _bindingComponent, android.view.View _root, int _localFieldCount
        , android.widget.TextView descText
        , android.view.View paddingView
        , android.widget.LinearLayout mainPanel
        , android.widget.FrameLayout rootLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.descText = descText;
        this.paddingView = paddingView;
        this.mainPanel = mainPanel;
        this.rootLayout = rootLayout;
    }
}
