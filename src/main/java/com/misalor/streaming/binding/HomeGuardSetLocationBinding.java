/*
 * Binds the set-location screen: a frame root holding a video section, a map area with position
 * markers, text views, buttons and an included guide layout. The constructor maps 31 view slots
 * and hands most of them to the SetLocationBaseBinding constructor. It keeps the root, five text
 * views and the included binding itself, then calls invalidateAll. Each rebind sets fixed
 * localized-text keys on two buttons and five text views when bit 0x2 is set, then always runs the
 * included binding. Invalidation and pending checks are also passed on to that child.
 */
package com.misalor.streaming.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lge.ffplayer.view.PresentationGLTextureView;
import com.misalor.streaming.R;
import com.misalor.streaming.ui.custom.ContentTextHelper;
import com.misalor.streaming.ui.homeguard.location.SetLocationActivity;
import com.misalor.streaming.ui.homeguard.location.SetLocationView;

public class HomeGuardSetLocationBinding extends SetLocationBaseBinding {

    private static final ViewDataBinding.IncludedLayouts INCLUDES;
    private static final SparseIntArray VIEW_IDS;

    static {
        // Slot 8 is the linear layout containing the include, and the included binding goes into
        // slot 9. The number 31 is the total slot count.
        INCLUDES = new ViewDataBinding.IncludedLayouts(31);
        INCLUDES.setIncludes(8, new String[]{"view_user_guide_homeguard_3_location"},
                new int[]{9}, new int[]{R.layout.view_user_guide_homeguard_3_location});
        // Views listed here are found by id and land in slots 10 to 30. Slots 0 to 9 are filled
        // from binding tags and the include.
        VIEW_IDS = new SparseIntArray();
        VIEW_IDS.put(R.id.main_view, 10);
        VIEW_IDS.put(R.id.video_section, 11);
        VIEW_IDS.put(R.id.fl_stream_view, 12);
        VIEW_IDS.put(R.id.stream_view, 13);
        VIEW_IDS.put(R.id.home_guard_left, 14);
        VIEW_IDS.put(R.id.home_guard_right, 15);
        VIEW_IDS.put(R.id.set_location_section, 16);
        VIEW_IDS.put(R.id.map, 17);
        VIEW_IDS.put(R.id.map_bg, 18);
        VIEW_IDS.put(R.id.frame, 19);
        VIEW_IDS.put(R.id.station, 20);
        VIEW_IDS.put(R.id.location_guide_info, 21);
        VIEW_IDS.put(R.id.homeguardNotice, 22);
        VIEW_IDS.put(R.id.robot_cleaner, 23);
        VIEW_IDS.put(R.id.position_01, 24);
        VIEW_IDS.put(R.id.position_02, 25);
        VIEW_IDS.put(R.id.location_distance_info, 26);
        VIEW_IDS.put(R.id.robot_point, 27);
        VIEW_IDS.put(R.id.move_point, 28);
        VIEW_IDS.put(R.id.location_desc, 29);
        VIEW_IDS.put(R.id.v_btn_save, 30);
    }

    private final FrameLayout frameRoot;

    private long dirtyFlags = -1;

    private final TextView positionGuideText;
    private final TextView position3mText;
    private final TextView position2mText;
    private final TextView position1mText;
    private final TextView limitText;
    private final GuideBaseBinding locationBinding;

    public HomeGuardSetLocationBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 31, INCLUDES, VIEW_IDS));
    }

    private HomeGuardSetLocationBinding(
            DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order, not slot order; for example,
        // slot 12 comes third and slot 30 second to last. Changing the layout means updating these
        // indices.
        super(bindingComponent, root, 0, (Button) bindings[6], (Button) bindings[7],
                (FrameLayout) bindings[12],
                (ConstraintLayout) bindings[19],
                (ImageButton) bindings[14],
                (ImageButton) bindings[15],
                (ImageView) bindings[22],
                (LinearLayout) bindings[29],
                (TextView) bindings[26],
                (LinearLayout) bindings[8],
                (LinearLayout) bindings[21],
                (FrameLayout) bindings[10],
                (SetLocationView) bindings[17],
                (ImageView) bindings[18],
                (TextView) bindings[28],
                (ImageView) bindings[24],
                (ImageView) bindings[25],
                (ImageView) bindings[23],
                (TextView) bindings[27],
                (LinearLayout) bindings[16],
                (ImageView) bindings[20],
                (PresentationGLTextureView) bindings[13],
                (ConstraintLayout) bindings[30],
                (LinearLayout) bindings[11]);

        //view binding
        this.backButton.setTag(null);
        // backButton, saveButton and zoomInButton are base-class fields that must already be set
        // when super returns, or the setTag calls here throw.
        this.saveButton.setTag(null);

        this.zoomInButton.setTag(null);

        //root view
        this.frameRoot = (FrameLayout) bindings[0];
        this.frameRoot.setTag(null);

        //text view
        this.positionGuideText = (TextView) bindings[1];
        this.positionGuideText.setTag(null);

        this.position3mText = (TextView) bindings[2];
        this.position3mText.setTag(null);

        this.position2mText = (TextView) bindings[3];
        this.position2mText.setTag(null);

        this.position1mText = (TextView) bindings[4];
        this.position1mText.setTag(null);

        this.limitText = (TextView) bindings[5];
        this.limitText.setTag(null);

        this.locationBinding = (GuideBaseBinding) bindings[9];
        // The field must be assigned and registered before invalidateAll, which calls
        // locationBinding.invalidateAll.
        setContainedBinding(this.locationBinding);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared under the lock, so an invalidation during the text update
        // raises the flag again for the next pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        // With bit 0x2 set, the two buttons and five text views receive their keys. Otherwise they
        // keep their current text.
        if ((dirtyFlags & 0x2L) != 0) {
            ContentTextHelper.setLocalizedText(backButton, "@rk_button_cancel_w");
            ContentTextHelper.setLocalizedText(saveButton, "@rk_button_save_w");
            ContentTextHelper.setLocalizedText(positionGuideText, "@RK_UX30_HOME_GUARD_POSITION_GUIDE_S");
            ContentTextHelper.setLocalizedText(position3mText, "@rk_set_location_postion_3m");
            ContentTextHelper.setLocalizedText(position2mText, "@rk_set_location_postion_2m");
            ContentTextHelper.setLocalizedText(position1mText, "@rk_set_location_postion_1m");
            ContentTextHelper.setLocalizedText(limitText, "@RK_UX30_INDIC_HOMEGUARD_SETLOCATION_LIMIT_S");
        }
        // This runs outside the flag check, so the included binding applies its own pending
        // changes on every pass, even when this binding had nothing to do.
        executeBindingsOn(this.locationBinding);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // A pending change in the included guide layout counts as pending here too.
        if (this.locationBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        // The child is marked before the rebind request, so the scheduled pass, which always
        // executes the child, refreshes it as well.
        this.locationBinding.invalidateAll();
        requestRebind();
    }

    /**
     * Stores the set-location activity in the inherited field. It sets no flag and requests no
     * rebind.
     */
    @Override
    public void setActivity(SetLocationActivity activity) {
        this.activity = activity;
    }
}
