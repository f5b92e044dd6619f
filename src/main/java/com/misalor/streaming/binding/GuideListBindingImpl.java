/*
 * Concrete binding for the guide list layout. The constructor resolves eleven views through
 * mapBindings, passes the five id-mapped sections up to GuideListBinding and keeps the five title
 * TextViews itself. invalidateAll marks the titles dirty and requests a rebind. The data-binding
 * framework later calls executeBindings, which hands each title view its text key through
 * ContentTextHelper.setLocalizedText. dirtyFlags is the shared state, and every method that reads
 * or writes it holds synchronized(this).
 */
package com.misalor.streaming.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.custom.ContentTextHelper;
import com.misalor.streaming.ui.homeguard.guide.GuideListActivity;

public class GuideListBindingImpl extends GuideListBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    private final LinearLayout rootLayout;

    private final TextView aboutTitleText;
    private final TextView useTitleText;
    private final TextView locationTitleText;
    private final TextView photoTitleText;
    private final TextView cautionTitleText;
    // Bit 2 marks the static titles as not yet bound.
    private long dirtyFlags = -1;

    static {
        viewsWithIds.put(R.id.tv_about, 6);
        viewsWithIds.put(R.id.tv_use, 7);
        viewsWithIds.put(R.id.tv_location, 8);
        viewsWithIds.put(R.id.tv_photo, 9);
        viewsWithIds.put(R.id.tv_caution, 10);
    }

    public GuideListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View view) {
        // 11 is the size of the bindings array: one slot per view read back in the private
        // constructor, slots 0 to 10.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 11, includedLayouts, viewsWithIds));
    }

    private GuideListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Arguments follow the superclass parameter order (about, caution, location, photo, use),
        // so the slots go in as 6, 10, 8, 9, 7 and not in index order; swapping them would attach
        // the wrong section to each field.
        super(bindingComponent, view, 0, (LinearLayout) bindings[6], (LinearLayout) bindings[10], (LinearLayout) bindings[8], (LinearLayout) bindings[9], (LinearLayout) bindings[7]);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.aboutTitleText = (TextView) bindings[1];
        this.aboutTitleText.setTag(null);
        this.useTitleText = (TextView) bindings[2];
        this.useTitleText.setTag(null);
        this.locationTitleText = (TextView) bindings[3];
        this.locationTitleText.setTag(null);
        this.photoTitleText = (TextView) bindings[4];
        this.photoTitleText.setTag(null);
        this.cautionTitleText = (TextView) bindings[5];
        this.cautionTitleText.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long flags;
        // Reading and clearing under the lock means an invalidateAll that arrives while the texts
        // are being set leaves fresh bits for the next pass instead of being wiped.
        synchronized (this) {
            flags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // Both the initial -1 and the 2 set by invalidateAll pass this test. A pass with no new
        // invalidation sees 0 and rewrites nothing.
        if ((flags & 2) != 0) {
            ContentTextHelper.setLocalizedText(this.aboutTitleText, "@RK_UX30_HOMEGUARD_GUIDE_TITLE");
            ContentTextHelper.setLocalizedText(this.useTitleText, "@RK_UX30_HOMEGUARD_USE_GUIDE_TITLE");
            ContentTextHelper.setLocalizedText(this.locationTitleText, "@rk_guide_gug_hgd02_03_1_ui20");
            ContentTextHelper.setLocalizedText(this.photoTitleText, "@RK_UX30_HOMEGUARD_PHOTO_GUIDE_TITLE");
            ContentTextHelper.setLocalizedText(this.cautionTitleText, "@RK_UX30_HOMEGUARD_SAFETY_GUIDE_TITLE");
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public void setActivity(GuideListActivity guideListActivity) {
        this.activity = guideListActivity;
    }
}
