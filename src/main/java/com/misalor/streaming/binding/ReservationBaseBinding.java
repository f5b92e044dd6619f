/*
 * Abstract binding for a reservation screen that exposes the root, the cancel and save buttons, a
 * time picker and a photo layout as public final fields, and holds a ReservationActivity
 * reference. The constructor stores the views and forwards its first three arguments to
 * ViewDataBinding.
 */
package com.misalor.streaming.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.ui.homeguard.reservation.ReservationActivity;

public abstract class ReservationBaseBinding extends ViewDataBinding {

    public final Button cancelButton;
    public final Button saveButton;
    public final TimePicker timePicker;
    public final LinearLayout photoLayout;

    /**
     * Null until a subclass's setActivity stores one.
     */
    protected ReservationActivity activity;

    public final ConstraintLayout rootLayout;

    protected ReservationBaseBinding(Object component, View view, int viewInt, ConstraintLayout rootLayout, Button cancelButton,
                                     Button saveButton, TimePicker timePicker, LinearLayout photoLayout) {
        super(component, view, viewInt);
        this.rootLayout = rootLayout;
        this.cancelButton = cancelButton;
        this.saveButton = saveButton;
        this.timePicker = timePicker;
        this.photoLayout = photoLayout;
    }

    public abstract void setActivity(ReservationActivity activity);
}
