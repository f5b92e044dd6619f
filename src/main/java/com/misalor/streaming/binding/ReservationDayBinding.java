/*
 * Binds the weekday selector layout: it takes seven check boxes and a root LinearLayout from an
 * eight-slot array and hands the boxes to ReservationDayBaseBinding. It gives each box a localized
 * text key and a localized content-description key. It uses the same flag cycle as the other
 * bindings here, and when included by ReservationBinding that parent invalidates and executes it.
 */
package com.misalor.streaming.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.ui.custom.ContentTextHelper;

public class ReservationDayBinding extends ReservationDayBaseBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Null because all eight views are found through binding tags.
     */
    private static final SparseIntArray viewIdMap = null;
    private final LinearLayout contentLayout;
    private long dirtyFlags = -1L;

    public ReservationDayBinding(DataBindingComponent component, View view) {
        this(component, view, ViewDataBinding.mapBindings(component, view, 8, includes, viewIdMap));
    }

    private ReservationDayBinding(DataBindingComponent component, View view, Object[] bindings) {
        // Layout slots run sun 1, mon 2, tue 3, wed 4, thu 5, fri 6, sat 7; the casts are
        // reordered to fit the base constructor's alphabetical parameters.
        super(component, view, 0, (CheckBox) bindings[6], (CheckBox) bindings[2], (CheckBox) bindings[7], (CheckBox) bindings[1]
                , (CheckBox) bindings[5], (CheckBox) bindings[3], (CheckBox) bindings[4]);

        this.friCheckBox.setTag((Object) null);
        this.monCheckBox.setTag((Object) null);
        this.satCheckBox.setTag((Object) null);
        this.sunCheckBox.setTag((Object) null);
        this.thuCheckBox.setTag((Object) null);
        this.tueCheckBox.setTag((Object) null);
        this.wedCheckBox.setTag((Object) null);

        this.contentLayout = (LinearLayout) bindings[0];
        // Slot 0, the enclosing layout, is held only here.
        this.contentLayout.setTag((Object) null);

        this.setRootTag(view);

        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;

        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        // Example: the first pass copies 2, so each of the seven boxes gets two calls, fourteen in
        // all.
        if ((dirtyFlags & 2) != 0) {
            ContentTextHelper.setLocalizedText(this.friCheckBox, "@rk_day_fri_w");
            // Content description is what accessibility services read, so it gets its own key
            // apart from the short visible text.
            ContentTextHelper.setLocalizedContentDescription(this.friCheckBox, "@rk_term_day_fri_w");
            ContentTextHelper.setLocalizedText(this.monCheckBox, "@rk_day_mon_w");
            ContentTextHelper.setLocalizedContentDescription(this.monCheckBox, "@rk_term_day_mon_w");
            ContentTextHelper.setLocalizedText(this.satCheckBox, "@rk_day_sat_w");
            ContentTextHelper.setLocalizedContentDescription(this.satCheckBox, "@rk_term_day_sat_w");
            ContentTextHelper.setLocalizedText(this.sunCheckBox, "@rk_day_sun_w");
            ContentTextHelper.setLocalizedContentDescription(this.sunCheckBox, "@rk_term_day_sun_w");
            ContentTextHelper.setLocalizedText(this.thuCheckBox, "@rk_day_tur_w");
            ContentTextHelper.setLocalizedContentDescription(this.thuCheckBox, "@rk_term_day_tur_w");
            ContentTextHelper.setLocalizedText(this.tueCheckBox, "@rk_day_tue_w");
            ContentTextHelper.setLocalizedContentDescription(this.tueCheckBox, "@rk_term_day_tue_w");
            ContentTextHelper.setLocalizedText(this.wedCheckBox, "@rk_day_wed_w");
            ContentTextHelper.setLocalizedContentDescription(this.wedCheckBox, "@rk_term_day_wed_w");
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // One assignment suffices because bit 2 is the only flag executeBindings tests.
            this.dirtyFlags = 2L;
        }

        this.requestRebind();
    }
}
