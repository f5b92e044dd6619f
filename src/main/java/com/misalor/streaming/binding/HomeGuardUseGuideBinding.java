/*
 * Binds three text views under a linear layout to fixed localized-text keys. The constructor
 * collects them with mapBindings and calls invalidateAll, which sets bit 0x2 and schedules a
 * rebind. executeBindings takes and clears that flag and writes all three texts.
 * hasPendingBindings reports whether the flag is still set.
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

public class HomeGuardUseGuideBinding extends HomeGuardUseGuideBindingBase {

    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    private static final SparseIntArray VIEW_IDS = null;

    private final LinearLayout root;

    /**
     * All bits are set at first, and the constructor's invalidateAll narrows this to 0x2.
     */
    private long dirtyFlags = -1;

    private final TextView useGuideText1;
    private final TextView useGuideText2;
    private final TextView useGuideText3;

    public HomeGuardUseGuideBinding(DataBindingComponent bindingComponent, View root) {
        // Four slots: the root at 0 and the text views at 1 to 3. They are found by tag, because
        // there is neither an include nor an id map.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, INCLUDES, VIEW_IDS));
    }

    private HomeGuardUseGuideBinding(
            DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);

        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);

        this.useGuideText1 = (TextView) bindings[1];
        this.useGuideText1.setTag(null);

        this.useGuideText2 = (TextView) bindings[2];
        this.useGuideText2.setTag(null);

        this.useGuideText3 = (TextView) bindings[3];
        this.useGuideText3.setTag(null);

        setRootTag(root);
        // This comes after every field is assigned, since the rebind it requests writes all three
        // text views.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Swapping the flags out under the lock keeps a concurrent invalidation from being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        // Flags of 0x2 write all three texts, while flags of 0 leave them as they are.
        if ((dirtyFlags & 0x2L) != 0) {
            ContentTextHelper.setLocalizedText(useGuideText1, "@RK_UX30_HOMEGUARD_USE_GUIDE_1");
            ContentTextHelper.setLocalizedText(useGuideText2, "@RK_UX30_HOMEGUARD_USE_GUIDE_2");
            ContentTextHelper.setLocalizedText(useGuideText3, "@RK_UX30_HOMEGUARD_USE_GUIDE_3");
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

    @Override
    public void setActivity(GuideDetailActivity activity) {
        this.activity = activity;
    }
}
