/*
 * Binds the same set-location screen as the described variant, minus the description section.
 * location_desc is absent from the id map, the save layout moves to slot 29 and only 30 slots are
 * mapped. The constructor passes null to the base constructor in place of the description view and
 * keeps the root, five text views and the included guide binding. It then calls invalidateAll.
 * Rebinds set the button and text keys when bit 0x2 is set and always run the included binding.
 * Invalidation and pending checks reach that child too.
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

public class HomeGuardSetLocationNoDescBinding extends SetLocationBaseBinding {

    private static final ViewDataBinding.IncludedLayouts INCLUDES;
    private static final SparseIntArray VIEW_IDS;

    static {
        // The include sits in the linear layout at slot 8, and its binding occupies slot 9, within
        // 30 slots in total.
        INCLUDES = new ViewDataBinding.IncludedLayouts(30);
        INCLUDES.setIncludes(8, new String[]{"view_user_guide_homeguard_3_location"},
                new int[]{9}, new int[]{R.layout.view_user_guide_homeguard_3_location});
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
        // The save layout takes slot 29 here, one lower than in the variant with a description,
        // because no slot is given to a description view.
        VIEW_IDS.put(R.id.v_btn_save, 29);
    }

    private final FrameLayout frameRoot;

    private long dirtyFlags = -1;

    private final TextView positionGuideText;
    private final TextView position3mText;
    private final TextView position2mText;
    private final TextView position1mText;
    private final TextView limitText;
    private final GuideBaseBinding locationBinding;

    public HomeGuardSetLocationNoDescBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 30, INCLUDES, VIEW_IDS));
    }

    private HomeGuardSetLocationNoDescBinding(
            DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order rather than slot order. The
        // eighth argument is null because this layout has no description view, so base-class code
        // reaching that view gets null. The save layout is passed from slot 29, second to last.
        super(bindingComponent, root, 0, (Button) bindings[6], (Button) bindings[7],
                (FrameLayout) bindings[12],
                (ConstraintLayout) bindings[19],
                (ImageButton) bindings[14],
                (ImageButton) bindings[15],
                (ImageView) bindings[22],
				null,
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
                (ConstraintLayout) bindings[29],
                (LinearLayout) bindings[11]);

        //view binding
        this.backButton.setTag(null);
        // These three button fields belong to the base class and must be non-null once super
        // returns, or these setTag calls throw.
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
        // This must be assigned and registered before invalidateAll, which forwards to it.
        setContainedBinding(this.locationBinding);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing under the lock means an invalidateAll that lands mid-update sets the
        // flag again for a later pass rather than being erased.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        // After the constructor's invalidateAll the flags are 0x2, so the first pass writes all
        // seven texts. A pass with flags of 0 skips them.
        if ((dirtyFlags & 0x2L) != 0) {
            ContentTextHelper.setLocalizedText(backButton, "@rk_button_cancel_w");
            ContentTextHelper.setLocalizedText(saveButton, "@rk_button_save_w");
            ContentTextHelper.setLocalizedText(positionGuideText, "@RK_UX30_HOME_GUARD_POSITION_GUIDE_S");
            ContentTextHelper.setLocalizedText(position3mText, "@rk_set_location_postion_3m");
            ContentTextHelper.setLocalizedText(position2mText, "@rk_set_location_postion_2m");
            ContentTextHelper.setLocalizedText(position1mText, "@rk_set_location_postion_1m");
            ContentTextHelper.setLocalizedText(limitText, "@RK_UX30_INDIC_HOMEGUARD_SETLOCATION_LIMIT_S");
        }
        // The child is executed whether or not this binding's own flag was set.
        executeBindingsOn(this.locationBinding);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Any pending work in the included layout makes this binding report pending as well.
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
        // The included layout is marked before the rebind request, so the scheduled pass, which
        // always executes the child, refreshes it too.
        this.locationBinding.invalidateAll();
        requestRebind();
    }

    /**
     * Records the activity in the inherited field without setting a flag or requesting a rebind.
     */
    @Override
    public void setActivity(SetLocationActivity activity) {
        this.activity = activity;
    }
}
