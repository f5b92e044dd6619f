/*
 * Lists the five home-guard guides and opens GuideDetailActivity for the one tapped. onCreate
 * binds the list layout, sets the localized title, and registers the activity as click listener on
 * all five entries. Each entry also gets an accessibility description built from its title, a
 * button label and its position among the five. onClick maps the tapped view id to an index 0 to
 * 4, in the same order as GuideDetailActivity's title and layout arrays, and passes it as the
 * "key_guide_index" extra. Like the detail screen, it shows the terms dialog when resumed after a
 * return to the foreground.
 */
package com.misalor.streaming.ui.homeguard.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.misalor.streaming.R;
import com.misalor.streaming.binding.GuideListBinding;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.BaseActivity;
import com.misalor.streaming.ui.base.ForegroundTracker;
import com.misalor.streaming.util.AppUtils;

public class GuideListActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        GuideListBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_user_guide_homeguard_list);
        binding.setActivity(this);
        // The same title key is resolved twice: once with the activity context for setTitle, and
        // once with the application context for the action bar.
        setTitle(AppUtils.getLocalizedString(this, "RK_UX30_HOMEGUARD_USER_GUIDE_TITLE"));
        actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE, AppUtils.getLocalizedString(getApplicationContext(), "RK_UX30_HOMEGUARD_USER_GUIDE_TITLE"));

        View aboutView = findViewById(R.id.tv_about);
        View useView = findViewById(R.id.tv_use);
        View locationView = findViewById(R.id.tv_location);
        View photoView = findViewById(R.id.tv_photo);
        View cautionView = findViewById(R.id.tv_caution);

        aboutView.setOnClickListener(this);
        // Screen readers hear the title, then the button label, then the list position; the format
        // string gets "5" and "1", the entry count and this entry's 1-based position, which must
        // match the index order in onClick.
        aboutView.setContentDescription(AppUtils.getLocalizedString(getApplicationContext(), "RK_UX30_HOMEGUARD_GUIDE_TITLE")+", " +
                AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_button")+", "+
                String.format(AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_ACCESS_SELECT_IN_LIST"), "5", "1"));
        useView.setOnClickListener(this);
        useView.setContentDescription(AppUtils.getLocalizedString(getApplicationContext(), "RK_UX30_HOMEGUARD_USE_GUIDE_TITLE")+", " +
                AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_button")+", "+
                String.format(AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_ACCESS_SELECT_IN_LIST"), "5", "2"));
        locationView.setOnClickListener(this);
        // The location entry uses a different style of key from the others; it is the same key
        // that guideTitles holds at index 2.
        locationView.setContentDescription(AppUtils.getLocalizedString(getApplicationContext(), "rk_guide_gug_hgd02_03_1_ui20")+", " +
                AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_button")+", "+
                String.format(AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_ACCESS_SELECT_IN_LIST"), "5", "3"));
        photoView.setOnClickListener(this);
        photoView.setContentDescription(AppUtils.getLocalizedString(getApplicationContext(), "RK_UX30_HOMEGUARD_PHOTO_GUIDE_TITLE")+", " +
                AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_button")+", "+
                String.format(AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_ACCESS_SELECT_IN_LIST"), "5", "4"));
        cautionView.setOnClickListener(this);
        cautionView.setContentDescription(AppUtils.getLocalizedString(getApplicationContext(), "RK_UX30_HOMEGUARD_SAFETY_GUIDE_TITLE")+", " +
                AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_button")+", "+
                String.format(AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_ACCESS_SELECT_IN_LIST"), "5", "5"));
    }

    @Override
    protected void onResume(){
        super.onResume();

        ForegroundTracker tracker = ForegroundTracker.getInstance();
        // As in GuideDetailActivity, the terms dialog appears only after a return from the
        // background.
        if(tracker.isReturnedToForeground()){
            AppUtils.showTermsDialog(this);
        }
    }

    @Override
    public void onClick(View v) {
        // isClickAllowed, from the base activity, gates the tap; when it returns false nothing
        // opens.
        if(isClickAllowed()) {
            // -1 marks an id that is not in the list, so taps on any other view are ignored below.
            int index = -1;

            // These indices must line up with guideTitles and guideLayouts in GuideDetailActivity;
            // for example, tv_photo gives 3, which opens the photo layout and title.
            switch (v.getId()) {
                case R.id.tv_about:
                    index = 0;
                    break;
                case R.id.tv_use:
                    index = 1;
                    break;
                case R.id.tv_location:
                    index = 2;
                    break;
                case R.id.tv_photo:
                    index = 3;
                    break;
                case R.id.tv_caution:
                    index = 4;
                    break;
            }

            if (index != -1) {
                openGuide(index);
            }
        }
    }

    /**
     * Sends the index as an int extra under "key_guide_index", the key GuideDetailActivity reads
     * with a default of 0.
     */
    private void openGuide(int index) {
        Intent intent = new Intent(this, GuideDetailActivity.class);
        intent.putExtra("key_guide_index", index);
        startActivity(intent);
    }
}
