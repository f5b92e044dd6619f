/*
 * Drives the developer menu and its screens under Robolectric. The tests open each screen, flip
 * the config switches, connect MQTT to a broker the test starts, send a command, apply a language
 * code and exercise the map screen. AppConfig and MqttManager are process-wide, so each test's
 * changes are undone in resetConfig, and waits on asynchronous work go through await.
 */
package com.misalor.streaming.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Matrix;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.misalor.streaming.R;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.mqtt.MqttManager;
import com.misalor.streaming.network.ThinqTestBase;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.homeguard.map.HomeTailorMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

import standin.MqttBroker;

/** The developer menu and its test screens, against the ThinQ stand-in. */
public class DevScreensTest extends ThinqTestBase {

    /**
     * Set only by tests that call startBroker and null otherwise, which the cleanup checks.
     */
    private MqttBroker broker;

    @Before
    public void setUpApp() {
        // What RkApplication does for the screens that connect MQTT once the device state arrives.
        MqttManager.getInstance().setContext(app);
    }

    private void startBroker() throws Exception {
        broker = startMqttBroker();
    }

    @After
    public void resetConfig() {
        // Stops the shared MQTT client before its broker, then restores the flags the config
        // screen flips: logging on and the rest off, the state
        // configSwitchesSetTheFlagsTheAppReads expects to start from.
        MqttManager.getInstance().stop();
        if (broker != null) {
            broker.stop();
        }
        AppConfig config = AppConfig.getInstance();
        config.loggingEnabled = true;
        config.debugMode = false;
        config.isErrorFinishDisabled = false;
        config.useSampleData = false;
        config.useDemoMap = false;
        config.requestSessionTest = false;
        config.showFps = false;
    }

    @Test
    public void developerMenuOpensEachScreen() {
        DeveloperActivity menu = Robolectric.setupActivity(DeveloperActivity.class);
        // Menu entries and target screens are paired by index.
        int[] entries = {R.id.tv_dev_01, R.id.tv_dev_03, R.id.tv_dev_04, R.id.tv_dev_05, R.id.tv_dev_06, R.id.tv_dev_07};
        Class<?>[] screens = {EmulStreamActivity.class, MqttTestActivity.class, CmdTestActivity.class,
                LanguageCodeTestActivity.class, HomeTailorTestActivity.class, ConfigTestActivity.class};
        for (int i = 0; i < entries.length; i++) {
            menu.findViewById(entries[i]).performClick();
            // getNextStartedActivity takes the oldest unread intent, so each click is checked
            // against the start it caused.
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void configSwitchesSetTheFlagsTheAppReads() {
        ConfigTestActivity screen = Robolectric.setupActivity(ConfigTestActivity.class);
        int[] switches = {R.id.log_switch, R.id.menu_switch, R.id.error_switch, R.id.dummy_photo_switch,
                R.id.dummy_map_switch, R.id.call_stawrtcamera_switch, R.id.show_fps_switch};
        // Each switch is clicked once, so the asserts below hold only if the switches start from
        // the values resetConfig leaves.
        for (int id : switches) {
            screen.findViewById(id).performClick();
        }
        AppConfig config = AppConfig.getInstance();
        assertFalse(config.loggingEnabled);
        assertTrue(config.debugMode && config.isErrorFinishDisabled && config.useSampleData && config.useDemoMap
                && config.requestSessionTest && config.showFps);

        // With the error popup blocked, a failed model file (null spec) shows its dialog and the
        // screen stays open once it is closed.
        CmdTestActivity cmd = Robolectric.setupActivity(CmdTestActivity.class);
        cmd.onControlAction(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_center).performClick();
        assertFalse(cmd.isFinishing());
    }

    @Test
    public void mqttTestLogsConnectionAndReportsThenDisconnectsAndClears() throws Exception {
        startBroker();
        MqttTestActivity screen = Robolectric.setupActivity(MqttTestActivity.class);
        TextView log = screen.findViewById(R.id.tv_test);
        screen.findViewById(R.id.btn_mqtt_connect).performClick();
        // Polls until both the log line and the manager's own state show the connection.
        await(() -> log.getText().toString().contains("MQTT Connected") && MqttManager.getInstance().isConnected());
        robot.reported.put("BATT", "1");
        // A report with BATT set to 1 goes through the broker, and the screen is expected to log
        // it as JSON.
        server.publish(robot.report());
        await(() -> log.getText().toString().contains("\"BATT\":\"1\""));

        screen.findViewById(R.id.btn_mqtt_disconnect).performClick();
        // The manager reports disconnected at once, while the broker's client count drops later
        // and is awaited.
        assertFalse(MqttManager.getInstance().isConnected());
        await(() -> broker.connectedClients() == 0);
        screen.findViewById(R.id.btn_clear_log).performClick();
        assertEquals("", log.getText().toString());
    }

    @Test
    public void commandTestSendsTheChosenActionAndShowsTheRawAnswer() throws Exception {
        startBroker();
        CmdTestActivity screen = Robolectric.setupActivity(CmdTestActivity.class);
        Spinner spinner = screen.findViewById(R.id.spinner);
        await(spinner::isEnabled);
        // Selects SetPause by its label; if no item matches, the selection stays put and the field
        // checks below fail.
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("SetPause".equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // Idling runs the selection handling, which is expected to fill the control key and
        // command fields.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("basicCtrl", ((EditText) screen.findViewById(R.id.et_ctrlkey)).getText().toString());
        assertEquals("SetPause", ((EditText) screen.findViewById(R.id.et_command)).getText().toString());

        screen.findViewById(R.id.btn_send).performClick();
        // String.valueOf turns a dialog without a message view into "null", so the wait keeps
        // polling instead of throwing.
        await(() -> ShadowDialog.getLatestDialog() != null && String.valueOf(messageOf(ShadowDialog.getLatestDialog())).contains("resultCode"));
        assertTrue(messageOf(ShadowDialog.getLatestDialog()).contains("\"0000\""));
        // Besides the result code in the dialog, the robot's own state must show the pause.
        assertEquals("PAUSE", robot.state());
    }

    private static String messageOf(Dialog dialog) {
        TextView message = dialog.findViewById(R.id.tv_message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void languageTestAppliesTheCodeAndLeavingKeepsTheServicePhase() {
        // Set before the screen opens and checked after it is destroyed, to show that leaving the
        // screen keeps the phase.
        AppPrefs.getInstance().setServicePhase("OP");
        ActivityController<LanguageCodeTestActivity> controller =
                Robolectric.buildActivity(LanguageCodeTestActivity.class).setup();
        LanguageCodeTestActivity screen = controller.get();
        Spinner spinner = screen.findViewById(R.id.spinner);
        await(() -> spinner.getAdapter() != null);

        screen.findViewById(R.id.btn_ko_apply).performClick();
        assertEquals("ko-KR", AppPrefs.getInstance().getLanguageCode());
        // The Korean apply also switches the screen's locale, so tv_01 must show the string
        // resolved under that configuration.
        assertEquals(Locale.KOREAN.getLanguage(), screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(screen.getString(R.string.rk_pop_hometailor_create_desc_1_s),
                ((TextView) screen.findViewById(R.id.tv_01)).getText().toString());

        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        String picked = String.valueOf(spinner.getSelectedItem());
        screen.findViewById(R.id.btn_apply).performClick();
        // Each spinner label is expected to end with its code in parentheses, such as a label
        // ending "(ko-KR)" for ko-KR, so the stored code is matched against the picked label.
        assertTrue(picked.endsWith("(" + AppPrefs.getInstance().getLanguageCode() + ")"));

        controller.pause().stop().destroy();
        assertEquals("OP", AppPrefs.getInstance().getServicePhase());
    }

    @Test
    public void mapTestLoadsTheMapMovesTheRobotRotatesAndScalesDown() {
        HomeTailorTestActivity screen = Robolectric.setupActivity(HomeTailorTestActivity.class);
        Spinner files = screen.findViewById(R.id.spinner);
        await(() -> files.getAdapter() != null);
        // The file list arrives after a wait, and FloorMap3.dat is expected as the default pick.
        assertEquals("FloorMap3.dat", files.getSelectedItem());

        screen.findViewById(R.id.btn_draw_map).performClick();
        // Drawing is awaited through the map view's mode reaching NORMAL.
        await(() -> screen.mapView.getMode() == HomeTailorMapView.MapMode.NORMAL);
        // the bar's edit and delete buttons are named for screen readers
        assertEquals(screen.getString(R.string.rk_term_edit_w), screen.findViewById(R.id.btn_right_second).getContentDescription());
        assertEquals(screen.getString(R.string.rk_term_delete_w), screen.findViewById(R.id.btn_right_third).getContentDescription());

        screen.findViewById(R.id.iv_control_front).performClick();
        // Waits for posY to fall below 2990 after the front control is pressed; stop is then
        // expected to leave theta at 90 and the robot data's Y equal to posY as text.
        await(() -> screen.posY < 2990);
        screen.findViewById(R.id.btn_stop).performClick();
        assertEquals(90, screen.theta);
        assertEquals(String.valueOf(screen.posY), screen.robotData.getY());

        // A copy is taken because getField returns the live matrix, which would compare equal to
        // itself after rotating.
        Matrix before = new Matrix(ReflectionHelpers.<Matrix>getField(screen.mapView, "matrix"));
        screen.findViewById(R.id.iv_rotate).performClick();
        assertNotEquals(before, ReflectionHelpers.getField(screen.mapView, "matrix"));

        android.view.View scalePanel = screen.findViewById(R.id.scale_panel);
        // Resetting the scale to 1 makes the expected 0.2 after one down-scale independent of
        // earlier state; idling 300 ms of looper time runs what is posted in that span before the
        // check.
        scalePanel.setScaleX(1f);
        screen.findViewById(R.id.iv_down_scale).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0.2f, scalePanel.getScaleX(), 0.001f);
    }
}
