/*
 * Fills HomeGuardBinding from an eighteen-slot view array and keeps six more views privately. It
 * then sets localized text on seven labels through ContentTextHelper. Construction maps the views,
 * clears their binding tags, tags the root and calls invalidateAll. The library then runs
 * executeBindings, which takes and clears the dirty flags under lock and applies the text only
 * when bit 0x2 was set. setActivity stores the activity, and nothing here reads it.
 */
package com.misalor.streaming.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.misalor.streaming.R;

public class HomeGuardBindingImpl extends HomeGuardBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * View ids fill slots 9 to 17; cb_reservation lands in slot 14, which becomes
     * reservationSwitch. Slots 0 to 8 come from tagged views.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.v_location, 9);
        sViewsWithIds.put(R.id.v_period, 10);
        sViewsWithIds.put(R.id.tv_period_desc, 11);
        sViewsWithIds.put(R.id.v_reservation, 12);
        sViewsWithIds.put(R.id.switch_layout, 13);
        sViewsWithIds.put(R.id.cb_reservation, 14);
        sViewsWithIds.put(R.id.v_photo, 15);
        sViewsWithIds.put(R.id.v_select_push, 16);
        sViewsWithIds.put(R.id.tv_select_push_desc, 17);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mainLayout;
    @NonNull
    private final android.widget.TextView positionText;
    @NonNull
    private final android.widget.TextView timeText;
    @NonNull
    private final android.widget.TextView reservationTitleText;
    @NonNull
    private final android.widget.TextView photoText;
    @NonNull
    private final android.widget.TextView motionDetectionText;

    public HomeGuardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Eighteen slots hold indices 0 to 17, and tv_select_push_desc at 17 is the largest.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private HomeGuardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 3 and 6 are tagged views that HomeGuardBinding exposes as settingText and
        // reserveText. That is why their tags are cleared further down along with the private
        // views' tags.
        super(bindingComponent, root, 0
            , (android.widget.Switch) bindings[14]
            , (android.widget.FrameLayout) bindings[13]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[17]
            , (android.widget.FrameLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.FrameLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[16]
            );
        // mainLayout has its tag cleared but receives no text in executeBindings; it is only kept.
        this.mainLayout = (android.widget.LinearLayout) bindings[1];
        this.mainLayout.setTag(null);
        this.positionText = (android.widget.TextView) bindings[2];
        this.positionText.setTag(null);
        this.timeText = (android.widget.TextView) bindings[4];
        this.timeText.setTag(null);
        this.reservationTitleText = (android.widget.TextView) bindings[5];
        this.reservationTitleText.setTag(null);
        this.photoText = (android.widget.TextView) bindings[7];
        this.photoText.setTag(null);
        this.motionDetectionText = (android.widget.TextView) bindings[8];
        this.motionDetectionText.setTag(null);
        this.settingText.setTag(null);
        this.reserveText.setTag(null);
        // rootFrame holds slot 0. Its tag is cleared before setRootTag puts this binding on root.
        this.rootFrame.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 is the single flag that executeBindings checks.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and zeroed in one locked step. An invalidateAll that arrives while
        // the labels are being set therefore leaves 0x2 for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Example: right after construction the copy is 0x2, so all eight calls run. An
        // executeBindings with no invalidation in between copies 0 and sets nothing.
        if ((dirtyFlags & 0x2L) != 0) {
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.positionText, "@rk_term_homeguard_position_w");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.timeText, "@rk_term_homeguard_time_w");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.reservationTitleText, "@rk_title_homeguard_reservation_ui20_w");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.photoText, "@rk_term_homeguard_photo_w");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.motionDetectionText, "@rk_term_homeguard_motion_detection_w");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.settingText, "@rk_term_setting_req_w");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.reserveText, "@rk_term_usage_reserve_homeguard_ui20_s");
            // reserveText also gets the same key as its content description, so screen readers get
            // a description drawn from the same key as the visible text.
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedContentDescription(this.reserveText, "@rk_term_usage_reserve_homeguard_ui20_s");
        }
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
    /**
     * Only stores the reference. No dirty bit is set and executeBindings does not use activity, so
     * calling this causes no rebind.
     */
    @Override
    public void setActivity(@Nullable com.misalor.streaming.ui.homeguard.HomeGuardActivity activity) {
        this.activity = activity;
    }
}
