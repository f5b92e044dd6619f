/*
 * Abstract binding for a photo list screen that holds the root, two buttons, a recycler view and
 * an empty-state text as public final fields, plus a PhotoListActivity reference. The constructor
 * just stores the views and forwards its first three arguments to ViewDataBinding.
 */
package com.misalor.streaming.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.streaming.ui.homeguard.photo.PhotoListActivity;

public abstract class PhotoListBaseBinding extends ViewDataBinding {

    public final Button cancelButton;
    public final Button deleteButton;
    public final RecyclerView recyclerView;
    public final TextView emptyText;
    /**
     * Null until a subclass's setActivity stores one.
     */
    protected PhotoListActivity activity;
    public final ConstraintLayout rootLayout;

    protected PhotoListBaseBinding(Object component, View view, int viewInt, ConstraintLayout rootLayout, Button cancelButton,
                                   Button deleteButton, RecyclerView recyclerView, TextView emptyText) {
        super(component, view, viewInt);
        this.rootLayout = rootLayout;
        this.cancelButton = cancelButton;
        this.deleteButton = deleteButton;
        this.recyclerView = recyclerView;
        this.emptyText = emptyText;
    }

    public abstract void setActivity(PhotoListActivity activity);
}
