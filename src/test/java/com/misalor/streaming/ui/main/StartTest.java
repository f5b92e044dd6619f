/*
 * Robolectric tests that launch the app through Launcher.start once for each START value. Each one
 * checks which activity class opens and that the run reports loaded. The HV case also checks that
 * the launch values were stored in AppPrefs and removed from the intro intent. Runs are
 * AutoCloseable and are closed through try-with-resources or an explicit close().
 */
package com.misalor.streaming.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.misalor.streaming.R;
import com.misalor.streaming.launcher.Launcher;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.homeguard.HomeGuardActivity;
import com.misalor.streaming.ui.homeguard.location.SetLocationActivity;
import com.misalor.streaming.ui.homeguard.map.HomeTailorActivity;
import com.misalor.streaming.ui.homeguard.photo.PhotoConfirmActivity;
import com.misalor.streaming.ui.homeview.HomeViewActivity;
import com.misalor.streaming.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** The start as the ThinQ app makes it (the launcher), one START value each. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {

    /**
     * Closes the run itself when an assertion fails, because the caller's try-with-resources only
     * receives the run when this method returns.
     */
    private static Launcher.Run startsOn(String start, Class<?> screen) throws Exception {
        Launcher.Run run = Launcher.start(start, "robot-1");
        try {
            assertEquals(screen, run.screen.getClass());
            assertTrue(run.loaded);
            return run;
        } catch (AssertionError e) {
            run.close();
            throw e;
        }
    }

    /** The text of the robot's state: the stand-in's robot stands by. */
    private static String readyText() {
        // The key is passed with an "@" prefix to the same lookup the screens use.
        return AppUtils.getLocalizedString(RuntimeEnvironment.getApplication(), "@RK_STATE_MONITORING_READY_W");
    }

    @Test
    public void homeViewWithTheLaunchValuesInAppPrefs() throws Exception {
        // Device ID, token, server URI and country "US" are in AppPrefs, while the ID and both
        // tokens are gone from the intro intent's extras.
        try (Launcher.Run run = startsOn("HV", HomeViewActivity.class)) {
            AppPrefs prefs = AppPrefs.getInstance();
            assertTrue(Launcher.visibleTexts(run.screen).contains(readyText()));
            assertEquals(run.robot.deviceId, prefs.getDeviceId());
            assertEquals(run.thinq.empToken, prefs.getEmpToken());
            assertEquals(run.thinq.thinqUri(), prefs.getThinqServerUri());
            assertEquals("US", prefs.getCountryCode());
            assertFalse(run.introIntent.hasExtra("DEVICE_ID"));
            assertFalse(run.introIntent.hasExtra("X_EMP_TOKEN"));
            assertFalse(run.introIntent.hasExtra("REFRESH_TOKEN"));
        }
    }

    @Test
    public void homeGuardShowsTheRobotsState() throws Exception {
        try (Launcher.Run run = startsOn("HG", HomeGuardActivity.class)) {
            assertTrue(Launcher.visibleTexts(run.screen).contains(readyText()));
        }
    }

    @Test
    public void photoConfirmShowsTheRobotsRecentPhoto() throws Exception {
        try (Launcher.Run run = startsOn("PP", PhotoConfirmActivity.class)) {
            TextView date = run.screen.findViewById(R.id.tv_new_photo_date);
            // The photo's date label must appear among the screen's visible texts.
            assertTrue(Launcher.visibleTexts(run.screen).contains(date.getText().toString()));
        }
    }

    @Test
    public void homeTailor() throws Exception {
        // Only the class and the loaded flag are checked here.
        startsOn("PM", HomeTailorActivity.class).close();
    }

    @Test
    public void setLocation() throws Exception {
        startsOn("HG_SL", SetLocationActivity.class).close();
    }
}
