/*
 * Binds the reservation layout, which includes a day-picker layout bound by its own
 * ReservationDayBaseBinding. The constructor maps ten slots, clears binding tags, attaches the
 * included binding with setContainedBinding and calls invalidateAll. invalidateAll marks this
 * binding dirty, invalidates the day binding and requests a rebind. executeBindings applies four
 * localized keys when bit 2 was set and always runs the day binding's pending work afterwards.
 * hasPendingBindings reports work if either binding has any.
 */
package com.misalor.streaming.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.custom.ContentTextHelper;
import com.misalor.streaming.ui.homeguard.reservation.ReservationActivity;

public class ReservationBinding extends ReservationBaseBinding {
    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewIdMap;

    static {
        includes = new ViewDataBinding.IncludedLayouts(10);
        // Declares that the view at slot 2 includes view_reservation_day, whose binding goes into
        // slot 6 of the array.
        includes.setIncludes(2, new String[]{"view_reservation_day"}, new int[]{6}, new int[]{R.layout.view_reservation_day});

        viewIdMap = new SparseIntArray();
        // Slots 7 to 9 are found by id; slots 0 to 5 come from binding tags and slot 6 from the
        // include above.
        viewIdMap.put(R.id.v_photo, 7);
        viewIdMap.put(R.id.timePicker, 8);
        viewIdMap.put(R.id.bottom_btn_layout, 9);
    }

    private final TextView startTimeText;
    /**
     * Binding of the included day layout; this class drives its invalidation and execution.
     */
    private final ReservationDayBaseBinding dayLayoutBinding;
    private final TextView repeatText;
    /**
     * The slot 0 LinearLayout, held apart from the base class's rootLayout, which is slot 9 from
     * bottom_btn_layout.
     */
    private final LinearLayout rootLayout2;
    private final LinearLayout repeatLayout;
    private long dirtyFlags = -1L;

    public ReservationBinding(DataBindingComponent component, View view) {
        this(component, view, ViewDataBinding.mapBindings(component, view, 10, includes, viewIdMap));
    }

    private ReservationBinding(DataBindingComponent component, View view, Object[] bindings) {
        super(component, view, 0, (ConstraintLayout) bindings[9], (Button) bindings[4], (Button) bindings[5], (TimePicker) bindings[8], (LinearLayout) bindings[7]);

        this.cancelButton.setTag((Object) null);

        this.rootLayout2 = (LinearLayout) bindings[0];
        this.rootLayout2.setTag((Object) null);

        this.startTimeText = (TextView) bindings[1];
        this.startTimeText.setTag((Object) null);

        this.repeatLayout = (LinearLayout) bindings[2];
        this.repeatLayout.setTag((Object) null);

        this.dayLayoutBinding = (ReservationDayBaseBinding) bindings[6];
        // Registers this binding as the container of the included one, so a rebind that the day
        // binding requests is routed through this binding.
        this.setContainedBinding(this.dayLayoutBinding);

        this.repeatText = (TextView) bindings[3];
        this.repeatText.setTag((Object) null);

        this.saveButton.setTag((Object) null);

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

        // Example: after construction the copy is 2, 2 & 2 = 2, so the two buttons and two labels
        // get their keys.
        if ((dirtyFlags & 2) != 0) {
            ContentTextHelper.setLocalizedText(this.cancelButton, "@rk_button_cancel_w");
            ContentTextHelper.setLocalizedText(this.startTimeText, "@RK_TERM_START_TIME_W");
            ContentTextHelper.setLocalizedText(this.repeatText, "@RK_TERM_REPEAT_W");
            ContentTextHelper.setLocalizedText(this.saveButton, "@rk_button_save_w");
        }

        // Outside the flag check so the day binding's own pending changes are applied even when
        // this binding copied 0.
        ViewDataBinding.executeBindingsOn(this.dayLayoutBinding);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }

        // Checked after the lock is released, so this binding's monitor is not held while the day
        // binding takes its own.
        if (this.dayLayoutBinding.hasPendingBindings()) {
            return true;
        }

        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 2L;
        }

        // Invalidating the day binding before requestRebind lets the next pass apply both layouts'
        // texts.
        this.dayLayoutBinding.invalidateAll();
        this.requestRebind();
    }

    @Override
    public void setActivity(ReservationActivity activity) {
        this.activity = activity;
    }
}
