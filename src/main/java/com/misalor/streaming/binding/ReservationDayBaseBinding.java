/*
 * Abstract binding for a seven-day selector that exposes one CheckBox per weekday as public final
 * fields. The constructor takes the boxes in alphabetical order of day names, not calendar order,
 * and forwards its first three arguments to ViewDataBinding.
 */
package com.misalor.streaming.binding;

import android.view.View;
import android.widget.CheckBox;

import androidx.databinding.ViewDataBinding;

public abstract class ReservationDayBaseBinding extends ViewDataBinding {

    public final CheckBox friCheckBox;

    public final CheckBox monCheckBox;

    public final CheckBox satCheckBox;

    public final CheckBox sunCheckBox;

    public final CheckBox thuCheckBox;

    public final CheckBox tueCheckBox;

    public final CheckBox wedCheckBox;

    /**
     * Subclasses must pass the boxes in this order; because all share one type, swapping two still
     * compiles but wires the wrong day.
     */
    protected ReservationDayBaseBinding(Object component, View view, int viewInt, CheckBox friCheckBox,
                                        CheckBox monCheckBox, CheckBox satCheckBox, CheckBox sunCheckBox,
                                        CheckBox thuCheckBox, CheckBox tueCheckBox, CheckBox wedCheckBox) {
        super(component, view, viewInt);
        this.friCheckBox = friCheckBox;
        this.monCheckBox = monCheckBox;
        this.satCheckBox = satCheckBox;
        this.sunCheckBox = sunCheckBox;
        this.thuCheckBox = thuCheckBox;
        this.tueCheckBox = tueCheckBox;
        this.wedCheckBox = wedCheckBox;
    }

}
