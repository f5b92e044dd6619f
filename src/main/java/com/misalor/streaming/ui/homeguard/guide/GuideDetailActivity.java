/*
 * Shows one of five home-guard guide pages, chosen by the integer extra "key_guide_index" that
 * GuideListActivity puts in the launching intent. The index selects both the localized title key
 * in guideTitles and the layout in guideLayouts, so the two arrays must stay in the same order.
 * Each layout is inflated through its own data-binding class, which receives the activity, and the
 * action bar shows the title with a back button. On resume, a return from the background brings up
 * the terms dialog.
 */
package com.misalor.streaming.ui.homeguard.guide;

import android.content.Intent;
import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.misalor.streaming.R;
import com.misalor.streaming.binding.HomeGuardGuideBindingBase;
import com.misalor.streaming.binding.HomeGuardLocationGuideBindingBase;
import com.misalor.streaming.binding.HomeGuardSafetyGuideBindingBase;
import com.misalor.streaming.binding.HomeGuardUseGuideBindingBase;
import com.misalor.streaming.binding.HomePhotoGuideBindingBase;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.BaseActivity;
import com.misalor.streaming.ui.base.ForegroundTracker;
import com.misalor.streaming.util.AppUtils;

public class GuideDetailActivity extends BaseActivity {
    /**
     * Title keys, resolved through AppUtils.getLocalizedString; position i pairs with
     * guideLayouts[i] and with the index that GuideListActivity sends.
     */
    private static final String[] guideTitles = {
            "@RK_UX30_HOMEGUARD_GUIDE_TITLE",
            "@RK_UX30_HOMEGUARD_USE_GUIDE_TITLE",
            "@rk_guide_gug_hgd02_03_1_ui20",
            "@RK_UX30_HOMEGUARD_PHOTO_GUIDE_TITLE",
            "@RK_UX30_HOMEGUARD_SAFETY_GUIDE_TITLE"
    };

    /**
     * Layouts in the same order as guideTitles; the switch in onCreate also assumes this order
     * when it picks the binding class for each index.
     */
    private static final int[] guideLayouts = {
            R.layout.activity_user_guide_homeguard_1_about,
            R.layout.activity_user_guide_homeguard_2_use,
            R.layout.activity_user_guide_homeguard_3_location,
            R.layout.activity_user_guide_homeguard_4_photo,
            R.layout.activity_user_guide_homeguard_5_caution,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no intent the method returns before any layout is set, so the screen stays empty.
        if (intent == null) return;
        // A missing extra falls back to 0, the about page; the value must be 0 to 4 because it
        // indexes both arrays directly.
        int index = intent.getIntExtra("key_guide_index", 0);
        String title = AppUtils.getLocalizedString(this, guideTitles[index]);
        setTitle(title);
        // Each layout has its own generated binding class, so the binding type differs per case;
        // index 0 and any other value use the about-page binding.
        switch (index) {
            case 1: {
                HomeGuardUseGuideBindingBase binding = DataBindingUtil.setContentView(this, guideLayouts[index]);
                binding.setActivity(this);
                break;
            }
            case 2: {
                HomeGuardLocationGuideBindingBase binding = DataBindingUtil.setContentView(this, guideLayouts[index]);
                binding.setActivity(this);
                break;
            }
            case 3: {
                HomePhotoGuideBindingBase binding = DataBindingUtil.setContentView(this, guideLayouts[index]);
                binding.setActivity(this);
                break;
            }
            case 4: {
                HomeGuardSafetyGuideBindingBase binding = DataBindingUtil.setContentView(this, guideLayouts[index]);
                binding.setActivity(this);
                break;
            }
            case 0:
            default: {
                HomeGuardGuideBindingBase binding = DataBindingUtil.setContentView(this, guideLayouts[index]);
                binding.setActivity(this);
                break;
            }
        }

        // Shows the same localized title passed to setTitle, in back-and-title mode.
        actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE, title);
    }

    @Override
    protected void onResume(){
        super.onResume();

        ForegroundTracker tracker = ForegroundTracker.getInstance();
        // The terms dialog is shown only when the tracker reports a return from the background,
        // not on every resume.
        if(tracker.isReturnedToForeground()){
            AppUtils.showTermsDialog(this);
        }
    }
}
