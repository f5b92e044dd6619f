/*
 * Binds the home view layout, which has no expressions of its own but embeds the clean-mode popup
 * layout as a child binding. mapBindings fills sixteen slots, and fourteen views go to
 * HomeViewBinding. Slot 1 holds the child binding and slot 0 the FrameLayout that contains the
 * include. Each lifecycle method also reaches the child: hasPendingBindings asks it, invalidateAll
 * invalidates it, and executeBindings runs its pending bindings right away.
 */
package com.misalor.streaming.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lge.ffplayer.view.PresentationGLview;
import com.misalor.streaming.R;
import com.misalor.streaming.ui.homeview.HomeViewActivity;
import com.misalor.streaming.ui.homeview.view.TopButtonView;
import com.misalor.streaming.ui.homeview.view.TopIndicatorLayout;
import com.misalor.streaming.ui.homeview.view.TopMenuLayout;
import com.misalor.streaming.ui.view.JoystickView;

public class HomeViewBindingImpl extends HomeViewBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // IncludedLayouts(16) matches the slot count. setIncludes(0, ...) records that the view in
        // slot 0 contains an include of view_dummy_popup_clean_mode_layout, whose binding is
        // placed in slot 1.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(16);
        sIncludes.setIncludes(0, new String[] {"view_dummy_popup_clean_mode_layout"},
            new int[] {1}, new int[] {R.layout.view_dummy_popup_clean_mode_layout});
        // Slots 2 to 15 come from view ids, so together with slots 0 and 1 the array needs sixteen
        // entries.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.main_view, 2);
        sViewsWithIds.put(R.id.stream_view, 3);
        sViewsWithIds.put(R.id.global_menu_bg, 4);
        sViewsWithIds.put(R.id.slide_panel_menu, 5);
        sViewsWithIds.put(R.id.btn_back, 6);
        sViewsWithIds.put(R.id.hide_area, 7);
        sViewsWithIds.put(R.id.btn_setting_cleaning, 8);
        sViewsWithIds.put(R.id.btn_setting_homing, 9);
        sViewsWithIds.put(R.id.btn_setting_mode, 10);
        sViewsWithIds.put(R.id.btn_setting_homeguard, 11);
        sViewsWithIds.put(R.id.tiv_panel, 12);
        sViewsWithIds.put(R.id.editText, 13);
        sViewsWithIds.put(R.id.joy_wheel, 14);
        sViewsWithIds.put(R.id.panel_prevent_touch, 15);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout dummyPopupRoot;
    @NonNull
    private final DummyPopupBinding dummyPopupBinding;

    public HomeViewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private HomeViewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TopButtonView) bindings[6]
            , (TopButtonView) bindings[8]
            , (TopButtonView) bindings[11]
            , (TopButtonView) bindings[9]
            , (TopButtonView) bindings[10]
            , (android.widget.EditText) bindings[13]
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[7]
            , (JoystickView) bindings[14]
            , (android.widget.FrameLayout) bindings[2]
            , (android.widget.FrameLayout) bindings[15]
            , (TopMenuLayout) bindings[5]
            , (PresentationGLview) bindings[3]
            , (TopIndicatorLayout) bindings[12]
            );
        // The include's binding arrives already built in slot 1 and is cast to DummyPopupBinding,
        // so the included layout's binding must extend that type.
        this.dummyPopupBinding = (DummyPopupBinding) bindings[1];
        // Registers this binding as the child's container, so a rebind the child requests is
        // routed through this binding.
        setContainedBinding(this.dummyPopupBinding);
        this.dummyPopupRoot = (android.widget.FrameLayout) bindings[0];
        this.dummyPopupRoot.setTag(null);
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
        // Pending work in the child counts too, so this returns true even when this binding's own
        // flags are 0.
        if (dummyPopupBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        // The child is invalidated before this binding's rebind is requested, so the next pass
        // reapplies the popup's texts as well.
        dummyPopupBinding.invalidateAll();
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // This binding has no expressions, so its flags are cleared without being read.
        // executeBindingsOn then runs the child's bindings in the same pass if it has any pending.
        synchronized(this) {
            mDirtyFlags = 0;
        }
        executeBindingsOn(dummyPopupBinding);
    }
    // dirty flag
    private  long mDirtyFlags = -1L;

    //getters and setters
    @Override
    public void setActivity(@Nullable HomeViewActivity activity) {
        // Stores the activity only. Nothing in this binding reads it or marks itself dirty when it
        // changes.
        this.activity = activity;
    }
}
