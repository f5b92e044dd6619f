/*
 * Binds the photo view layout: it finds eight views, hands seven of them to PhotoConfirmBinding
 * and keeps the slot 0 RelativeLayout. It sets no text or other values, so executeBindings only
 * clears dirtyFlags. The flag cycle still lets hasPendingBindings report true from construction or
 * an invalidateAll until the next executeBindings.
 */
package com.misalor.streaming.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.custom.ContainedButton;
import com.misalor.streaming.ui.homeguard.photo.CustomViewPager;
import com.misalor.streaming.ui.homeguard.photo.PhotoConfirmActivity;

public class PhotoViewBinding extends PhotoConfirmBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    private final RelativeLayout contentLayout;
    private long dirtyFlags = -1L;

    static {
        // Six views are found by id at slots 2 to 7; slots 0 and 1 come from binding tags, which
        // is why only those two are cleared below.
        viewIdMap.put(R.id.view_pager, 2);
        viewIdMap.put(R.id.v_overlay, 3);
        viewIdMap.put(R.id.v_overlay_top, 4);
        viewIdMap.put(R.id.tv_new_photo_date, 5);
        viewIdMap.put(R.id.accessiblity_photo_view, 6);
        viewIdMap.put(R.id.btn_save, 7);
    }

    public PhotoViewBinding(DataBindingComponent component, View view) {
        this(component, view, ViewDataBinding.mapBindings(component, view, 8, includes, viewIdMap));
    }

    private PhotoViewBinding(DataBindingComponent component, View view, Object[] bindings) {
        // Slot 1 is passed as detailLayout, the only base-class view reached through a binding
        // tag.
        super(component, view, 0, (View) bindings[6], (ContainedButton) bindings[7],
                (TextView) bindings[5], (LinearLayout) bindings[3], (LinearLayout) bindings[1],
                (LinearLayout) bindings[4], (CustomViewPager) bindings[2]);

        this.contentLayout = (RelativeLayout) bindings[0];
        this.contentLayout.setTag((Object) null);
        this.detailLayout.setTag((Object) null);

        this.setRootTag(view);

        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // No bit is tested because nothing depends on the flags; zeroing them is all a pass does.
        synchronized (this) {
            this.dirtyFlags = 0L;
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
    public void setActivity(PhotoConfirmActivity activity) {
        // Only stores the activity; executeBindings never reads it.
        this.activity = activity;
    }
}
