/*
 * Tests the shared DeviceControlActivity behaviour through HomeGuardActivity screens, against the
 * ThinQ server and robot that ThinqTestBase provides. Before each test, the ForegroundTracker's
 * private started count is forced to 1 by reflection. open(true) then reports one stop, so the
 * first screen looks entered from another of the app's screens rather than returned to from the
 * background. Every controller opened is kept and torn down after the test, once the dialog held
 * by AppUtils is dismissed.
 */
package com.misalor.streaming.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misalor.streaming.R;
import com.misalor.streaming.network.ThinqTestBase;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.ui.homeguard.HomeGuardActivity;
import com.misalor.streaming.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The device screens' base, on HomeGuard against the ThinQ stand-in. */
public class DeviceControlActivityTest extends ThinqTestBase {
    /**
     * Controllers in the order they were opened, so closeScreens can pause, stop and destroy each
     * one.
     */
    private final List<ActivityController<HomeGuardActivity>> screens = new ArrayList<>();

    @Before
    public void startedFromIntro() throws Exception {
        // IntroActivity is the one screen started so far
        Field started = ForegroundTracker.class.getDeclaredField("startedCount");
        // The field is private, so access must be opened before setInt; the tracker is a
        // singleton, so the value reaches the screens the test builds.
        started.setAccessible(true);
        started.setInt(ForegroundTracker.getInstance(), 1);
    }

    @After
    public void closeScreens() {
        AppUtils.dismissDialog();
        for (ActivityController<HomeGuardActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /** A HomeGuard screen with the robot's status in; the first one stops IntroActivity. */
    private ActivityController<HomeGuardActivity> open(boolean first) throws Exception {
        ActivityController<HomeGuardActivity> screen = Robolectric.buildActivity(HomeGuardActivity.class).setup();
        screens.add(screen);
        if (first) {
            // After setup the tracker has counted this screen as well; one stop with a null
            // activity brings the count back down for the screen that opened it.
            ForegroundTracker.getInstance().onActivityStopped(null);
        }
        // Waits until the server has logged this robot's device request and the screen reports the
        // device online, so its status is applied before the test acts.
        await(() -> server.requests.contains("GET /v1/service/devices/" + robot.deviceId));
        await(() -> screen.get().deviceOnline);
        screen.get().dismissAlertDialog();
        // Runs the main-looper tasks left over from setup and the dismissal, so none of them fires
        // in the middle of a test.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void resultErrorClosesTheScreenButACameraInUseDoesNot() throws Exception {
        DeviceControlActivity screen = open(true).get();
        screen.showResultErrorDialog("error_camerastart_7513");
        // The button of this result code's dialog leaves the screen open, while the one for "0106"
        // below finishes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_center).performClick();
        assertFalse(screen.isFinishing());

        screen.showResultErrorDialog("0106");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_center).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshedDeviceDataReachesTheScreenUnderneathOnly() throws Exception {
        ActivityController<HomeGuardActivity> under = open(true);
        DeviceControlActivity top = open(false).get();
        // Only the lower screen is paused and stopped, so the two screens are in different
        // lifecycle states when the broadcast is sent.
        under.pause().stop();

        // the robot's status as a child screen got it, its camera locked since
        JsonObject status = robot.status();
        // CAMERA_LOCK is set inside the status's snapshot object before Gson turns the whole
        // status into DeviceData.
        status.getAsJsonObject("snapshot").addProperty("CAMERA_LOCK", "true");
        DeviceData data = new Gson().fromJson(status, DeviceData.class);
        top.sendRefreshBroadcast2(data);
        // The lower screen applies the broadcast data, while the top screen that sent it keeps
        // cameraLocked false.
        await(() -> under.get().cameraLocked);
        assertFalse(top.cameraLocked);
    }

    @Test
    public void returnFromBackgroundOffersTheRestartFromThinq() throws Exception {
        ActivityController<HomeGuardActivity> screen = open(true);
        // A stop followed by start and resume counts as a return to the foreground, which must
        // raise a platform AlertDialog whose message is the restart text.
        screen.pause().stop();
        screen.start().resume();
        Dialog restart = ShadowDialog.getLatestDialog();
        assertTrue(restart instanceof AlertDialog && restart.isShowing());
        assertEquals(AppUtils.getLocalizedString(screen.get(), "rk_pop_restart_from_thinq_s"),
                ((TextView) restart.findViewById(android.R.id.message)).getText().toString());
    }
}
