package com.misalor.streaming.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.misalor.streaming.RkLog;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.prefs.LanguagePrefs;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide helpers: localized texts (language pack first, then R.string), units, dates, locale and
 * the hand-over to the ThinQ app.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";
    private static final String NUTS_PACKAGE = "com.misalor.nuts";

    // Language and context LanguagePrefs was pointed at here; null until the first lookup.
    private static String packLanguage;
    private static Context packContext;
    private static AlertDialog termsDialog;

    /**
     * key may be "rk_x", "RK_X" or "@RK_X". The language pack's "@RK_X" text wins, then the
     * R.string named "rk_x"; with neither the result is "" and callers show the key.
     */
    public static String getLocalizedString(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return "";
        }
        String name = key.startsWith("@") ? key.substring(1) : key;

        String language = AppPrefs.getInstance().getLanguageCode();
        Context appContext = context.getApplicationContext();
        if (!language.equals(packLanguage) || appContext != packContext) {
            LanguagePrefs.getInstance().initForLanguage(appContext, TextUtils.isEmpty(language) ? null : language);
            packLanguage = language;
            packContext = appContext;
        }
        String text = LanguagePrefs.getInstance().getString("@" + name.toUpperCase(Locale.ROOT));
        if (!TextUtils.isEmpty(text)) {
            return text;
        }

        int id = context.getResources().getIdentifier(name.toLowerCase(Locale.ROOT), "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }

    public static String getStringByName(Context context, String name) {
        return getLocalizedString(context, name);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getResourceId(Activity activity, String idName) {
        return activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
    }

    public static boolean isRtlLayout() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }

    /**
     * A negative requestCode starts the screen without a result.
     */
    public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode) {
        activity.startActivityForResult(new Intent(activity, cls), requestCode);
    }

    /**
     * Like startActivityForResult, with item handed over under key.
     */
    public static void startActivityWithExtra(Activity activity, Class<?> cls, String key, Parcelable item, int requestCode) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra(key, item);
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openMarket(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            RkLog.error(TAG, e.getMessage());
        }
    }

    /**
     * Brings the ThinQ app to the front (its store page when missing); finish closes this app.
     */
    public static void launchNutsApp(Activity activity, boolean finish) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(NUTS_PACKAGE);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            openMarket(activity, NUTS_PACKAGE);
        }
        if (finish) {
            finishAffinity(activity);
        }
    }

    /**
     * The session handed over by the ThinQ app cannot be resumed here: the dialog sends the user
     * back to the ThinQ app to start again.
     */
    public static void showTermsDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismissDialog();
        termsDialog = new AlertDialog.Builder(activity)
                .setMessage(getLocalizedString(activity, "rk_pop_restart_from_thinq_s"))
                .setCancelable(false)
                .setPositiveButton(getLocalizedString(activity, "rk_button_ok_w"), (dialog, which) -> launchNutsApp(activity, true))
                .create();
        termsDialog.show();
    }

    public static void dismissDialog() {
        if (termsDialog != null && termsDialog.isShowing()) {
            termsDialog.dismiss();
        }
        termsDialog = null;
    }

    private static Locale getSavedLocale() {
        String language = AppPrefs.getInstance().getLanguageCode();
        return TextUtils.isEmpty(language) ? null : Locale.forLanguageTag(language);
    }

    /**
     * base with its configuration set to the saved language, or base itself when none is saved.
     */
    public static Context createLocaleContext(Context base) {
        Locale locale = getSavedLocale();
        if (locale == null) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    public static void applySavedLocale(Activity activity) {
        Locale locale = getSavedLocale();
        if (locale == null) {
            return;
        }
        Locale.setDefault(locale);
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * null when text does not match pattern.
     */
    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException | NullPointerException e) {
            RkLog.error(TAG, "parseDate : " + text);
            return null;
        }
    }

    /**
     * dateStyle is a java.text.DateFormat style (SHORT 3, MEDIUM 2). Unparsable text is returned as
     * it is.
     */
    public static String formatDate(String text, String pattern, int dateStyle) {
        Date date = parseDate(text, pattern);
        return date == null ? text : DateFormat.getDateInstance(dateStyle).format(date);
    }

    public static String formatDateTime(String text, String pattern, int dateStyle, int timeStyle) {
        Date date = parseDate(text, pattern);
        return date == null ? text : DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(date);
    }

    public static String formatTime(String text, String pattern, int timeStyle) {
        Date date = parseDate(text, pattern);
        return date == null ? text : DateFormat.getTimeInstance(timeStyle).format(date);
    }

    public static String convertDateFormat(String text, String fromPattern, String toPattern) {
        Date date = parseDate(text, fromPattern);
        return date == null ? text : new SimpleDateFormat(toPattern, Locale.US).format(date);
    }

    /**
     * Elapsed seconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(int sec) {
        int hours = sec / 3600;
        int minutes = (sec % 3600) / 60;
        int seconds = sec % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
