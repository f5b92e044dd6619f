/*
 * A developer screen of switches that flip runtime flags on the shared AppConfig instance.
 * initSwitches reads each flag into its switch, then attaches a listener that writes the new state
 * back to that same flag and toasts a label with the value. Nothing else in this class reads the
 * switches; all state lives in AppConfig.
 */
package com.misalor.streaming.dev;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.misalor.streaming.R;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.BaseActivity;

public class ConfigTestActivity extends BaseActivity {
    private Switch logSwitch;
    private Switch menuSwitch;
    private Switch errorSwitch;
    private Switch dummyPhotoSwitch;
    private Switch dummyMapSwitch;
    private Switch callStartCameraSwitch;
    private Switch showFpsSwitch;

    /**
     * Each switch is checked before its listener is attached, so loading the current value neither
     * writes the flag back nor raises a toast. A toggle changes the flag at once; there is no save
     * or confirm step in this class.
     */
    private void initSwitches() {
        logSwitch = findViewById(R.id.log_switch);
        logSwitch.setChecked(AppConfig.getInstance().loggingEnabled);
        logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.getInstance().loggingEnabled = isChecked;
                showToastText("ENABLE_DEBUG_LOG : " + isChecked);
            }
        });

        menuSwitch = findViewById(R.id.menu_switch);
        menuSwitch.setChecked(AppConfig.getInstance().debugMode);
        menuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.getInstance().debugMode = isChecked;
                showToastText("ENABLE_VISIBLE_HIDDEN_MENU : " + isChecked);
            }
        });

        // Checked sets isErrorFinishDisabled to true, so this switch reads inverted compared with
        // the enable switches above.
        errorSwitch = findViewById(R.id.error_switch);
        errorSwitch.setChecked(AppConfig.getInstance().isErrorFinishDisabled);
        errorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.getInstance().isErrorFinishDisabled = isChecked;
                showToastText("DEV_BLOCK_ERROR_POPUP_LISTENER : " + isChecked);
            }
        });

        // Toast labels don't match the field names: this switch drives useSampleData but reports
        // DEV_PHOTO_DUMMY_FILE, and the map switch below drives useDemoMap as DEV_MAP_DUMMY_FILE.
        dummyPhotoSwitch = findViewById(R.id.dummy_photo_switch);
        dummyPhotoSwitch.setChecked(AppConfig.getInstance().useSampleData);
        dummyPhotoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.getInstance().useSampleData = isChecked;
                showToastText("DEV_PHOTO_DUMMY_FILE : " + isChecked);
            }
        });

        dummyMapSwitch = findViewById(R.id.dummy_map_switch);
        dummyMapSwitch.setChecked(AppConfig.getInstance().useDemoMap);
        dummyMapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.getInstance().useDemoMap = isChecked;
                showToastText("DEV_MAP_DUMMY_FILE : " + isChecked);
            }
        });

        // requestSessionTest is driven by the view with id call_stawrtcamera_switch and reported
        // as CALL_STARTCAMERA in its toast.
        callStartCameraSwitch = findViewById(R.id.call_stawrtcamera_switch);
        callStartCameraSwitch.setChecked(AppConfig.getInstance().requestSessionTest);
        callStartCameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.getInstance().requestSessionTest = isChecked;
                showToastText("CALL_STARTCAMERA : " + isChecked);
            }
        });

        showFpsSwitch = findViewById(R.id.show_fps_switch);
        showFpsSwitch.setChecked(AppConfig.getInstance().showFps);
        showFpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.getInstance().showFps = isChecked;
                showToastText("ENABLE_SHOW_FPS : " + isChecked);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initSwitches, since every switch is looked up in it with
        // findViewById.
        setContentView(R.layout.activity_config_test);

        this.actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE, "CONFIG TEST");

        this.initSwitches();
    }
}
