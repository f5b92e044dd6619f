/*
 * Checks that Robolectric builds the manifest's RkApplication, that ThinqApiService holds it as
 * its context and that AppPrefs stores the device id in the streaming.pref file. It also checks
 * that ForegroundTracker follows an activity as it starts and stops.
 */
package com.misalor.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.misalor.streaming.network.ThinqApiService;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.base.ForegroundTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RkApplicationTest {

    @Test
    public void manifestApplicationSetsUpManagersAndTracksActivities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof RkApplication);
        assertSame(app, ((ThinqApiService) ThinqApiService.getInstance()).getContext());
        AppPrefs.getInstance().setDeviceId("robot-1");
        // Reading the raw preference file pins the file name and key, not just the AppPrefs round
        // trip.
        assertEquals("robot-1", app.getSharedPreferences("streaming.pref", 0).getString("PREF_DEVICE_ID", null));

        resetForegroundTracker();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ForegroundTracker.getInstance().isReturnedToForeground());
        // After setup the activity is started; pausing and stopping it is expected to put the
        // tracker back in the background.
        activity.pause().stop();
        assertFalse(ForegroundTracker.getInstance().isReturnedToForeground());
    }

    /** The tracker is a process-wide singleton: activities other tests left started still count. */
    public static void resetForegroundTracker() throws Exception {
        // Writes the private counter by name, so renaming startedCount breaks this with
        // NoSuchFieldException.
        Field count = ForegroundTracker.class.getDeclaredField("startedCount");
        count.setAccessible(true);
        count.setInt(ForegroundTracker.getInstance(), 0);
    }
}
