/*
 * Holds a SmartHome folder path on external storage and two permission arrays to request.
 */
package com.misalor.streaming.constants;

import android.Manifest;
import android.os.Environment;

/**
 * 앱 폴더 경로 및 권한 관련 constant 값들.
 */
public interface StorageConstants {

    /**
     * Built once at class load. The trailing slash lets file names be appended directly.
     */
    String appDirectory = Environment.getExternalStorageDirectory() + "/SmartHome/";

    String[] readPhoneStatePermission = new String[]{
            Manifest.permission.READ_PHONE_STATE,
    };

    String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

}
