/*
 * Binds the clean-mode popup layout. The public constructor gathers the layout's views into a
 * twelve-slot array, hands four of them to DummyPopupBinding, keeps eight more privately and then
 * marks everything dirty. The library later calls executeBindings. That method takes and clears
 * the dirty flags under this object's lock and, when bit 0x2 was set, gives each private label a
 * key string through ContentTextHelper. hasPendingBindings, invalidateAll and executeBindings all
 * share the one flag word, so the labels are set again only after another invalidateAll.
 */
package com.misalor.streaming.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.misalor.streaming.R;

public class DummyPopupCleanModeBindingImpl extends DummyPopupBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * View ids fill slots 9 to 11 of the bindings array. The other slots, 0 to 8, come from views
     * found by their binding tags.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.dummy_main_panel, 9);
        sViewsWithIds.put(R.id.dummyCleanModeDesc, 10);
        sViewsWithIds.put(R.id.dummy_control_button_area_padding_top, 11);
    }
    // views
    @NonNull
    private final android.widget.TextView titleText;
    @NonNull
    private final android.widget.RadioButton edgeRadio;
    @NonNull
    private final android.widget.RadioButton zigzagRadio;
    @NonNull
    private final android.widget.RadioButton focusRadio;
    @NonNull
    private final android.widget.TextView repeatText;
    @NonNull
    private final android.widget.TextView smartTurboText;
    @NonNull
    private final android.widget.TextView turboText;
    @NonNull
    private final android.widget.TextView lightText;

    /**
     * The 12 given to mapBindings must exceed the largest slot used, which is 11. Otherwise
     * indexing the returned array would fail.
     */
    public DummyPopupCleanModeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private DummyPopupCleanModeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[10]
            , (android.view.View) bindings[11]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.FrameLayout) bindings[0]
            );
        // Each view that mapBindings found by its tag has that tag cleared once it is stored.
        // setRootTag then puts this binding on the root so the library can find it from that view.
        this.rootLayout.setTag(null);
        this.titleText = (android.widget.TextView) bindings[1];
        this.titleText.setTag(null);
        this.edgeRadio = (android.widget.RadioButton) bindings[2];
        this.edgeRadio.setTag(null);
        this.zigzagRadio = (android.widget.RadioButton) bindings[3];
        this.zigzagRadio.setTag(null);
        this.focusRadio = (android.widget.RadioButton) bindings[4];
        this.focusRadio.setTag(null);
        this.repeatText = (android.widget.TextView) bindings[5];
        this.repeatText.setTag(null);
        // Slot 7 goes to smartTurboText and slot 6 to turboText, so field order here does not
        // follow slot order.
        this.smartTurboText = (android.widget.TextView) bindings[7];
        this.smartTurboText.setTag(null);
        this.turboText = (android.widget.TextView) bindings[6];
        this.turboText.setTag(null);
        this.lightText = (android.widget.TextView) bindings[8];
        this.lightText.setTag(null);
        setRootTag(root);
        // Sets bit 0x2 and requests a rebind, so the labels get their text on the first pass.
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
                // Bit 0x2 is the only bit executeBindings tests, so the whole word is overwritten
                // rather than having a bit added.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared under the same lock that invalidateAll uses. An
        // invalidation that arrives while the texts are being applied therefore leaves 0x2 in
        // place for the next pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Example: after invalidateAll the copy is 0x2, and 0x2 & 0x2 is nonzero, so all eight
        // labels are set. A second call with no invalidation in between copies 0 and skips them.
        if ((dirtyFlags & 0x2L) != 0) {
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.titleText, "@RK_TITLE_HOME_CLEANMODE_W");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.edgeRadio, "@rk_term_cleanmode_edge_w");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.zigzagRadio, "@rk_term_cleanmode_zigzag_w");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.focusRadio, "@rk_term_cleanmode_focus_w");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.repeatText, "@RK_TITLE_HOME_REPEAT_W");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.smartTurboText, "@RK_TITLE_HOME_SMARTTURBO_W");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.turboText, "@RK_TITLE_HOME_TURBO_W");
            com.misalor.streaming.ui.custom.ContentTextHelper.setLocalizedText(this.lightText, "@RK_TITLE_HOME_LIGHT_W");
        }
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
