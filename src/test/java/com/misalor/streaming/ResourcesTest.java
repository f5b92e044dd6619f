/*
 * Checks what the manifest gives the application: its package name, the AppTheme theme, the
 * app_name string and a colorPrimary value that resolves through that theme.
 */
package com.misalor.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void manifestGivesTheAppsStringAndTheme() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.misalor.streaming", context.getPackageName());
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        assertEquals(R.style.AppTheme, info.theme);
        assertEquals("Streaming", context.getString(R.string.app_name));
        // hasValue is false if neither the theme nor its parents set colorPrimary; recycle hands
        // the array back for reuse.
        android.content.res.TypedArray a = context.obtainStyledAttributes(info.theme, new int[]{com.google.android.material.R.attr.colorPrimary});
        assertTrue(a.hasValue(0));
        a.recycle();
    }
}
