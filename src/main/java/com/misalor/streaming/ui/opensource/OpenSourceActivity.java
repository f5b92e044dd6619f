/*
 * Shows the bundled open-source license page from app assets in a WebView, under a back-and-title
 * action bar. It brings up the terms dialog again whenever the app comes back to the foreground.
 */
package com.misalor.streaming.ui.opensource;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.BaseActivity;
import com.misalor.streaming.ui.base.ForegroundTracker;
import com.misalor.streaming.util.AppUtils;

public class OpenSourceActivity extends BaseActivity {

    private void loadLicenseView() {
        WebView webView = findViewById(R.id.license_contents);
        webView.loadUrl("file:///android_asset/www/OSSNotice-3361_ThinQ Streaming UX3.0(Android)_210311.html");

        WebSettings webSettings = webView.getSettings();
        // The page loads with JavaScript on. Wide viewport with overview mode fits the page to the
        // screen width, and pinch zoom is enabled.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_source_license);
        setTitle(AppUtils.getLocalizedString(this, "rk_term_open_source_license"));
        actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE, AppUtils.getLocalizedString(getApplicationContext(), "rk_term_open_source_license"));
        loadLicenseView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ForegroundTracker foregroundTracker = ForegroundTracker.getInstance();
        // The terms dialog appears only after a return from background, not on a first open.
        if (foregroundTracker.isReturnedToForeground()) {
            AppUtils.showTermsDialog(this);
        }
    }
}
