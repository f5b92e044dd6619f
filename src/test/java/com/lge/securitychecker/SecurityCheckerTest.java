/*
 * Starts security verification under Robolectric and checks that it reports a single TIMEOUT_ERROR
 * with a null instance, and only once the main looper has run past ten seconds.
 */
package com.lge.securitychecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecurityCheckerTest {
    @Test
    public void verificationWithoutNativeLibraryTimesOutAfterTheRetry() {
        // Both lists record every callback, so a second report would make the list comparison
        // fail.
        List<SecurityCheckerCallbackIF.VerifyResult> results = new ArrayList<>();
        List<Object> payloads = new ArrayList<>();
        SecurityCheckerCallbackIF callback = new SecurityCheckerCallbackIF() {
            @Override
            public void onVerifyDone(VerifyResult verifyResult, Object instance) {
                results.add(verifyResult);
                payloads.add(instance);
            }
        };
        AppSettings settings = new AppSettings.Builder(SecurityChecker.AppType.THINQ_STREAMING).build();
        new SecurityCheckerNative(RuntimeEnvironment.getApplication(), callback, settings).verifyAsync();

        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        // The two idles bound the timeout: no result by 10 s of looper time, exactly one by 21 s.
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(0, results.size());
        looper.idleFor(Duration.ofSeconds(11));
        assertEquals(List.of(SecurityCheckerCallbackIF.VerifyResult.TIMEOUT_ERROR), results);
        assertNull(payloads.get(0));
    }
}
