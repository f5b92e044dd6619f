/*
 * Robolectric tests that launch HomeViewActivity through Launcher.start with START "HV" and act on
 * its views. They then check the effects on the run's robot object (its reported map, its state
 * and the commands it received) and on the requests and commands recorded by run.thinq. Each test
 * opens the screen with open(), which waits until the cleaning button and joystick are enabled,
 * and then polls with until(). Changes on the robot side go through robotReports, which edits the
 * reported map under the robot's lock and then publishes a report, so the screen receives it as it
 * would a real one. The @After method closes the run, so every test starts from a new launch.
 */
package com.misalor.streaming.ui.homeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lge.ffplayer.link.StreamLinker;
import com.lge.ffplayer.view.BasicRenderer;
import com.lge.ffplayer.view.PresentationGLview;
import com.misalor.streaming.R;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.misalor.streaming.launcher.Launcher;
import com.misalor.streaming.ui.homeguard.location.SetLocationActivity;
import com.misalor.streaming.ui.homeview.view.CleanModePopupView;
import com.misalor.streaming.ui.homeview.view.TopButtonView;
import com.misalor.streaming.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import player.presentation.FfmpegPlayerTest;
import stubs.decoder.ShadowLibDecoder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** HomeView as the ThinQ app opens it (START=HV), against the stand-ins, acting on its views. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeViewActivityTest {
    /**
     * Null until a test launches; close() checks for null, so a test whose launch threw does not
     * fail again in teardown.
     */
    private Launcher.Run run;
    private HomeViewActivity screen;

    /** Opens HomeView; the robot's stream plays and the controls are enabled. */
    private void open() throws Exception {
        open(run -> { });
    }

    /**
     * The before consumer runs against the Run before the activity starts, so tests can change
     * intent extras, robot state or served files; the two enabled controls are taken as the sign
     * that playback started.
     */
    private void open(Consumer<Launcher.Run> before) throws Exception {
        run = Launcher.start("HV", "robot-1", before);
        screen = (HomeViewActivity) run.screen;
        assertTrue(run.loaded);
        until(() -> view(R.id.btn_setting_cleaning).isEnabled() && view(R.id.joy_wheel).isEnabled());
    }

    @After
    public void close() throws Exception {
        if (run != null) run.close();
    }

    private void until(BooleanSupplier condition) throws InterruptedException {
        // Fails the test as an assertion when Launcher.runUntil reports that the condition was not
        // met within its 6000 limit.
        assertTrue(Launcher.runUntil(condition, 6000));
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(String key) {
        // Resolves through the same lookup the app uses, with the activity as context, so
        // comparisons match the text the screen shows.
        return AppUtils.getLocalizedString(screen, key);
    }

    /** The robot's state changes by itself and it reports it. */
    private void robotReports(String key, String value) {
        // The same lock guards reported() and robotIs, so the map is never edited while another
        // thread reads it; publishing happens after the lock is released.
        synchronized (run.robot) {
            run.robot.reported.put(key, value);
        }
        run.thinq.publish(run.robot.report());
    }

    /** The button's face: its content description starts with the key's text. */
    private boolean shows(int button, String key) {
        CharSequence description = ((TopButtonView) view(button)).getTextView().getContentDescription();
        // The comma after the text makes the whole text match up to the separator, so a shorter
        // label that is only a prefix of a longer one is not taken for it.
        return description != null && description.toString().startsWith(text(key) + ",");
    }

    private long commands(String command) {
        // Counted under the list's own lock; a prefix such as the start of a FORWARD joystick JSON
        // matches every forward command whatever fields follow.
        synchronized (run.robot.commands) {
            return run.robot.commands.stream().filter(c -> c.startsWith(command)).count();
        }
    }

    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the event goes straight to the view rather than
        // through the window, and it is recycled once dispatch returns.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    private String reported(String key) {
        synchronized (run.robot) {
            return run.robot.reported.get(key);
        }
    }

    /** The robot's state before the app opens. */
    private static void robotIs(Launcher.Run run, String state, boolean located) {
        synchronized (run.robot) {
            run.robot.reported.put("ROBOT_STATE", state);
            run.robot.homeMon.getAsJsonObject("ISSET").addProperty("isLocate", String.valueOf(located));
        }
    }

    /** Answers the two-button dialog showing with its message, by its right button. */
    private void confirm(String messageKey) {
        // Checks the message first, so clicking the right button answers only the expected dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(messageKey), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        dialog.findViewById(R.id.btn_right).performClick();
    }

    @Test
    public void liveCameraPlaysAndEnablesTheControls() throws Exception {
        open();
        // The screen must have made the auth request to the backend while starting the stream.
        assertTrue(run.thinq.requests.contains("POST /v1/backend/rac/thinqRacAuth"));
        for (int id : new int[]{R.id.btn_setting_homing, R.id.btn_setting_mode, R.id.btn_setting_homeguard}) {
            assertTrue(view(id).isEnabled());
        }
    }

    @Test
    public void joystickDrivesWhileHeldAndBacksOffTheCharger() throws Exception {
        open();
        View joystick = view(R.id.joy_wheel);
        // Touching at 10% of the height on the centre line pushes the stick forwards.
        float x = joystick.getWidth() / 2f;
        touch(joystick, MotionEvent.ACTION_DOWN, x, joystick.getHeight() * 0.1f);
        // Two or more FORWARD commands show that driving repeats while the stick is held; lifting
        // it sends exactly one RELEASE.
        until(() -> commands("SetJoy {\"DIRECTION\":\"FORWARD\"") >= 2);
        touch(joystick, MotionEvent.ACTION_UP, x, joystick.getHeight() * 0.1f);
        until(() -> commands("SetJoy {\"DIRECTION\":\"RELEASE\"") == 1);

        // Once the state label shows charging, a forward push backs the robot off the dock
        // (BACKMOVING_INIT) instead of driving.
        robotReports("ROBOT_STATE", "CHARGING");
        until(() -> ((TextView) view(R.id.tv_state)).getText().toString().equals(text("rk_state_monitoring_charge_w")));
        touch(joystick, MotionEvent.ACTION_DOWN, x, joystick.getHeight() * 0.1f);
        until(() -> "BACKMOVING_INIT".equals(run.robot.state()));
        touch(joystick, MotionEvent.ACTION_UP, x, joystick.getHeight() * 0.1f);
        // Still 2: no FORWARD command was added after the first release or while docked.
        assertEquals(2, commands("SetJoy {\"DIRECTION\":\"FORWARD\""));
    }

    @Test
    public void cleaningAndHomingStartAndPause() throws Exception {
        open();
        view(R.id.btn_setting_cleaning).performClick();
        // The face changes to the stop text and the button is enabled again while the robot cleans
        // in zigzag; a second click pauses it.
        until(() -> shows(R.id.btn_setting_cleaning, "rk_button_home_stopclean_w") && view(R.id.btn_setting_cleaning).isEnabled());
        assertEquals("CLEAN_ZIGZAG", run.robot.state());
        view(R.id.btn_setting_cleaning).performClick();
        until(() -> shows(R.id.btn_setting_cleaning, "rk_button_control_startclean_w") && "PAUSE".equals(run.robot.state()));

        // Homing is clicked only after it is enabled again, then follows the same start-and-pause
        // cycle.
        until(() -> view(R.id.btn_setting_homing).isEnabled());
        view(R.id.btn_setting_homing).performClick();
        until(() -> shows(R.id.btn_setting_homing, "rk_button_home_endcharging_w") && view(R.id.btn_setting_homing).isEnabled());
        assertEquals("HOMING", run.robot.state());
        view(R.id.btn_setting_homing).performClick();
        until(() -> shows(R.id.btn_setting_homing, "rk_button_control_startcharge_w") && "PAUSE".equals(run.robot.state()));
    }

    @Test
    public void indicatorsFollowTheRobotsReports() throws Exception {
        open();
        TextView state = (TextView) view(R.id.tv_state);
        assertEquals(text("rk_state_monitoring_ready_w"), state.getText().toString());
        robotReports("BATT", "1");
        // A battery report of "1" makes the icon's description end with the empty-level text.
        until(() -> view(R.id.iv_battery).getContentDescription().toString().endsWith(text("RK_ACCESSIBILITY_BATTERY_LEVEL_EMPTY")));

        run.robot.cleanTime = 125;
        robotReports("ROBOT_STATE", "CLEAN_ZIGZAG");
        TextView time = (TextView) view(R.id.tv_time);
        // Only the text for 126, one above the 125 set, is accepted, so the wait passes once the
        // shown time has moved one step past the robot's value.
        until(() -> time.getVisibility() == View.VISIBLE && AppUtils.formatDuration(126).equals(time.getText().toString()));
    }

    @Test
    public void aPinchZoomsThePictureAndATapSlidesTheMenuOutAndBack() throws Exception {
        open();
        PresentationGLview stream = (PresentationGLview) view(R.id.stream_view);
        // The decoder's shadow exposes the projection matrix that the renderer updates.
        ShadowLibDecoder decoder = Shadow.extract(StreamLinker.getInstance().getDecoder());
        // no EGL here: the GL thread is handed the surface size as GLSurfaceView would hand it
        BasicRenderer renderer = ReflectionHelpers.getField(stream, "renderer");
        // Set on the GL thread after the renderer is sized, so the test waits until the size is in
        // effect before reading a matrix.
        AtomicBoolean sized = new AtomicBoolean();
        stream.queueEvent(() -> {
            renderer.onSurfaceChanged(null, 1080, 1920);
            sized.set(true);
        });
        until(sized::get);
        // Captured after sizing, so the later comparison sees only the pinch's change.
        float[] base = decoder.getProjectionMatrix();
        FfmpegPlayerTest.pinch(stream, 100, 200, 50);
        until(() -> !Arrays.equals(base, decoder.getProjectionMatrix()));

        View picture = view(R.id.main_view);
        View menu = view(R.id.hide_area);
        // Tapping the picture centre slides the menu up by its full height.
        float y = picture.getHeight() / 2f;
        touch(picture, MotionEvent.ACTION_DOWN, picture.getWidth() / 2f, y);
        touch(picture, MotionEvent.ACTION_UP, picture.getWidth() / 2f, y);
        // The height check keeps an unlaid-out menu, whose height of 0 would make 0 == -0 true,
        // from passing.
        until(() -> menu.getTranslationY() == -menu.getHeight() && menu.getHeight() > 0);
        // a second tap soon after the first would be a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(picture, MotionEvent.ACTION_DOWN, picture.getWidth() / 2f, y);
        touch(picture, MotionEvent.ACTION_UP, picture.getWidth() / 2f, y);
        // The second tap slides the menu back to its resting place.
        until(() -> menu.getTranslationY() == 0);
    }

    @Test
    public void aCameraLockClosesTheStreamWithItsNotice() throws Exception {
        open();
        robotReports("CAMERA_LOCK", "true");
        // A reported camera lock makes the screen send StopCamera exactly once and show the
        // inactive-camera notice.
        until(() -> commands("StopCamera") == 1);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(text("rk_pop_camera_inactive_w"), ((TextView) notice.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void losingTheStreamShowsItsDialog() throws Exception {
        open();
        run.peer.close();
        // the decoder's silence timeout runs in real time; the looper's clock stays (the security verdict)
        long end = System.currentTimeMillis() + 15000;
        // Polls for at most 15000 ms of wall-clock time, idling the main looper every 50 ms so the
        // dialog the decoder's timeout posts gets shown.
        while (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        // Element 1 of the error messages for the key is the text shown as the dialog's message.
        assertEquals(ErrorMessageUtils.getErrorMessages(screen, "error_streaming_timeout")[1], message.getText().toString());
    }

    @Test
    public void aRobotCameraErrorShowsItsDialog() throws Exception {
        // Launched without open(), because the controls are never enabled when the camera is
        // refused; the refusal code is set before the activity starts.
        run = Launcher.start("HV", "robot-1", run -> run.thinq.cameraRefusal = "7501");
        screen = (HomeViewActivity) run.screen;
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertEquals(ErrorMessageUtils.getErrorMessages(screen, "7501")[1], message.getText().toString());
        // The error dialog is up right after launch and the joystick stays disabled.
        assertFalse(view(R.id.joy_wheel).isEnabled());
    }

    @Test
    public void cameraStartSendsStartCameraAndOpensTheSessionOnItsAcknowledgement() throws Exception {
        // With CAMERA_START, the first command sent is StartCamera.
        open(run -> run.introIntent.putExtra("CAMERA_START", true));
        assertEquals("StartCamera", run.thinq.commands.get(0));
        int control = run.thinq.requests.indexOf("POST /v1/service/devices/robot-1/control-sync");
        // indexOf gives -1 when a request is missing, so this needs control-sync to be present and
        // to come before the auth request that opens the session.
        assertTrue(control >= 0 && control < run.thinq.requests.indexOf("POST /v1/backend/rac/thinqRacAuth"));
    }

    @Test
    public void homeGuardStartsDockedWithALocationAndStopsWhileGuarding() throws Exception {
        // Docked with a location set, the first click starts guarding and the second returns the
        // robot to STANDBY.
        open(run -> robotIs(run, "CHARGING", true));
        view(R.id.btn_setting_homeguard).performClick();
        until(() -> "MONITORING".equals(run.robot.state()));
        until(() -> shows(R.id.btn_setting_homeguard, "rk_button_home_endhomeguard_w") && view(R.id.btn_setting_homeguard).isEnabled());
        view(R.id.btn_setting_homeguard).performClick();
        until(() -> shows(R.id.btn_setting_homeguard, "rk_button_control_starthomeguard_w") && "STANDBY".equals(run.robot.state()));
    }

    @Test
    public void homeGuardOffersHomingAwayFromTheDockAndSetLocationDockedWithoutOne() throws Exception {
        open();
        // The default robot is away from the dock and not located, so the first click shows an
        // offer dialog instead of starting.
        view(R.id.btn_setting_homeguard).performClick();
        // a touch beside the dialog's buttons closes it and gives the controls back
        Dialog offer = ShadowDialog.getLatestDialog();
        // A touch at (1,1) of the decor view lands outside the dialog's buttons.
        touch(offer.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 1, 1);
        until(() -> !offer.isShowing() && view(R.id.joy_wheel).isEnabled() && view(R.id.btn_setting_homeguard).isEnabled());
        view(R.id.btn_setting_homeguard).performClick();
        // Accepting the move-home offer sends the robot homing.
        confirm("RK_UX30_POP_MOVE_HOME_AND_RETRY");
        until(() -> "HOMING".equals(run.robot.state()));

        // Docked but still without a location, the click offers to set one, and accepting starts
        // SetLocationActivity with a udp stream address.
        robotReports("ROBOT_STATE", "CHARGING");
        until(() -> view(R.id.btn_setting_homeguard).isEnabled());
        view(R.id.btn_setting_homeguard).performClick();
        confirm("RK_UX30_POP_NOT_SET_HOMEGUARD_POS_DES");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetLocationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("key_video_data").startsWith("udp://"));
        // the stream handed to SetLocation, which this test does not open, is let go
        Method release = HomeViewActivity.class.getDeclaredMethod("releaseResources");
        // releaseResources is private, so it is reached through reflection.
        release.setAccessible(true);
        release.invoke(screen);
    }

    @Test
    public void cleanModePopupSendsEachChoiceAndShowsTheRobotsValues() throws Exception {
        // The edited model is stored in run.thinq.files under "modeljson" before launch, so the
        // screen builds its popup from it.
        open(run -> {
            // a model without turbo and the spot mode
            JsonObject model = run.robot.modelFile();
            JsonObject option = model.getAsJsonObject("Module").getAsJsonObject("OPTION");
            option.addProperty("TURBO", false);
            option.getAsJsonArray("CLEAN_MENU").remove(new JsonPrimitive("SPOT"));
            run.thinq.files.put("modeljson", model.toString().getBytes(StandardCharsets.UTF_8));
        });
        view(R.id.btn_setting_mode).performClick();
        // modePopup is private, so the popup is read through reflection.
        Field field = HomeViewActivity.class.getDeclaredField("modePopup");
        field.setAccessible(true);
        View popup = ((CleanModePopupView) field.get(screen)).getContentView();
        assertTrue(((CleanModePopupView) field.get(screen)).isShowing());
        // With SPOT removed the focus mode is disabled; with TURBO false option slot 3 is hidden;
        // zigzag is checked as the robot's current mode.
        assertFalse(popup.findViewById(R.id.rb_mode_focus).isEnabled());
        assertEquals(View.GONE, popup.findViewById(R.id.cb_mode_option_3).getVisibility());
        assertTrue(((RadioButton) popup.findViewById(R.id.rb_mode_zz)).isChecked());

        popup.findViewById(R.id.rb_mode_edge).performClick();
        // Choosing edge changes the robot's MODE; the wait also requires the light switch to be
        // enabled before it is clicked.
        until(() -> "EDGE".equals(reported("MODE")) && popup.findViewById(R.id.cb_mode_option_2).isEnabled());
        // options in the model's order: repeat, smart turbo, light (on)
        assertEquals(text("RK_TITLE_HOME_LIGHT_W"), ((TextView) popup.findViewById(R.id.tv_mode_option_2)).getText().toString());
        popup.findViewById(R.id.cb_mode_option_2).performClick();
        // Clicking the light switch turns it off on the robot; the water level is then set to
        // HIGH.
        until(() -> "false".equals(reported("LIGHT")) && popup.findViewById(R.id.rb_water_supply_level_high).isEnabled());
        popup.findViewById(R.id.rb_water_supply_level_high).performClick();
        until(() -> "HIGH".equals(reported("WATERSUPPLY_LEVEL")));

        // The popup then follows reports from the robot alone: repeat on and mode back to zigzag.
        robotReports("REPEAT", "true");
        robotReports("MODE", "ZZ");
        until(() -> ((Switch) popup.findViewById(R.id.cb_mode_option_0)).isChecked()
                && ((RadioButton) popup.findViewById(R.id.rb_mode_zz)).isChecked());
        // Values the reports did not touch keep the user's choices: light off and water HIGH.
        assertFalse(((Switch) popup.findViewById(R.id.cb_mode_option_2)).isChecked());
        assertTrue(((RadioButton) popup.findViewById(R.id.rb_water_supply_level_high)).isChecked());
    }
}
