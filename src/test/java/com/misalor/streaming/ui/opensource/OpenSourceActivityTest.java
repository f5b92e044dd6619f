/*
 * A Robolectric test that opens the open-source notice starting from HomeGuardActivity. It opens
 * the bottom sheet with the right-hand header button and clicks the first list item, then builds
 * the OpenSourceActivity from the intent that click started. The test checks that the page's
 * WebView loaded the notice from the app's assets and that the asset file exists.
 */
package com.misalor.streaming.ui.opensource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.homeguard.HomeGuardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OpenSourceActivityTest {
    /**
     * The path is relative to the assets folder and contains spaces and parentheses, so it is used
     * exactly as written.
     */
    private static final String NOTICE = "www/OSSNotice-3361_ThinQ Streaming UX3.0(Android)_210311.html";

    @Test
    public void homeGuardMoreSheetOpensTheNoticePage() throws Exception {
        ActivityController<HomeGuardActivity> screen = Robolectric.buildActivity(HomeGuardActivity.class).setup();
        HomeGuardActivity homeGuard = screen.get();
        homeGuard.findViewById(R.id.btn_right_first).performClick();
        ShadowLooper.idleMainLooper();

        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.bottomsheet_list);
        // The list is measured and laid out by hand, because a RecyclerView that has not been laid
        // out has no view holder to return for position 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_layout).performClick();

        Intent next = shadowOf(homeGuard).getNextStartedActivity();
        assertEquals(OpenSourceActivity.class.getName(), next.getComponent().getClassName());
        OpenSourceActivity page = Robolectric.buildActivity(OpenSourceActivity.class, next).setup().get();
        WebView notice = page.findViewById(R.id.license_contents);
        assertEquals("file:///android_asset/" + NOTICE, shadowOf(notice).getLastLoadedUrl());
        // Opening the asset throws if the file is not packaged; the stream is closed right away.
        page.getAssets().open(NOTICE).close();
        // Takes the home guard activity through to destroy, so it does not stay alive after the
        // test.
        screen.pause().stop().destroy();
    }
}
