/*
 * Binds two text views under a linear layout to fixed localized-text keys. invalidateAll, called
 * at the end of the constructor, sets bit 0x2 and requests a rebind. executeBindings then clears
 * the flags under a lock and writes both texts. hasPendingBindings reports whether the flag
 * remains, and setActivity only records the activity.
 */
package com.misalor.streaming.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.ui.custom.ContentTextHelper;
import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;

public class HomePhotoGuideBinding extends HomePhotoGuideBindingBase {

    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    private static final SparseIntArray VIEW_IDS = null;

    private final LinearLayout root;

    private long dirtyFlags = -1;

    private final TextView photoGuideText1;
    private final TextView photoGuideText2;

    public HomePhotoGuideBinding(DataBindingComponent bindingComponent, View root) {
        // Three slots: the root at 0 and the two text views at 1 and 2, found by tag.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, INCLUDES, VIEW_IDS));
    }

    private HomePhotoGuideBinding(
            DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);

        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);

        this.photoGuideText1 = (TextView) bindings[1];
        this.photoGuideText1.setTag(null);

        this.photoGuideText2 = (TextView) bindings[2];
        this.photoGuideText2.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and zeroed in one locked block, so an invalidation arriving
        // mid-update is kept for the next pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        // Flags of 0x2 write both texts, while flags of 0 leave them untouched.
        if ((dirtyFlags & 0x2L) != 0) {
            ContentTextHelper.setLocalizedText(photoGuideText1, "@RK_UX30_HOMEGUARD_PHOTO_GUIDE_1");
            ContentTextHelper.setLocalizedText(photoGuideText2, "@RK_UX30_HOMEGUARD_PHOTO_GUIDE_2");
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * Stores the activity without marking anything dirty, so no rebind follows.
     */
    @Override
    public void setActivity(GuideDetailActivity activity) {
        this.activity = activity;
    }
}
