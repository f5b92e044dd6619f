package com.misalor.streaming.constants;

import android.os.Build;

/**
 * 일정한 포맷으로 Android 버전 정보를 제공한다.
 */
public class AppVersion {
    /**
     * For example, a device whose release string is "13" gives "ANDROID/13".
     */
    public static final String userAgent = "ANDROID/" + Build.VERSION.RELEASE;
}
