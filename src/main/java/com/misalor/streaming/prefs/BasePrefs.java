/*
 * Serves as the base for the preference singletons, holding the SharedPreferences handle that init
 * or a subclass sets. Every write goes through an editor and commit, so it finishes on the calling
 * thread before returning. Float arrays and string lists are stored as one string with "/" between
 * the elements and split on read.
 */
package com.misalor.streaming.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.misalor.streaming.RkLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BasePrefs {
    private static final String TAG = "a";
    /**
     * Null until init or a subclass assigns it, so any read or write before then throws a
     * NullPointerException.
     */
    protected SharedPreferences prefs;

    public BasePrefs() {
    }

    public void init(Context context) {
        // Every subclass that calls init shares this single private file.
        prefs = context.getSharedPreferences("streaming.pref",  Context.MODE_PRIVATE);
    }

    protected void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks the caller until the write is done, unlike apply.
        editor.commit();
    }

    protected void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    protected void putFloat(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    protected void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * {1.5f, 2f} is stored as "1.5/2.0", and a null or empty array stores "".
     */
    protected void putFloatArray(String key, float[] valueArray) {
        try {
            String value = "";
            if (valueArray != null && valueArray.length > 0) {
                try {
                    for (int i = 0; i < valueArray.length; i++) {
                        if (i == 0) {
                            value += String.valueOf(valueArray[i]);
                        } else {
                            value += "/" + String.valueOf(valueArray[i]);
                        }
                    }
                } catch (Exception e) {
                    RkLog.error(TAG, e.getMessage());
                }
            }

            putString(key, value);
        } catch (Exception e) {
            RkLog.error(TAG, e.getMessage());
        }
    }

    /**
     * "1.5/2.0" reads back as {1.5, 2.0}. An empty or missing value, or any element that is not a
     * float, gives null for the whole array.
     */
    public float[] getFloatArray(String key) {
        String value = prefs.getString(key, "");
        if (TextUtils.isEmpty(value) == false) {
            String[] values = TextUtils.split(value, "/");
            if (values != null && values.length > 0) {
                float[] valueArray = new float[values.length];

                try {
                    for (int i = 0; i < values.length; i++) {
                        valueArray[i] = Float.parseFloat(values[i]);
                    }

                    return valueArray;
                } catch (Exception e) {
                    RkLog.error(TAG, e.getMessage());
                }
            }
        }

        return null;
    }

    protected void putStringList(String key, List<String> stringList) {
        try {
            String value = "";
            // The elements are joined with "/", so an element that itself contains "/" comes back
            // as two elements.
            value = TextUtils.join("/", stringList);

            putString(key, value);
        } catch (Exception e) {
            RkLog.error(TAG, e.getMessage());
        }
    }

    protected List<String> getStringList(String key) {
        String value = prefs.getString(key, "");

        // String.split drops trailing empty parts, and "" gives a single empty element. The result
        // is copied into an ArrayList so callers can change it.
        return new ArrayList<>(Arrays.asList(value.split("/")));
    }
}
