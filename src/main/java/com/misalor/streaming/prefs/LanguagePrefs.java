/*
 * Keeps a singleton string store in a preference file chosen per language. initForLanguage opens
 * that file and replaces the previous handle, so each later read and write goes to that language's
 * file.
 */
package com.misalor.streaming.prefs;

import android.content.Context;

public class LanguagePrefs extends BasePrefs {
    private static volatile LanguagePrefs instance;

    public static LanguagePrefs getInstance() {
        if (instance == null) {
            synchronized (LanguagePrefs.class) {
                if (instance == null) {
                    instance = new LanguagePrefs();
                }
            }
        }

        return instance;
    }

    public void initForLanguage(Context context, String language) {
        String name = "streaming.pref";

        if (language != null) {
            name += ".langauge." + language;
        } else {
            // With no language given, the device locale is used with "_" replaced by "-", so en_US
            // becomes en-US in the file name.
            name += ".langauge." + context.getResources().getConfiguration().locale.toString().replace("_", "-");
        }

        // Each call replaces prefs, so calling again switches every later access to the other
        // file.
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void storeValue(String key, String value) {
        putString(key, value);
    }
}
