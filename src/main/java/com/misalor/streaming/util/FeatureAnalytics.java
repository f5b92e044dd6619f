/*
 * Builds dash-joined feature codes for screens, device controls and commands, and logs each one as
 * an "event_used_feature" analytics event. Every code starts with the same four default parts,
 * then a screen code for the calling class, then optional extra parts. The static list
 * featureParts is cleared and refilled on every build, so a code is only valid right after its
 * build call. When a manufacture model is set, each log call sends two events. One is a
 * development event prefixed with the model and carries no log key. The other is a normal event
 * prefixed with the Firebase log key.
 */
package com.misalor.streaming.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.network.RequestBuilder;
import com.misalor.streaming.rac.RkCmdAgent;
import com.misalor.streaming.ui.homeguard.HomeGuardActivity;
import com.misalor.streaming.ui.homeguard.guide.GuideListActivity;
import com.misalor.streaming.ui.homeguard.location.SetLocationActivity;
import com.misalor.streaming.ui.homeguard.photo.PhotoConfirmActivity;
import com.misalor.streaming.ui.homeguard.photo.PhotoListActivity;
import com.misalor.streaming.ui.homeguard.reservation.ReservationActivity;
import com.misalor.streaming.ui.homeview.HomeViewActivity;
import com.misalor.streaming.ui.opensource.OpenSourceActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.json.JSONObject;

public class FeatureAnalytics {
    private final static String logTag = "d";

    /**
     * Scratch list for the code being built; every build clears it, adds the defaults, the screen
     * code and any extra parts, then joins them with "-".
     */
    static ArrayList<String> featureParts = new ArrayList<>();
    /**
     * Prepended with a dash to non-development codes when it is not empty.
     */
    private static String firebaseLogKey = "";
    /**
     * When not empty, it turns on the extra development events in the log methods and is prepended
     * to their codes.
     */
    private static String manufactureModel = "";

    /**
     * These four parts always open a code, so every result starts with "T2-501-LI01-R".
     */
    private static void addDefaultCodes() {
        featureParts.add("T2");
        featureParts.add("501");
        featureParts.add("LI01");
        featureParts.add("R");
    }

    private static void addParts(String... parts) {
        if(parts != null && parts.length != 0) {
            for(int index = 0; index < parts.length; index ++) {
                featureParts.add(parts[index]);
            }
        }
    }

    /**
     * Returns an empty string for an empty key, so no stray leading dash appears; a key "K" gives
     * "K-".
     */
    private static String getLogKeyPrefix() {
        return  TextUtils.isEmpty(firebaseLogKey) ? "" : firebaseLogKey + "-";
    }

    private static String getModelPrefix() {
        return TextUtils.isEmpty(manufactureModel) ? "" : manufactureModel + "-";
    }

    /**
     * Compares Class identity, so subclasses of the listed activities fall through to the
     * name-based default.
     */
    private static void addScreenCode(Class clazz) {
        String className = "";

        if(clazz == OpenSourceActivity.class) {
            className = "OSC";
        } else if(clazz == HomeGuardActivity.class) {
            className = "HGD01";
        } else if(clazz == ReservationActivity.class) {
            className = "HGD02";
        } else if(clazz == PhotoListActivity.class) {
            className = "HGD03";
        } else if(clazz == SetLocationActivity.class) {
            className = "HGD05";
        } else if(clazz == PhotoConfirmActivity.class) {
            className = "HGD06";
        } else if(clazz == HomeViewActivity.class) {
            className = "HVW01";
        } else if(clazz == GuideListActivity.class) {
            className = "UGD01";
        } else {
            // Unlisted screens use their simple name with every "Activity" removed; for example,
            // SettingsActivity gives "Settings".
            className = clazz.getSimpleName().replace("Activity", "");
        }

        featureParts.add(className);
    }

    // Finds the name of the static or final int constant in RkCmdAgent that holds the given value.
    private static String findConstantName(Object value) {

        // Only RkCmdAgent's declared fields are scanned, and the first matching value wins, so two
        // constants sharing a value resolve to whichever the reflection order returns first.
        for (Field field : RkCmdAgent.class.getDeclaredFields()) {
            if (field.getType() != int.class)
                continue;

            if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0)
                continue;

            try {
                // A null receiver reads a static field; any exception from the read is logged and
                // the scan moves on to the next field.
                Object fieldValue = field.get(null);

                if (fieldValue.equals(value)) {
                    RkLog.debug(logTag, "field : " + field.getName());
                    return field.getName();
                }
            } catch (Exception e) {
                RkLog.debug(logTag, "Exception : " + e);
            }
        }

        // Empty when nothing matches; shouldSkipExtra then rejects the empty name, so the control
        // is not logged.
        return "";
    }

    /**
     * Maps a command constant's value to a control name by substring tests on the constant's name.
     * Order matters: SMART_TURBO is tested before TURBO because the longer name contains the
     * shorter one. Names that match no test come back unchanged.
     */
    private static String toFeatureName(Object value) {
        String featureName = findConstantName(value);

        if (featureName.contains("JOY")) {
            featureName = "SetJoyControl";
        } else if (featureName.contains("BACKMOVING")) {
            featureName = "SetBackMoving";
        } else if (featureName.contains("CLEAN_START")) {
            featureName = "SetCleanStart";
        } else if (featureName.contains("CLEAN_STOP")) {
            featureName = "SetPause";
        } else if (featureName.contains("HOMING_START")) {
            featureName = "SetHoming";
        } else if (featureName.contains("START_HOME_GUARD")) {
            featureName = "StartHomeGuard";
        } else if (featureName.contains("STOP_HOME_GUARD")) {
            featureName = "StoptHomeGuard";
        } else if (featureName.contains("CLEAN_MODE_ZZ")) {
            featureName = "SetCleanMode-ZZ";
        } else if (featureName.contains("CLEAN_MODE_EDGE")) {
            featureName = "SetCleanMode-EDGE";
        } else if (featureName.contains("CLEAN_MODE_SPOT")) {
            featureName = "SetCleanMode-SPOT";
        } else if (featureName.contains("REPEAT")) {
            featureName = "SetRepeat";
        } else if (featureName.contains("SMART_TURBO")) {
            featureName = "SetSmartTurbo";
        } else if (featureName.contains("TURBO")) {
            featureName = "SetTurbo";
        } else if (featureName.contains("LIGHT")) {
            featureName = "SetLight";
        }

        return  featureName;
    }

    private static void clearParts() {
        featureParts.clear();
    }

    public static String getFirebaseLogKey() {
        return firebaseLogKey;
    }

    /**
     * With isDevelopment true, the code is built without the log key and prefixed with the model;
     * for example, model "M" and HomeGuardActivity give "M-T2-501-LI01-R-HGD01".
     */
    public static Bundle buildFeatureBundle(Class clazz, boolean isDevelopment) {
        Bundle bundle = new Bundle();
        String featureCode = "";

        featureCode = buildFeatureCode(clazz, isDevelopment);
        bundle.putString("featureCode", isDevelopment ? getModelPrefix() + featureCode : featureCode);

        return bundle;
    }

    /**
     * Returns null when nothing should be logged: a null or unsupported extra, a skipped name, or
     * a joystick event after its first sequence. Callers must check for null.
     */
    public static Bundle buildControlBundle(Class clazz, boolean isDevelopment, Object extra, RequestBuilder params) {
        Bundle bundle = new Bundle();
        String featureCode = "";
        String ctrlName = "";
        String ctrlValue = "";
        String modelPrefix = "";
        JSONObject dataSetList = null;
        ArrayList<String> parts = new ArrayList<>();

        if(extra == null) return null;
        RkLog.debug(logTag, "extra : " + extra);

        // Only String and Integer extras yield a name; other types leave it empty, and the skip
        // check below then returns null.
        if(extra instanceof String) {
            ctrlName = (String)extra;

        } else if(extra instanceof Integer) {
            ctrlName = toFeatureName(extra);
        }

        if(shouldSkipExtra(ctrlName)) return null;

        // Any failure to read dataSetList, including a missing body, leaves it null; the switch
        // cases then fall back to codes without values.
        try {
            RkLog.debug(logTag, "params.getJsonBody() : " + params.getJsonBody());
            dataSetList = params.getJsonBody().getJSONObject("dataSetList");
        } catch (Exception e) {
            RkLog.debug(logTag, "Exception : " + e);
        }

        // The model prefix goes on the outside of the code, and development codes carry no log
        // key.
        if(isDevelopment) modelPrefix += getModelPrefix();

        switch (ctrlName) {
            case "SetJoyControl":
                if(dataSetList != null) {

                    if(dataSetList.has("DIRECTION")) {
                        RkLog.debug(logTag, "DIRECTION : " + dataSetList.optString("DIRECTION"));
                    }

                    // SEQUENCE values of 2 or more drop the event, so a continuous joystick
                    // gesture logs only once.
                    if(dataSetList.has("SEQUENCE")) {
                        int sequence = Integer.parseInt(dataSetList.optString("SEQUENCE"));
                        if(sequence >= 2) bundle = null;
                    }

                }

                ctrlName = "SetJoy";
                if(bundle != null) bundle.putString("featureCode", modelPrefix + buildFeatureCodeWithParts(clazz, isDevelopment, ctrlName));
                break;

            case "SetLight":
            case "SetTurbo":
            case "SetRepeat":
            case "SetSmartTurbo":
                // With a null dataSetList the bundle is returned without a featureCode; with none
                // of the four keys, featureCode is just the model prefix.
                if(dataSetList != null) {
                    featureCode = modelPrefix;

                    if(dataSetList.has("LIGHT")) {
                        ctrlValue = dataSetList.optString("LIGHT");
                        featureCode = modelPrefix + buildFeatureCodeWithParts(clazz, isDevelopment, ctrlName, ctrlValue);

                    } else if(dataSetList.has("TURBO")) {
                        ctrlValue = dataSetList.optString("TURBO");
                        featureCode = modelPrefix + buildFeatureCodeWithParts(clazz, isDevelopment, ctrlName, ctrlValue);

                    } else if(dataSetList.has("REPEAT")) {
                        ctrlValue = dataSetList.optString("REPEAT");
                        featureCode = modelPrefix + buildFeatureCodeWithParts(clazz, isDevelopment, ctrlName, ctrlValue);

                    } else if(dataSetList.has("SMART_TURBO")) {
                        ctrlValue = dataSetList.optString("SMART_TURBO");
                        featureCode = modelPrefix + buildFeatureCodeWithParts(clazz, isDevelopment, ctrlName, ctrlValue);
                    }

                    bundle.putString("featureCode", featureCode);
                }

                break;

            case "SetPhotoDeleteByIndex":
                ctrlName =  "del";
                featureCode = modelPrefix + buildFeatureCodeWithParts(clazz, isDevelopment, ctrlName);
                bundle.putString("featureCode", featureCode);
                break;


            case "SetHomeGuardReserveInfo":
                // The name is reduced to its capitals, giving "_SHGRI".
                ctrlName = "_" + extractUpperCase(ctrlName);

                if(dataSetList != null) {
                    if(dataSetList.has("HOUR")) {
                        if(dataSetList.has("MINUTE")) {
                            parts.add("T" + dataSetList.optString("HOUR") + ":" + dataSetList.optString("MINUTE"));
                        } else {
                            parts.add("T" + dataSetList.optString("HOUR"));
                        }
                    }
                    if(dataSetList.has("SET")) {
                        ctrlValue = dataSetList.optString("SET");
                        if(ctrlValue.equals("ON")) {
                            parts.add("S1");
                        } else {
                            parts.add("S0");
                        }
                    }

                    // Digits follow a fixed Sunday-to-Saturday order plus 7 for ONCE, whatever the
                    // input order; "WED,MON" gives "D13".
                    if(dataSetList.has("DAY")) {
                        String day = "";
                        String days = dataSetList.optString("DAY");
                        day += "D";
                        if(days.contains("SUN")) day += "0";
                        if(days.contains("MON")) day += "1";
                        if(days.contains("TUE")) day += "2";
                        if(days.contains("WED")) day += "3";
                        if(days.contains("THU")) day += "4";
                        if(days.contains("FRI")) day += "5";
                        if(days.contains("SAT")) day += "6";
                        if(days.contains("ONCE")) day += "7";
                        parts.add(day);
                    }
                }

                // Reservation parts are joined with "|" into a single dash part; HOUR 9, MINUTE
                // 30, SET ON and DAY "MON" give "...-HGD02-_SHGRI-T9:30|S1|D1".
                featureCode = modelPrefix + buildFeatureCodeWithParts(clazz, isDevelopment, ctrlName, joinParts(parts));
                bundle.putString("featureCode", featureCode);
                break;


            // Any other name is appended as is; for example, "SetPause" on HomeViewActivity gives
            // "...-HVW01-SetPause".
            default:
                featureCode = modelPrefix + buildFeatureCodeWithParts(clazz, isDevelopment, ctrlName);
                bundle.putString("featureCode", featureCode);
                break;
        }

        RkLog.debug(logTag, "ctrlName : " + ctrlName);
        return bundle;
    }

    /**
     * Works like buildFeatureBundle, but the caller's parts are appended after the screen code.
     */
    public static Bundle buildCommandBundle(Class clazz, boolean isDevelopment, String... parts) {
        Bundle bundle = new Bundle();
        String featureCode = "";

        featureCode = buildFeatureCodeWithParts(clazz, isDevelopment, parts);
        bundle.putString("featureCode", isDevelopment ? getModelPrefix() + featureCode : featureCode);

        return bundle;
    }

    private static String buildFeatureCode(Class clazz, boolean isDevelopment) {
        clearParts();
        addDefaultCodes();
        addScreenCode(clazz);
        String featureCode = TextUtils.join("-", featureParts);

        // Non-development codes get the log key prefix; development codes leave it out because
        // their callers add the model prefix.
        return isDevelopment ? featureCode : getLogKeyPrefix() + featureCode;
    }

    /**
     * Null or empty parts add nothing, so the result then matches buildFeatureCode for the same
     * class.
     */
    private static String buildFeatureCodeWithParts(Class clazz, boolean isDevelopment, String... parts) {
        clearParts();
        addDefaultCodes();
        addScreenCode(clazz);
        addParts(parts);
        String featureCode = TextUtils.join("-", featureParts);

        return isDevelopment ? featureCode : getLogKeyPrefix() + featureCode;
    }

    public static String getManufactureModel() {
        return manufactureModel;
    }

    private static String joinParts(ArrayList<String> parts) {
        return TextUtils.join("|", parts);
    }

    /**
     * Matching is case-insensitive on substrings, so any name containing "get" or "camera" is
     * dropped, whatever its position.
     */
    private static boolean shouldSkipExtra(String name) {
        if(TextUtils.isEmpty(name)) return true;
        if(name.toLowerCase().contains("extra_init_device_state")) {
            RkLog.debug(logTag, "extra_init_device_state");
            return true;
        } else if(name.toLowerCase().contains("camera")) {
            RkLog.debug(logTag, "camera");
            return true;
        } else if(name.toLowerCase().contains("get")) {
            RkLog.debug(logTag, "get");
            return true;
        }

        return false;
    }

    /**
     * Keeps only ASCII capital letters; for example, "SetHomeGuardReserveInfo" gives "SHGRI".
     */
    private static String extractUpperCase(String source) {
        return source.replaceAll("[^A-Z]", "");
    }

    /**
     * Sends the development event first, and only when a model is set; the normal event is always
     * sent.
     */
    public static void logFeatureUsed(Context context, Class clazz) {

        if(!TextUtils.isEmpty(getManufactureModel())) {
            FirebaseAnalytics.getInstance(context).logEvent("event_used_feature", buildFeatureBundle(clazz, true));
        }

        FirebaseAnalytics.getInstance(context).logEvent("event_used_feature", buildFeatureBundle(clazz, false));
    }

    /**
     * Builds each bundle separately and skips a log when buildControlBundle returns null, so one
     * call can log zero, one or two events.
     */
    public static void logControlUsed(Context context, Class clazz, Object extra, RequestBuilder params) {

        if(!TextUtils.isEmpty(getManufactureModel())) {
            Bundle bundle = buildControlBundle(clazz, true, extra, params);
            if(bundle != null)
                FirebaseAnalytics.getInstance(context).logEvent("event_used_feature", bundle);
        }

        Bundle bundle = buildControlBundle(clazz, false, extra, params);
        if(bundle != null)
            FirebaseAnalytics.getInstance(context).logEvent("event_used_feature", bundle);
    }

    /**
     * Parts go into both events unchanged, and only the development event carries the model
     * prefix.
     */
    public static void logCommandUsed(Context context, Class clazz, String... parts) {

        if(!TextUtils.isEmpty(getManufactureModel())) {
            FirebaseAnalytics.getInstance(context).logEvent("event_used_feature", buildCommandBundle(clazz, true, parts));
        }

        FirebaseAnalytics.getInstance(context).logEvent("event_used_feature", buildCommandBundle(clazz, false, parts));
    }

    /**
     * Affects only codes built after this call, since every build reads the key afresh.
     */
    public static void setFirebaseLogKey(String newKey) {
        firebaseLogKey = newKey;
        RkLog.debug(logTag, "mFirebaseLogKey : " + firebaseLogKey);
    }

    /**
     * Setting a non-empty model turns on the extra development events in all three log methods.
     */
    public static void setManufactureModel(String newModel) {
        manufactureModel = newModel;
        RkLog.debug(logTag, "mManufactureModel : " + manufactureModel);
    }
}
