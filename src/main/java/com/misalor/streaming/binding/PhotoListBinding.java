/*
 * Binds the photo list layout: it finds six views, passes five of them to PhotoListBaseBinding,
 * and sets localized keys on the cancel and delete buttons and the empty-state text. invalidateAll
 * in the constructor sets dirtyFlags to 2 and requests a rebind. executeBindings swaps the flags
 * to 0 under the lock and applies the keys only when bit 2 was set. setActivity just stores the
 * activity.
 */
package com.misalor.streaming.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.custom.ContentTextHelper;
import com.misalor.streaming.ui.homeguard.photo.PhotoListActivity;

public class PhotoListBinding extends PhotoListBaseBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    private final LinearLayout contentLayout;
    private long dirtyFlags = -1L;

    static {
        // The recycler view and the bottom button layout are found by id at slots 4 and 5; slots 0
        // to 3 come from binding tags.
        viewIdMap.put(R.id.recycler_view, 4);
        viewIdMap.put(R.id.bottom_btn_layout, 5);
    }

    public PhotoListBinding(DataBindingComponent component, View view) {
        this(component, view, ViewDataBinding.mapBindings(component, view, 6, includes, viewIdMap));
    }

    private PhotoListBinding(DataBindingComponent component, View view, Object[] bindings) {
        // Slot 5, mapped from bottom_btn_layout, is what the base class holds as rootLayout.
        super(component, view, 0, (ConstraintLayout) bindings[5], (Button) bindings[2],
                (Button) bindings[3], (RecyclerView) bindings[4], (TextView) bindings[1]);

        this.cancelButton.setTag((Object) null);
        this.deleteButton.setTag((Object) null);

        // Slot 0 is a LinearLayout held only here; the recycler view and slot 5 are not cleared
        // because they were found by id.
        this.contentLayout = (LinearLayout) bindings[0];
        this.contentLayout.setTag((Object) null);

        this.emptyText.setTag((Object) null);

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

        // Example: a fresh binding copies 2, 2 & 2 = 2, so the three keys are applied once; the
        // recycler view is never touched here.
        if ((dirtyFlags & 2) != 0) {
            ContentTextHelper.setLocalizedText(this.cancelButton, "@rk_button_cancel_w");
            ContentTextHelper.setLocalizedText(this.deleteButton, "@rk_label_delete_button");
            ContentTextHelper.setLocalizedText(this.emptyText, "@RK_UX30_TERM_NO_HOMEGUARD_PHOTO_S");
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
            this.dirtyFlags = 2L;
        }

        this.requestRebind();
    }

    @Override
    public void setActivity(PhotoListActivity activity) {
        // Only stores the activity; no flag is set and no rebind is requested.
        this.activity = activity;
    }
}
