/*
 * Exercises BaseActivity's dialog, toast and timed-shutdown helpers on an OpenSourceActivity that
 * Robolectric builds and sets up fresh in each test. Dialogs are read back through ShadowDialog's
 * latest dialog and its message view. Expected texts come from ErrorMessageUtils, so the
 * assertions follow whatever wording that class produces. The last test only moves the main
 * looper's clock, so it depends on a delayed task the screen posts while it is being set up.
 */
package com.misalor.streaming.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.misalor.streaming.R;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.ui.opensource.OpenSourceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Reads the message view that the app's dialogs share; the cast and getText fail if the
     * dialog's layout has no tv_message.
     */
    private static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
    }

    @Test
    public void networkErrorDialogButtonFinishesTheScreen() {
        BaseActivity screen = Robolectric.buildActivity(OpenSourceActivity.class).setup().get();
        NoConnectionError error = new NoConnectionError();
        screen.showNetworkErrorDialog(error);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Element 1 of the returned array is the text the dialog is expected to show as its
        // message.
        assertEquals(ErrorMessageUtils.getConnectionErrorMessages(screen, error)[1], messageOf(dialog));
        dialog.findViewById(R.id.btn_center).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resultCodeLoadingAndToastShowTheirTexts() {
        BaseActivity screen = Robolectric.buildActivity(OpenSourceActivity.class).setup().get();
        screen.showResultErrorDialog("7501");
        assertEquals(ErrorMessageUtils.getErrorMessages(screen, "7501")[1], messageOf(ShadowDialog.getLatestDialog()));
        screen.dismissAlertDialog();

        screen.showLoadingDialog(false);
        assertTrue(screen.loadingDialog.isShowing());
        // The instance is kept before hiding, so the assertion checks the dialog that was shown,
        // whatever hideLoadingDialog does to the field.
        Dialog loading = screen.loadingDialog;
        screen.hideLoadingDialog();
        assertFalse(loading.isShowing());

        screen.showToastText("saved");
        assertEquals("saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_msg)).getText().toString());
    }

    @Test
    public void securityVerdictClosesTheApp() {
        BaseActivity screen = Robolectric.buildActivity(OpenSourceActivity.class).setup().get();
        // Ten seconds of main-looper time pass without the screen finishing, and eleven more (21 s
        // in all) make it finish, so the finish is posted to run between 10 and 21 seconds after
        // setup.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(screen.isFinishing());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(screen.isFinishing());
    }
}
