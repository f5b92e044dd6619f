/*
 * Checks that ErrorMessageUtils turns a Volley NoConnectionError and robot error codes into their
 * texts. The text is the second element of the returned array. AppPrefs is initialised first
 * because the robot texts are formatted with the remote nickname the test reads from it.
 */
package com.misalor.streaming.errors;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.misalor.streaming.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessageUtilsTest {

    @Test
    public void networkAndRobotErrorsGetTheirTexts() {
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.getInstance().init(context);

        assertEquals(context.getString(com.misalor.streaming.R.string.rk_ux30_popup_cannot_connect_network),
                ErrorMessageUtils.getConnectionErrorMessages(context, new NoConnectionError())[1]);
        // The brush text is compared unformatted; the cliff and wheel texts below have the
        // nickname put into their %s.
        assertEquals(context.getString(com.misalor.streaming.R.string.rk_indic_error_brusherror_s),
                ErrorMessageUtils.getErrorMessages(context, ErrorMessageUtils.mapRobotErrorCode("AGITATOR_STUCK"))[1]);
        // the cliff and the right wheel each get their own text
        String nickName = AppPrefs.getInstance().getRemoteNickName();
        // The code string is passed exactly as the mapping expects it.
        assertEquals(String.format(context.getString(com.misalor.streaming.R.string.rk_indic_error_clifferror_s), nickName),
                ErrorMessageUtils.getErrorMessages(context, ErrorMessageUtils.mapRobotErrorCode("CLIFT"))[1]);
        assertEquals(String.format(context.getString(com.misalor.streaming.R.string.rk_indic_error_rightwheelerror_s), nickName),
                ErrorMessageUtils.getErrorMessages(context, ErrorMessageUtils.mapRobotErrorCode("WHEELRIGHT_STUCK"))[1]);
    }
}
