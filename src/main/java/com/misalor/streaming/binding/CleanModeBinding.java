/*
 * Binds a clean-mode popup layout: it finds 31 views in the inflated tree, hands most of them to
 * ViewPopupCleanModeBinding, and sets localized text keys on two titles and three radio buttons.
 * The constructor maps the views and clears their binding tags. It then tags the root and calls
 * invalidateAll, which marks bit 2 dirty and requests a rebind. executeBindings later copies and
 * clears the flags under the object lock and applies the text only when that bit was set.
 * dirtyFlags is the only mutable state, and every read or write of it synchronizes on the binding
 * itself.
 */
package com.misalor.streaming.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.custom.ContentTextHelper;
import com.misalor.streaming.ui.homeview.view.ArrowLayout;

public class CleanModeBinding extends ViewPopupCleanModeBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps layout ids to their slot in the bindings array; slots 0 to 5 are absent here, so
     * mapBindings must fill them from the views' binding tags.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    /**
     * Starts at -1 so every bit is set before the first pass; invalidateAll then narrows it to 2,
     * the only bit executeBindings tests.
     */
    private long dirtyFlags = -1;
    /**
     * The view at slot 5, which the superclass does not hold; it is kept here so executeBindings
     * can set its text.
     */
    private final TextView titleText2;

    static {
        viewIdMap.put(R.id.arrow, 6);
        viewIdMap.put(R.id.main_panel, 7);
        viewIdMap.put(R.id.tv_clean_mode_desc, 8);
        viewIdMap.put(R.id.control_button_area, 9);
        viewIdMap.put(R.id.rg_clean_mode, 10);
        viewIdMap.put(R.id.panel_option, 11);
        viewIdMap.put(R.id.line_mode_option_0, 12);
        viewIdMap.put(R.id.mode_option_layout_0, 13);
        viewIdMap.put(R.id.tv_mode_option_0, 14);
        viewIdMap.put(R.id.cb_mode_option_0, 15);
        viewIdMap.put(R.id.mode_option_layout_1, 16);
        viewIdMap.put(R.id.tv_mode_option_1, 17);
        viewIdMap.put(R.id.cb_mode_option_1, 18);
        viewIdMap.put(R.id.line_mode_option_1, 19);
        viewIdMap.put(R.id.mode_option_layout_2, 20);
        viewIdMap.put(R.id.tv_mode_option_2, 21);
        viewIdMap.put(R.id.cb_mode_option_2, 22);
        viewIdMap.put(R.id.mode_option_layout_3, 23);
        viewIdMap.put(R.id.tv_mode_option_3, 24);
        viewIdMap.put(R.id.cb_mode_option_3, 25);
        viewIdMap.put(R.id.water_supply_layout, 26);
        viewIdMap.put(R.id.rg_water_supply_level, 27);
        viewIdMap.put(R.id.rb_water_supply_level_dry, 28);
        viewIdMap.put(R.id.rb_water_supply_level_low, 29);
        viewIdMap.put(R.id.rb_water_supply_level_high, 30);
    }

    public CleanModeBinding(DataBindingComponent component, View view) {
        // 31 is the length of the bindings array and must exceed the highest slot used, 30.
        this(component, view, ViewDataBinding.mapBindings(component, view, 31, includes, viewIdMap));
    }

    private CleanModeBinding(DataBindingComponent component, View view, Object[] bindings) {
        // Each cast must match the view type at that slot in the layout, or construction throws
        // ClassCastException; slot 5 is left out here and taken for titleText2 below.
        super(component, view, 0, (ArrowLayout) bindings[6], (Switch) bindings[15], (Switch) bindings[18], (Switch) bindings[22]
                , (Switch) bindings[25], (LinearLayout) bindings[9], (LinearLayout) bindings[12], (LinearLayout) bindings[19]
                , (LinearLayout) bindings[7], (LinearLayout) bindings[13], (LinearLayout) bindings[16], (LinearLayout) bindings[20]
                , (LinearLayout) bindings[23], (LinearLayout) bindings[11], (RadioButton) bindings[2], (RadioButton) bindings[4]
                , (RadioButton) bindings[3], (RadioButton) bindings[28], (RadioButton) bindings[30], (RadioButton) bindings[29]
                , (RadioGroup) bindings[10], (RadioGroup) bindings[27], (FrameLayout) bindings[0], (TextView) bindings[1]
                , (TextView) bindings[8], (TextView) bindings[14], (TextView) bindings[17], (TextView) bindings[21]
                , (TextView) bindings[24], (LinearLayout) bindings[26]);
        this.titleText2 = (TextView) bindings[5];
        // Only the views reached through binding tags are cleared; views found through viewIdMap
        // are left as they are.
        this.titleText2.setTag(null);
        this.edgeRadio.setTag(null);
        this.zigzagRadio.setTag(null);
        this.focusRadio.setTag(null);
        this.panelLayout.setTag(null);
        this.titleText.setTag(null);
        setRootTag(view);
        // Runs last so every field is assigned before a rebind can be requested.
        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Copying and zeroing in one locked step means an invalidateAll that races with this
        // method either lands before the copy and is handled now, or lands after it and leaves a
        // nonzero value for the next pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        // Example: after construction the copy is 2, 2 & 2 = 2, so all five texts are set; a later
        // pass with no invalidation copies 0 and touches nothing.
        if ((dirtyFlags & 2) != 0) {
            ContentTextHelper.setLocalizedText(this.titleText2, "@rk_term_cleanmode_edge_w");
            ContentTextHelper.setLocalizedText(this.edgeRadio, "@rk_term_cleanmode_edge_w");
            ContentTextHelper.setLocalizedText(this.focusRadio, "@rk_term_cleanmode_focus_w");
            ContentTextHelper.setLocalizedText(this.zigzagRadio, "@rk_term_cleanmode_zigzag_w");
            ContentTextHelper.setLocalizedText(this.titleText, "@RK_TITLE_HOME_CLEANMODE_W");
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first executeBindings, and again after each
            // invalidateAll.
            return this.dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // A plain assignment instead of an OR is enough because 2 is the only flag this
            // binding tests.
            this.dirtyFlags = 2;
        }
        this.requestRebind();
    }
}
