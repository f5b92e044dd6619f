/*
 * Binds four text views under a linear layout to fixed localized-text keys. The constructor
 * gathers the views with mapBindings and calls invalidateAll, which sets bit 0x2 and requests a
 * rebind. executeBindings then takes and clears the flags and writes all four texts at once.
 * hasPendingBindings checks the same flag, and setActivity only stores the activity.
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

public class HomeGuardSafetyGuideBinding extends HomeGuardSafetyGuideBindingBase {

    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    private static final SparseIntArray VIEW_IDS = null;

    private final LinearLayout root;

    /**
     * Begins with all bits set until the constructor's invalidateAll narrows it to 0x2.
     */
    private long dirtyFlags = -1;

    private final TextView safetyGuideText1;
    private final TextView safetyGuideText2;
    private final TextView safetyGuideText3;
    private final TextView safetyGuideText4;

    public HomeGuardSafetyGuideBinding(DataBindingComponent bindingComponent, View root) {
        // Five slots: the root at 0 and the text views at 1 through 4. They are located by tag,
        // since there is no id map.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, INCLUDES, VIEW_IDS));
    }

    private HomeGuardSafetyGuideBinding(
            DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);

        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);

        this.safetyGuideText1 = (TextView) bindings[1];
        this.safetyGuideText1.setTag(null);

        this.safetyGuideText2 = (TextView) bindings[2];
        this.safetyGuideText2.setTag(null);

        this.safetyGuideText3 = (TextView) bindings[3];
        this.safetyGuideText3.setTag(null);

        this.safetyGuideText4 = (TextView) bindings[4];
        this.safetyGuideText4.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing the flags in one locked block keeps an invalidation made during the
        // update from being lost, because it raises the flag again for the next pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        // All four texts are written together or not at all. A pass with no pending flag changes
        // nothing.
        if ((dirtyFlags & 0x2L) != 0) {
            ContentTextHelper.setLocalizedText(safetyGuideText1, "@RK_UX30_HOMEGUARD_SAFETY_GUIDE_1");
            ContentTextHelper.setLocalizedText(safetyGuideText2, "@RK_UX30_HOMEGUARD_SAFETY_GUIDE_2");
            ContentTextHelper.setLocalizedText(safetyGuideText3, "@RK_UX30_HOMEGUARD_SAFETY_GUIDE_3");
            ContentTextHelper.setLocalizedText(safetyGuideText4, "@RK_UX30_HOMEGUARD_SAFETY_GUIDE_4");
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
