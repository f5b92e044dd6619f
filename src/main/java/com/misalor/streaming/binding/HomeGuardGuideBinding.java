/*
 * Binds a linear layout of eight text views, giving each one a fixed localized-text key. The
 * constructor collects the views with mapBindings, tags the root and calls invalidateAll. That
 * call sets bit 0x2 and requests a rebind. executeBindings later takes and clears the flag, then
 * writes all eight texts in one go. hasPendingBindings reports whether the flag is still set.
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

public class HomeGuardGuideBinding extends HomeGuardGuideBindingBase {

    /**
     * With no includes and no id map, mapBindings finds every view by its binding tag.
     */
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    private static final SparseIntArray VIEW_IDS = null;

    private final LinearLayout root;

    /**
     * Starts with every bit set. The constructor's invalidateAll then replaces it with 0x2, the
     * only bit executeBindings tests.
     */
    private long dirtyFlags = -1;

    private final TextView guideText1;
    private final TextView guideText2;
    private final TextView guideText3;
    private final TextView guideText4;
    private final TextView guideText5;
    private final TextView guideText6;
    private final TextView guideText7;
    private final TextView guideText8;

    public HomeGuardGuideBinding(DataBindingComponent bindingComponent, View root) {
        // Nine slots: the root sits at 0 and the eight text views at 1 to 8. The casts below rely
        // on that order.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, INCLUDES, VIEW_IDS));
    }

    private HomeGuardGuideBinding(
            DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);

        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);

        this.guideText1 = (TextView) bindings[1];
        this.guideText1.setTag(null);

        this.guideText2 = (TextView) bindings[2];
        this.guideText2.setTag(null);

        this.guideText3 = (TextView) bindings[3];
        this.guideText3.setTag(null);

        this.guideText4 = (TextView) bindings[4];
        this.guideText4.setTag(null);

        this.guideText5 = (TextView) bindings[5];
        this.guideText5.setTag(null);

        this.guideText6 = (TextView) bindings[6];
        this.guideText6.setTag(null);

        this.guideText7 = (TextView) bindings[7];
        this.guideText7.setTag(null);

        this.guideText8 = (TextView) bindings[8];
        this.guideText8.setTag(null);

        // invalidateAll must come after every field is assigned, because the rebind it schedules
        // writes to all eight text views.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and zeroed under the lock. An invalidateAll that arrives while the
        // texts are being set therefore raises the flag again instead of being wiped out.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        // Flags of 0x2 write all eight texts, while flags of 0 leave them unchanged.
        if ((dirtyFlags & 0x2L) != 0) {
            ContentTextHelper.setLocalizedText(guideText1, "@RK_UX30_HOMEGUARD_GUIDE_1");
            ContentTextHelper.setLocalizedText(guideText2, "@RK_UX30_HOMEGUARD_GUIDE_2");
            ContentTextHelper.setLocalizedText(guideText3, "@RK_UX30_HOMEGUARD_GUIDE_3");
            ContentTextHelper.setLocalizedText(guideText4, "@RK_UX30_HOMEGUARD_GUIDE_4");
            ContentTextHelper.setLocalizedText(guideText5, "@RK_UX30_HOMEGUARD_GUIDE_5");
            ContentTextHelper.setLocalizedText(guideText6, "@RK_UX30_HOMEGUARD_GUIDE_6");
            ContentTextHelper.setLocalizedText(guideText7, "@RK_UX30_HOMEGUARD_GUIDE_7");
            ContentTextHelper.setLocalizedText(guideText8, "@RK_UX30_HOMEGUARD_GUIDE_8");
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
