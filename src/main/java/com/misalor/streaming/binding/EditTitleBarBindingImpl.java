/*
 * Binds the edit title bar layout onto ViewActionBarBinding. mapBindings fills a seventeen-slot
 * array, sixteen slots go to the parent's constructor, and slot 1 stays here as titleTextView.
 * invalidateAll sets bit 0x2 and requests a rebind. executeBindings then takes and clears the
 * flags under lock and, if that bit was set, passes one key string to ContentTextHelper for
 * titleTextView.
 */
package com.misalor.streaming.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.misalor.streaming.R;

public class EditTitleBarBindingImpl extends ViewActionBarBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * View ids fill slots 2 to 16. Slots 0 and 1 (the LinearLayout handed to the parent, and
     * titleTextView) come from tagged views.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.v_title_mode, 2);
        sViewsWithIds.put(R.id.btn_left_layout, 3);
        sViewsWithIds.put(R.id.btn_left, 4);
        sViewsWithIds.put(R.id.tv_title, 5);
        sViewsWithIds.put(R.id.btn_right_third_layout, 6);
        sViewsWithIds.put(R.id.btn_right_third, 7);
        sViewsWithIds.put(R.id.btn_right_second_layout, 8);
        sViewsWithIds.put(R.id.btn_right_second, 9);
        sViewsWithIds.put(R.id.btn_right_first_layout, 10);
        sViewsWithIds.put(R.id.btn_right_first, 11);
        sViewsWithIds.put(R.id.v_edit_mode, 12);
        sViewsWithIds.put(R.id.v_check, 13);
        sViewsWithIds.put(R.id.checkbox, 14);
        sViewsWithIds.put(R.id.tv_selected_count, 15);
        sViewsWithIds.put(R.id.v_bottom_line, 16);
    }
    // views
    @NonNull
    private final android.widget.TextView titleTextView;

    public EditTitleBarBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Seventeen slots cover indices 0 to 16, and v_bottom_line's slot 16 is the largest.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private EditTitleBarBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent's parameters are positional, so each slot must sit where ViewActionBarBinding
        // expects it. A wrong slot shows up here as a ClassCastException or, where the types
        // agree, as a view stored in the wrong field.
        super(bindingComponent, root, 0
            , (com.misalor.streaming.ui.custom.RTLRotationImageView) bindings[4]
            , (android.widget.FrameLayout) bindings[3]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.FrameLayout) bindings[8]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.FrameLayout) bindings[6]
            , (android.widget.CheckBox) bindings[14]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[5]
            , (android.view.View) bindings[16]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.RelativeLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[2]
            );
        this.titleTextView = (android.widget.TextView) bindings[1];
        this.titleTextView.setTag(null);
        this.checkBoxContainer.setTag(null);
        // setRootTag lets the library find this binding again from the root view.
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
                // mDirtyFlags starts at -1, but the constructor's call to this method replaces it
                // with 0x2, the only bit that executeBindings checks.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // When bit 0x2 is set, the title gets the key once per invalidation. Later passes with
        // clear flags leave its text as it is.
        if ((dirtyFlags & 0x2L) != 0) {
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.titleTextView, "rk_term_delete_all_ui20_w");
        }
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
