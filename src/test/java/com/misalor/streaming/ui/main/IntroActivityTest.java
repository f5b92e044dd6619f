/*
 * Robolectric tests that build IntroActivity directly from an intent carrying START "HG" and the
 * launch extras. With an empty device ID, the activity starts nothing and shows an install dialog
 * that cannot be dismissed by an outside touch; its right button opens a store page and finishes
 * the activity. With debug mode on, the activity shows its own menu, and each menu button starts
 * its own screen. The @After method turns debug mode off again, because AppConfig is a shared
 * instance whose setting would otherwise carry over into later tests.
 */
package com.misalor.streaming.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.misalor.streaming.R;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.dev.DeveloperActivity;
import com.misalor.streaming.ui.homeguard.HomeGuardActivity;
import com.misalor.streaming.ui.homeguard.map.HomeTailorActivity;
import com.misalor.streaming.ui.homeguard.photo.PhotoConfirmActivity;
import com.misalor.streaming.ui.homeview.HomeViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private static Intent launchIntent(String deviceId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class);
        intent.putExtra("START", "HG");
        intent.putExtra("DEVICE_ID", deviceId);
        intent.putExtra("X_EMP_TOKEN", "emp");
        intent.putExtra("REFRESH_TOKEN", "refresh");
        intent.putExtra("X_COUNTRY_CODE", "KR");
        intent.putExtra("X_LANGUAGE_CODE", "en-US");
        intent.putExtra("X_SERVICE_PHASE", "OP");
        intent.putExtra("THINQ_SERVER_URI", "https://127.0.0.1:9");
        intent.putExtra("OAUTH_SERVER_URI", "https://127.0.0.1:9");
        return intent;
    }

    @After
    public void debugOff() {
        AppConfig.getInstance().debugMode = false;
    }

    @Test
    public void emptyDeviceIdOffersTheThinqInstallWhichOpensTheStoreAndCloses() {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs the work it posted.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launchIntent("")).setup().get();
        ShadowLooper.idleMainLooper();
        // No screen is started when the device ID is empty.
        assertNull(shadowOf(intro).getNextStartedActivity());

        Dialog install = ShadowDialog.getLatestDialog();
        assertTrue(install.isShowing());
        // not cancelable: a touch outside its buttons leaves it up
        install.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(install.isShowing());
        // The right button opens the store page as an ACTION_VIEW intent and finishes the intro.
        install.findViewById(R.id.btn_right).performClick();
        Intent store = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.misalor.nuts", store.getDataString());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void debugMenuButtonsOpenTheirScreens() {
        // Set before the activity is built, so the intro shows its menu instead of moving on to a
        // screen.
        AppConfig.getInstance().debugMode = true;
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launchIntent("robot-1")).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.v_main).getVisibility());

        // The two arrays are paired by index; getNextStartedActivity removes the intent it
        // returns, so each check sees only the intent started by its own click.
        int[] buttons = {R.id.btn_home_view, R.id.btn_home_guard, R.id.btn_pp, R.id.btn_pm, R.id.btn_developer};
        Class<?>[] screens = {HomeViewActivity.class, HomeGuardActivity.class, PhotoConfirmActivity.class,
                HomeTailorActivity.class, DeveloperActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            intro.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
