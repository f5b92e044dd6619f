/*
 * Fills a scrolling location guide with eight localized text keys. Construction takes the scroll
 * view and eight text views from a nine-slot bindings array, clears their binding tags, tags the
 * root and calls invalidateAll. invalidateAll sets dirtyFlags to 2 and requests a rebind.
 * executeBindings then copies and clears the flags under the lock and applies the keys when bit 2
 * was set. The array order does not follow the key numbering: slot 2 gets key 6, slot 5 key 7 and
 * slot 7 key 8.
 */
package com.misalor.streaming.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.misalor.streaming.ui.custom.ContentTextHelper;

public class LocationGuideBinding extends GuideBaseBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Null because every bound view here is found through its binding tag rather than its id.
     */
    private static final SparseIntArray viewIdMap = null;
    private long dirtyFlags = -1L;
    private final ScrollView scrollView;
    private final TextView guideText1;
    private final TextView guideText6;
    private final TextView guideText2;
    private final TextView guideText3;
    private final TextView guideText7;
    private final TextView guideText4;
    private final TextView guideText8;
    private final TextView guideText5;

    public LocationGuideBinding(DataBindingComponent component, View view) {
        // Nine slots: index 0 for the scroll view and 1 to 8 for the text views.
        this(component, view, ViewDataBinding.mapBindings(component, view, 9, includes, viewIdMap));
    }

    private LocationGuideBinding(DataBindingComponent component, View view, Object[] bindings) {
        super(component, view, 0);

        this.scrollView = (ScrollView) bindings[0];
        this.scrollView.setTag((Object) null);

        this.guideText1 = (TextView) bindings[1];
        this.guideText1.setTag((Object) null);

        this.guideText6 = (TextView) bindings[2];
        this.guideText6.setTag((Object) null);

        this.guideText2 = (TextView) bindings[3];
        this.guideText2.setTag((Object) null);

        this.guideText3 = (TextView) bindings[4];
        this.guideText3.setTag((Object) null);

        this.guideText7 = (TextView) bindings[5];
        this.guideText7.setTag((Object) null);

        this.guideText4 = (TextView) bindings[6];
        this.guideText4.setTag((Object) null);

        this.guideText8 = (TextView) bindings[7];
        this.guideText8.setTag((Object) null);

        this.guideText5 = (TextView) bindings[8];
        this.guideText5.setTag((Object) null);

        this.setRootTag(view);

        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;

        // The copy and reset happen together under the lock so an invalidation arriving mid-pass
        // is not lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        // Example: the first pass copies 2, and 2 & 2 is nonzero, so all eight keys are applied;
        // later passes copy 0 until the next invalidateAll.
        if ((dirtyFlags & 2) != 0) {
            ContentTextHelper.setLocalizedText(this.guideText1, "@RK_UX30_HOMEGUARD_LOCATION_GUIDE_1");
            ContentTextHelper.setLocalizedText(this.guideText6, "@RK_UX30_HOMEGUARD_LOCATION_GUIDE_6");
            ContentTextHelper.setLocalizedText(this.guideText2, "@RK_UX30_HOMEGUARD_LOCATION_GUIDE_2");
            ContentTextHelper.setLocalizedText(this.guideText3, "@RK_UX30_HOMEGUARD_LOCATION_GUIDE_3");
            ContentTextHelper.setLocalizedText(this.guideText7, "@RK_UX30_HOMEGUARD_LOCATION_GUIDE_7");
            ContentTextHelper.setLocalizedText(this.guideText4, "@RK_UX30_HOMEGUARD_LOCATION_GUIDE_4");
            ContentTextHelper.setLocalizedText(this.guideText8, "@RK_UX30_HOMEGUARD_LOCATION_GUIDE_8");
            ContentTextHelper.setLocalizedText(this.guideText5, "@RK_UX30_HOMEGUARD_LOCATION_GUIDE_5");
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Reports outstanding work between an invalidateAll and the next executeBindings.
            return this.dirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 2 is the single flag this class tests, so one assignment covers every invalidation.
            this.dirtyFlags = 2L;
        }

        // requestRebind schedules executeBindings instead of running it inline, so the texts
        // appear on a later pass.
        this.requestRebind();
    }
}
