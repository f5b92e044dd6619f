/*
 * Drives the home-guard dashboard and its settings screens end to end: the robot from
 * ThinqTestBase applies commands and reports its state, a per-test MQTT broker carries the
 * reports, and Robolectric builds each screen. openHomeGuard starts the dashboard and waits for
 * its power button to be enabled. open clicks a dashboard row, checks the intent it starts and
 * builds that child, waiting for the device model when the child is a DeviceControlActivity. back
 * hands the child's result to the dashboard with the same request intent and closes the child.
 * Commands are read from robot.commands under that list's lock, matched on their name. Every
 * screen opened is listed and destroyed in stopBroker before MQTT and the broker stop.
 */
package com.misalor.streaming.ui.homeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalor.streaming.R;
import com.misalor.streaming.RkApplicationTest;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.mqtt.MqttManager;
import com.misalor.streaming.network.ThinqTestBase;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;
import com.misalor.streaming.ui.homeguard.guide.GuideListActivity;
import com.misalor.streaming.ui.homeguard.period.PeriodActivity;
import com.misalor.streaming.ui.homeguard.push.SelectPushTypeActivity;
import com.misalor.streaming.ui.homeguard.reservation.ReservationActivity;
import com.misalor.streaming.ui.homeguard.reservation.TimeItem;
import com.misalor.streaming.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.MqttBroker;

/** The home-guard dashboard and its settings screens against the ThinQ stand-in, its robot and the broker. */
public class HomeGuardScreensTest extends ThinqTestBase {
    /**
     * A new broker is started for each test and stopped after it.
     */
    private MqttBroker broker;
    private ActivityController<HomeGuardActivity> home;
    /**
     * The intent of the child that open started last; back passes it to receiveResult so the
     * result matches that request.
     */
    private Intent childRequest;
    /**
     * Every controller a test builds, the dashboard included, so teardown can destroy those still
     * alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startBroker() throws Exception {
        broker = startMqttBroker();
        RkApplicationTest.resetForegroundTracker();
        // Each test starts with the robot charging; tests change robot.reported and publish a
        // report to move it on.
        robot.reported.put("ROBOT_STATE", "CHARGING");
    }

    @After
    public void stopBroker() {
        // No screen outlives its test: a later answer to it would reach a torn-down window.
        for (ActivityController<?> screen : screens) {
            // Screens already destroyed by close or by a test are skipped here.
            if (!screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
        // Runs whatever the destroyed screens left on the main looper before MQTT and the broker
        // stop.
        shadowOf(Looper.getMainLooper()).idle();
        MqttManager.getInstance().stop();
        broker.stop();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String local(String key) {
        return AppUtils.getLocalizedString(app, key);
    }

    /** The dashboard as SetLocation's finish relaunches it, once the robot's state and model have arrived. */
    private HomeGuardActivity openHomeGuard() {
        home = Robolectric.buildActivity(HomeGuardActivity.class, new Intent(app, HomeGuardActivity.class)).setup();
        screens.add(home);
        // The power button becoming enabled is the sign that the robot's state and model have
        // reached the dashboard.
        await(() -> home.get().findViewById(R.id.iv_power).isEnabled());
        return home.get();
    }

    /** Clicks a view of the dashboard (after its 500 ms click guard) and starts the screen it opens. */
    private <T extends Activity> ActivityController<T> open(int viewId, Class<T> screen) {
        // 600 ms of looper time pass first, so the dashboard's 500 ms guard lets this click
        // through even straight after an earlier one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        home.get().findViewById(viewId).performClick();
        // The click only records a start request; the test builds the child from that intent and
        // checks it names the expected class.
        childRequest = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(screen.getName(), childRequest.getComponent().getClassName());
        // The dashboard is paused as it would be under a new screen, and stays paused until close
        // resumes it.
        home.pause();
        ActivityController<T> child = Robolectric.buildActivity(screen, childRequest).setup();
        screens.add(child);
        if (DeviceControlActivity.class.isAssignableFrom(screen)) {
            // Settings screens that extend DeviceControlActivity receive the model later, so the
            // test waits for it before touching their views.
            await(() -> hasSpec(child.get()));
        }
        return child;
    }

    /** Whether the screen has the robot's model (DeviceControlActivity.deviceSpec). */
    private static boolean hasSpec(Activity screen) {
        try {
            // deviceSpec is private in DeviceControlActivity, so it is read by reflection; a
            // missing field becomes an AssertionError, which the lambda may throw because it is
            // unchecked.
            Field spec = DeviceControlActivity.class.getDeclaredField("deviceSpec");
            spec.setAccessible(true);
            return spec.get(screen) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void close(ActivityController<? extends Activity> child) {
        // Expects the dashboard to be paused, as open leaves it, so that resume is a valid
        // lifecycle step.
        child.pause().stop().destroy();
        home.resume();
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the string exactly;
     * views that are neither TextView nor ViewGroup end their branch.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The child closes and the dashboard gets its result and comes back. */
    private void back(ActivityController<? extends Activity> child) {
        // Waits for the child to finish, then delivers its result code and intent to the dashboard
        // as the platform would, and closes the child.
        await(() -> child.get().isFinishing());
        shadowOf(home.get()).receiveResult(childRequest, shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        close(child);
    }

    /** The dataSetList of the last command of that name the robot applied. */
    private JsonObject sent(String command) {
        // Later matches overwrite found, so the last command of that name wins; null is returned
        // when there is none.
        JsonObject found = null;
        synchronized (robot.commands) {
            for (String c : robot.commands) {
                if (c.startsWith(command + " ")) {
                    // For a command stored as SetCycle {"CYCLE":"30"}, dropping the name and the
                    // space leaves {"CYCLE":"30"} to parse.
                    found = JsonParser.parseString(c.substring(command.length() + 1)).getAsJsonObject();
                }
            }
        }
        return found;
    }

    private long count(String command) {
        synchronized (robot.commands) {
            // Matches the bare name or the name followed by a space, so SetMotionDetection counts
            // itself with or without a body, but not a longer name that merely starts with it.
            return robot.commands.stream().filter(c -> c.equals(command) || c.startsWith(command + " ")).count();
        }
    }

    @Test
    public void powerButtonStartsAndStopsTheWatch() {
        // isLocate true in ISSET is what makes the dashboard show the located text asserted below.
        robot.homeMon.getAsJsonObject("ISSET").addProperty("isLocate", "true");
        robot.reported.put("BATT", "");  // no battery level reported yet
        HomeGuardActivity screen = openHomeGuard();
        assertEquals(local("@RK_STATE_MONITORING_CHARGE_W"), text(screen, R.id.tv_control_title));
        assertEquals(local("@rk_term_homeguard_located_w"), text(screen, R.id.tv_location_desc));

        screen.findViewById(R.id.iv_power).performClick();
        // The start takes effect only when the robot's state is MONITORING and the subline shows
        // the waiting text; the command's body carries START "0".
        await(() -> "MONITORING".equals(robot.state()) && local("@RK_DASHBOARD_WAIT").equals(text(screen, R.id.tv_control_desc_sub)));
        assertEquals("0", sent("StartHomeGuard").get("START").getAsString());

        // The robot reaches its guard position and watches.
        robot.reported.put("ROBOT_STATE", "MONITORING_DETECTING");
        server.publish(robot.report());
        await(() -> local("@RK_STATE_MONITORING_HOMEGUARD_W").equals(text(screen, R.id.tv_control_desc_sub)));
        assertTrue(screen.findViewById(R.id.iv_power).isEnabled());

        // Another 600 ms, because the click guard would swallow a second tap within 500 ms of the
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        screen.findViewById(R.id.iv_power).performClick();
        await(() -> "STANDBY".equals(robot.state()) && local("@RK_STATE_MONITORING_READY_W").equals(text(screen, R.id.tv_control_title)));
    }

    @Test
    public void periodRowSendsSetCycleAndTheDashboardShowsTheNewCycle() {
        HomeGuardActivity screen = openHomeGuard();
        // Picker minute 3 is sent as CYCLE 30 and shown as 0:30, and a reported CYCLE of 60 shows
        // as 1:00.
        assertEquals("0:10", text(screen, R.id.tv_period_desc));

        ActivityController<PeriodActivity> period = open(R.id.v_period, PeriodActivity.class);
        ((TimePicker) period.get().findViewById(R.id.timePicker)).setMinute(3);
        assertTrue(period.get().findViewById(R.id.btn_save).isEnabled());
        period.get().findViewById(R.id.btn_save).performClick();
        back(period);
        assertEquals("30", sent("SetCycle").get("CYCLE").getAsString());
        assertEquals("0:30", text(screen, R.id.tv_period_desc));

        // The robot's own report of a new period is shown too.
        robot.homeMon.addProperty("CYCLE", "60");
        // The report sent carries only CYCLE inside HOME_MON under data.state.reported, so the
        // dashboard must update from that partial object.
        JsonObject report = JsonParser.parseString(robot.report()).getAsJsonObject();
        JsonObject homeMon = new JsonObject();
        homeMon.addProperty("CYCLE", "60");
        report.getAsJsonObject("data").getAsJsonObject("state").getAsJsonObject("reported").add("HOME_MON", homeMon);
        server.publish(report.toString());
        await(() -> "1:00".equals(text(screen, R.id.tv_period_desc)));
    }

    @Test
    public void reservationIsSentEchoedShownAndSwitched() {
        robot.homeMon.getAsJsonObject("ISSET").addProperty("isLocate", "true");
        HomeGuardActivity screen = openHomeGuard();

        ActivityController<ReservationActivity> reservation = open(R.id.v_reservation, ReservationActivity.class);
        TimePicker picker = reservation.get().findViewById(R.id.timePicker);
        picker.setHour(7);
        // With hour 7 and minute 6 set on the picker, the command carries HOUR 7 and MINUTE 30,
        // and the days are sent as "MON,FRI".
        picker.setMinute(6);
        ((CheckBox) reservation.get().findViewById(R.id.cb_monday)).setChecked(true);
        ((CheckBox) reservation.get().findViewById(R.id.cb_friday)).setChecked(true);
        reservation.get().findViewById(R.id.ok_btn).performClick();
        back(reservation);
        JsonObject set = sent("SetHomeGuardReserveInfo");
        assertEquals("RSV", set.get("CMD").getAsString());
        assertEquals("ON", set.get("SET").getAsString());
        assertEquals("7", set.get("HOUR").getAsString());
        assertEquals("30", set.get("MINUTE").getAsString());
        assertEquals("MON,FRI", set.get("DAY").getAsString());
        // The expected description comes from TimeItem built from the same values the command
        // carried.
        TimeItem item = new TimeItem("ON", "7", "30", "MON,FRI");
        assertEquals(item.getSettingDesc(screen), text(screen, R.id.tv_reservation_desc));
        Switch onOff = screen.findViewById(R.id.cb_reservation);
        assertTrue(onOff.isChecked());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        screen.findViewById(R.id.switch_layout).performClick();
        // The switch is disabled while the toggle is pending, so becoming enabled again marks the
        // end of the round trip.
        await(() -> onOff.isEnabled());
        assertEquals("OFF", sent("SetHomeGuardReserveInfo").get("SET").getAsString());
        assertFalse(onOff.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        screen.findViewById(R.id.switch_layout).performClick();
        await(() -> onOff.isEnabled());
        assertEquals("ON", sent("SetHomeGuardReserveInfo").get("SET").getAsString());
        assertTrue(onOff.isChecked());
    }

    @Test
    public void reservationWithoutDaysIsSentOnce() {
        robot.homeMon.getAsJsonObject("ISSET").addProperty("isLocate", "true");
        openHomeGuard();
        ActivityController<ReservationActivity> reservation = open(R.id.v_reservation, ReservationActivity.class);
        ((TimePicker) reservation.get().findViewById(R.id.timePicker)).setHour(9);
        reservation.get().findViewById(R.id.ok_btn).performClick();
        await(() -> sent("SetHomeGuardReserveInfo") != null);
        assertEquals("ONCE", sent("SetHomeGuardReserveInfo").get("DAY").getAsString());
    }

    @Test
    public void pushTypeRadiosSendTheirTypeButTheDevicesValueSendsNothing() {
        openHomeGuard();
        ActivityController<SelectPushTypeActivity> push = open(R.id.v_select_push, SelectPushTypeActivity.class);
        RadioButton all = push.get().findViewById(R.id.btn_radio_all);
        RadioButton person = push.get().findViewById(R.id.btn_radio_person);
        assertTrue(all.isChecked());

        // Set elsewhere: an out-of-order report makes the screen fetch the device's value again.
        robot.reported.put("MOTION_DETECTION", "PERSON_ONLY");
        server.publish(robot.report());
        JsonObject older = JsonParser.parseString(robot.report()).getAsJsonObject();
        older.addProperty("timestamp", "1");
        server.publish(older.toString());
        await(() -> person.isChecked());

        push.get().findViewById(R.id.v_push_all).performClick();
        await(() -> "ALL".equals(robot.reported.get("MOTION_DETECTION")));
        push.get().findViewById(R.id.v_push_person).performClick();
        await(() -> "PERSON_ONLY".equals(robot.reported.get("MOTION_DETECTION")));
        // The two taps, and nothing for the value that came from the device.
        assertEquals(2, count("SetMotionDetection"));
    }

    @Test
    public void guideListOpensEachPageAndSettingsHelpOpensTheirs() {
        openHomeGuard();
        ActivityController<GuideListActivity> list = open(R.id.btn_right_second, GuideListActivity.class);
        // Rows and titles are paired by index, and each row must open the guide page whose
        // key_guide_index equals its position.
        int[] rows = {R.id.tv_about, R.id.tv_use, R.id.tv_location, R.id.tv_photo, R.id.tv_caution};
        String[] titles = {"@RK_UX30_HOMEGUARD_GUIDE_TITLE", "@RK_UX30_HOMEGUARD_USE_GUIDE_TITLE", "@rk_guide_gug_hgd02_03_1_ui20",
                "@RK_UX30_HOMEGUARD_PHOTO_GUIDE_TITLE", "@RK_UX30_HOMEGUARD_SAFETY_GUIDE_TITLE"};
        for (int i = 0; i < rows.length; i++) {
            // Each row click is preceded by 600 ms of looper time to get past the 500 ms click
            // guard.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            list.get().findViewById(rows[i]).performClick();
            Intent page = shadowOf(list.get()).getNextStartedActivity();
            assertEquals(i, page.getIntExtra("key_guide_index", -1));
            ActivityController<GuideDetailActivity> controller = Robolectric.buildActivity(GuideDetailActivity.class, page).setup();
            screens.add(controller);
            GuideDetailActivity detail = controller.get();
            assertEquals(local(titles[i]), detail.getTitle().toString());
            assertTrue(shows(detail.findViewById(R.id.action_bar), local(titles[i])));
        }
        close(list);

        ActivityController<PeriodActivity> period = open(R.id.v_period, PeriodActivity.class);
        // The help buttons of both the period and reservation screens open guide page 1; the
        // reservation screen is left for teardown to destroy.
        assertHelpOpensGuide(period.get(), 1);
        close(period);
        assertHelpOpensGuide(open(R.id.v_reservation, ReservationActivity.class).get(), 1);
    }

    private static void assertHelpOpensGuide(Activity screen, int index) {
        screen.findViewById(R.id.btn_right_first).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(GuideDetailActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(index, help.getIntExtra("key_guide_index", -1));
    }

    @Test
    public void offlineRobotShowsTheOfflineDialogOnceOnEachScreen() {
        HomeGuardActivity screen = openHomeGuard();
        String offline = ErrorMessageUtils.getErrorMessages(app, "offline")[1];
        // Only the period screen is opened before the loop; the push and reservation screens fill
        // the other slots as the loop reaches them.
        ActivityController<?>[] settings = {open(R.id.v_period, PeriodActivity.class), null, null};
        for (int i = 0; i < settings.length; i++) {
            if (i > 0) {
                // The robot is put back online and the dashboard resumed before the next row is
                // clicked, since open clicks the dashboard.
                robot.reported.put("online", "true");
                home.resume();
                settings[i] = i == 1 ? open(R.id.v_select_push, SelectPushTypeActivity.class) : open(R.id.v_reservation, ReservationActivity.class);
            }
            robot.reported.put("online", "false");
            server.publish(robot.report());
            // The same offline report is sent twice, and the screen must still show a single
            // offline dialog.
            server.publish(robot.report());
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && offline.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString()));
            // Running the looper again first gives any second dialog the chance to appear before
            // the showing dialogs are counted.
            shadowOf(Looper.getMainLooper()).idle();
            long showing = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
            assertEquals(1, showing);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_center).performClick();
            assertTrue(settings[i].get().isFinishing());
            settings[i].pause().stop().destroy();
        }
        home.resume();
        // Back on the dashboard, with the robot still offline, the title shows the disconnect
        // text.
        await(() -> local("@RK_TITLE_DISCONNECT_W").equals(text(screen, R.id.tv_control_title)));
    }
}
