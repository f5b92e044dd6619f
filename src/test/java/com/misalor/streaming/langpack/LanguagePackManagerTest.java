/*
 * Checks that, once LanguagePackManager has fetched the en-US pack from the test server,
 * AppUtils.getLocalizedString finds a pack text under its key written with a leading @, in upper
 * case or in lower case. For a key the pack lacks, it falls back to the app's own string resource
 * and then to an empty string.
 */
package com.misalor.streaming.langpack;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.misalor.streaming.network.ThinqTestBase;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.prefs.LanguagePrefs;
import com.misalor.streaming.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LanguagePackManagerTest extends ThinqTestBase {

    @Test
    public void downloadedPackGivesTheTextsForEveryKeySpelling() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        LanguagePrefs.getInstance().initForLanguage(activity, "en-US");
        LanguagePackManager.getInstance().init(activity);
        LanguagePackManager.getInstance().registerListener();
        // The pack counts as loaded once AppPrefs holds version 1.0 under the language code.
        await(() -> "1.0".equals(AppPrefs.getInstance().getString("en-US")));

        assertEquals("Ready", AppUtils.getLocalizedString(activity, "@RK_STATE_MONITORING_READY_W"));
        assertEquals("Ready", AppUtils.getLocalizedString(activity, "RK_STATE_MONITORING_READY_W"));
        assertEquals("Ready", AppUtils.getLocalizedString(activity, "rk_state_monitoring_ready_w"));
        // Not in the pack: the app's string of that name, else nothing.
        assertEquals("OK", AppUtils.getLocalizedString(activity, "@RK_BUTTON_OK_W"));
        assertEquals("", AppUtils.getLocalizedString(activity, "rk_no_such_text"));
    }
}
