/*
 * Tests SetLocationActivity as Launcher.start opens it for "HG_SL" and "robot-1". Launcher.Run
 * gives access to the screen, the robot and the ThinQ server, and it is closed by
 * try-with-resources at the end of each test. Waits go through Launcher.runUntil with a limit in
 * milliseconds, and the tests assert its result. Commands are checked by prefix against what the
 * robot applied, read under that list's lock.
 */
package com.misalor.streaming.ui.homeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lge.ffplayer.link.StreamLinker;
import com.misalor.streaming.R;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.launcher.Launcher;
import com.misalor.streaming.ui.homeguard.location.SetLocationActivity;
import com.misalor.streaming.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The guard position screen as the ThinQ app opens it (START HG_SL), against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SetLocationTest {

    private static Launcher.Run open() throws Exception {
        Launcher.Run run = Launcher.start("HG_SL", "robot-1");
        // open fails unless the launch produced a SetLocationActivity and reports it loaded.
        assertEquals(SetLocationActivity.class, run.screen.getClass());
        assertTrue(run.loaded);
        run.robot.reported.put("ROBOT_STATE", "CHARGING");
        return run;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and up share one timestamp as both down time and event time, with no meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static boolean sent(Launcher.Run run, String command) {
        synchronized (run.robot.commands) {
            // A prefix match, so a test can pass a bare command name or the name plus the start of
            // its JSON body.
            return run.robot.commands.stream().anyMatch(c -> c.startsWith(command));
        }
    }

    @Test
    public void tapMovesTheRobotTurnsDriveItAndSaveSetsThePosition() throws Exception {
        try (Launcher.Run run = open()) {
            SetLocationActivity screen = (SetLocationActivity) run.screen;
            // The robot's picture plays in the stream view.
            assertTrue(StreamLinker.getInstance().isPlaying());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.stream_view).getVisibility());

            // One frame of the window, as the screen draws it: the map keeps its frame bounds then.
            View window = screen.getWindow().getDecorView();
            // The decor view is drawn once into a bitmap the size of the window, using ARGB_8888.
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            View map = screen.findViewById(R.id.map);
            View frame = screen.findViewById(R.id.frame);
            // The tap falls at the frame's horizontal middle and a quarter of its height below its
            // top; for example, a frame at left 0, top 100, width 400 and height 200 gives (200,
            // 150).
            float x = frame.getLeft() + frame.getWidth() / 2f;
            float y = frame.getTop() + frame.getHeight() / 4f;
            touch(map, MotionEvent.ACTION_DOWN, x, y);
            touch(map, MotionEvent.ACTION_UP, x, y);
            // The robot's LOCATE report places its marker and allows saving.
            assertTrue(Launcher.runUntil(() -> screen.findViewById(R.id.btn_save).isEnabled(), 5000));
            // The position command's LOCATION value must be a string that starts with a JSON
            // array.
            assertTrue(sent(run, "SetHomeGuardLocation {\"LOCATION\":\"["));
            JsonObject locate = run.robot.homeTailor;
            // The saved location is "true" followed by the X, Y and Theta the robot reported in
            // homeTailor, all as strings.
            assertEquals(Arrays.asList("true", locate.get("X").getAsString(), locate.get("Y").getAsString(), locate.get("Theta").getAsString()),
                    AppPrefs.getInstance().getLocationItems());

            View left = screen.findViewById(R.id.home_guard_left);
            touch(left, MotionEvent.ACTION_DOWN, 1, 1);
            // Pressing the left arrow must send DIRECTION LEFT, and letting go must send RELEASE.
            assertTrue(Launcher.runUntil(() -> sent(run, "SetJoy {\"DIRECTION\":\"LEFT\""), 3000));
            touch(left, MotionEvent.ACTION_UP, 1, 1);
            assertTrue(Launcher.runUntil(() -> sent(run, "SetJoy {\"DIRECTION\":\"RELEASE\""), 3000));

            screen.findViewById(R.id.btn_save).performClick();
            assertTrue(Launcher.runUntil(screen::isFinishing, 5000));
            // Saving finishes the screen and requests the dashboard; the test builds it from that
            // intent and waits for the located text.
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(HomeGuardActivity.class.getName(), next.getComponent().getClassName());
            ActivityController<HomeGuardActivity> controller = Robolectric.buildActivity(HomeGuardActivity.class, next).setup();
            HomeGuardActivity home = controller.get();
            String located = AppUtils.getLocalizedString(home, "@rk_term_homeguard_located_w");
            assertTrue(Launcher.runUntil(() -> located.equals(((TextView) home.findViewById(R.id.tv_location_desc)).getText().toString()), 5000));
            controller.destroy();
        }
    }

    @Test
    public void cancelSendsCancelHomeGuardPosition() throws Exception {
        try (Launcher.Run run = open()) {
            SetLocationActivity screen = (SetLocationActivity) run.screen;
            run.robot.reported.put("ROBOT_STATE", "MONITORING_POSITIONING");
            run.thinq.publish(run.robot.report());
            // A MONITORING_POSITIONING report must disable the action bar's first right button
            // before cancel is tried.
            assertTrue(Launcher.runUntil(() -> !screen.findViewById(R.id.action_bar).findViewById(R.id.btn_right_first).isEnabled(), 3000));
            screen.findViewById(R.id.btn_cancel).performClick();
            // Cancel asks for confirmation first; its right button confirms, which finishes the
            // screen at once and sends the cancel command.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
            assertTrue(screen.isFinishing());
            assertTrue(Launcher.runUntil(() -> sent(run, "CancelHomeGuardPosition"), 3000));
        }
    }

    @Test
    public void offlineRobotShowsTheOfflineDialogOnce() throws Exception {
        try (Launcher.Run run = open()) {
            String offline = ErrorMessageUtils.getErrorMessages(run.screen, "offline")[1];
            run.robot.reported.put("online", "false");
            run.thinq.publish(run.robot.report());
            // The same offline report is published twice, and a single offline dialog must result.
            run.thinq.publish(run.robot.report());
            assertTrue(Launcher.runUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                    && offline.equals(((TextView) d.findViewById(R.id.tv_message)).getText().toString())), 3000));
            // The condition is never true, so this only lets 500 ms pass, giving a second dialog
            // time to show before the count.
            Launcher.runUntil(() -> false, 500);
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        }
    }
}
