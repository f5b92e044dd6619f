/*
 * Checks UpdateChecker against a local ThinqServer that serves the store page from its files map.
 * The store URL points at that server, and each check puts a page holding one version, asks for
 * the latest version, waits for the server to log the request and then drains the main looper. The
 * version on the page decides whether the update dialog appears: none for "1.4.0", and the update
 * dialog for "1.5.0". A dialog put off with its left button is offered again as a new dialog at
 * the next check.
 */
package com.misalor.streaming.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.misalor.streaming.R;
import com.misalor.streaming.ui.opensource.OpenSourceActivity;
import com.misalor.streaming.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import standin.Robot;
import standin.ThinqServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateCheckerTest {
    private ThinqServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** The stand-in serves the store page with the given version; the check runs to its end. */
    private void check(OpenSourceActivity screen, String storeVersion) throws Exception {
        // The page body is the version inside a div of class htlgb followed by 120 spaces, encoded
        // as UTF-8.
        server.files.put("store", ("<div class=\"htlgb\">" + storeVersion + "</div>" + " ".repeat(120))
                .getBytes(StandardCharsets.UTF_8));
        // The request count before the check lets the first loop notice the new request.
        int before = server.requests.size();
        UpdateChecker.getInstance().setActivity(screen);
        UpdateChecker.getInstance().requestLatestVersion();
        // Polls every 10 ms, up to 300 times (about 3 s), until the server logs a new request; if
        // none comes, the loop simply ends after that time.
        for (int i = 0; i < 300 && server.requests.size() == before; i++) {
            Thread.sleep(10);
        }
        // Then 20 rounds of a 10 ms sleep and a main-looper idle, about 200 ms, give the response
        // time to arrive and be handled on the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void newerStoreVersionShowsTheUpdateDialogAndTheSameShowsNone() throws Exception {
        server = new ThinqServer(new Robot("robot-1")).start();
        // The page is served from the server's files under the name store, with the %s placeholder
        // going into the id query value.
        UpdateChecker.getInstance().setStoreUrl(server.baseUri() + "/files/store?id=%s");
        // opened from another of the app's screens, not on a return to the foreground
        Field started = ForegroundTracker.class.getDeclaredField("startedCount");
        started.setAccessible(true);
        // A started count of 1 makes the screen's start look like a move between the app's
        // screens; the tracker is a singleton, so the value carries into setup.
        started.setInt(ForegroundTracker.getInstance(), 1);
        OpenSourceActivity screen = Robolectric.buildActivity(OpenSourceActivity.class).setup().get();

        check(screen, "1.4.0");
        // No dialog at all has been shown after the check that served "1.4.0".
        assertNull(ShadowDialog.getLatestDialog());

        check(screen, "1.5.0");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(AppUtils.getLocalizedString(screen, "rk_term_app_update_exist_s"),
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());

        // put off, it is offered again at the next check
        dialog.findViewById(R.id.btn_left).performClick();
        check(screen, "1.5.0");
        // Another dialog instance is shown, so putting the update off does not stop it from being
        // offered again.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
