/*
 * A developer menu that opens one test screen per tapped entry. onCreate registers this activity
 * as the click listener of six text views, and onClick maps each view id to a test activity that
 * openActivity starts with an explicit intent.
 */
package com.misalor.streaming.dev;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.BaseActivity;

public class DeveloperActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts the screen on top of this one without finishing it, so Back returns to this menu.
     */
    private void openActivity(Class targetActivity) {
        Intent intent = new Intent(this, targetActivity);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // A view id without a case here does nothing when tapped.
        switch (view.getId()) {
            case R.id.tv_dev_01:
                this.openActivity(EmulStreamActivity.class);
                break;

            case R.id.tv_dev_03:
                this.openActivity(MqttTestActivity.class);
                break;

            case R.id.tv_dev_04:
                this.openActivity(CmdTestActivity.class);
                break;

            case R.id.tv_dev_05:
                this.openActivity(LanguageCodeTestActivity.class);
                break;

            case R.id.tv_dev_06:
                this.openActivity(HomeTailorTestActivity.class);
                break;

            case R.id.tv_dev_07:
                this.openActivity(ConfigTestActivity.class);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);

        this.actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE, "Development");

        findViewById(R.id.tv_dev_01).setOnClickListener(this);
        findViewById(R.id.tv_dev_03).setOnClickListener(this);
        findViewById(R.id.tv_dev_04).setOnClickListener(this);
        findViewById(R.id.tv_dev_05).setOnClickListener(this);
        findViewById(R.id.tv_dev_06).setOnClickListener(this);
        findViewById(R.id.tv_dev_07).setOnClickListener(this);

    }
}
