/*
 * Provides one singleton of typed getters and setters over the preference file that BasePrefs
 * opens in init. Each setter writes a single key synchronously, and each getter reads it back with
 * a fixed default. init(Context) must run before any access, because prefs stays null until then.
 * MqttManager depends on the subscription, re-login, reset and device id keys here to decide
 * whether to register again and which messages to deliver.
 */
package com.misalor.streaming.prefs;

import java.util.List;

public class AppPrefs extends BasePrefs {
    /**
     * volatile makes a fully built instance visible to other threads under the double-checked lock
     * in getInstance.
     */
    private static volatile AppPrefs instance;

    /**
     * Locks only while the instance is still null, so later calls skip synchronization.
     */
    public static AppPrefs getInstance() {
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs();
                }
            }
        }

        return instance;
    }

    public void setAnimationXY(float[] valueArray) {
        putFloatArray("PREF_ANIMATION_X_Y", valueArray);
    }

    /**
     * Returns null when nothing is stored or when any stored part fails to parse.
     */
    public float[] getAnimationXY() {
        return getFloatArray("PREF_ANIMATION_X_Y");
    }

    public void setCameraStart(boolean isCameraStart) {
        putBoolean("PREF_CAMERA_START", isCameraStart);
    }

    public boolean isCameraStart() {
        // Reads false until a value has been stored.
        return prefs.getBoolean("PREF_CAMERA_START", false);
    }

    public void setClientId(String clientId) {
        putString("PREF_CLIENT_ID", clientId);
    }

    public String getClientId() {
        // Like most string getters here, this returns "" when the key is absent.
        return prefs.getString("PREF_CLIENT_ID", "");
    }

    public void setCountryCode(String countryCode) {
        putString("PREF_COUNTRY_CODE", countryCode);
    }

    public String getCountryCode() {
        return prefs.getString("PREF_COUNTRY_CODE", "");
    }

    public void setDeviceId(String deviceId) {
        putString("PREF_DEVICE_ID", deviceId);
    }

    /**
     * MqttManager compares this id to each message's device id, and an empty value blocks every
     * message.
     */
    public String getDeviceId() {
        return prefs.getString("PREF_DEVICE_ID", "");
    }

    public void setEmpToken(String empToken) {
        putString("PREF_EMP_TOKEN", empToken);
    }

    public String getEmpToken() {
        return prefs.getString("PREF_EMP_TOKEN", "");
    }

    public void setThinqFileKey(String thinqFileKey) {
        putString("PREF_THINQ_FILE_KEY", thinqFileKey);
    }

    public String getThinqFileKey() {
        return prefs.getString("PREF_THINQ_FILE_KEY", "");
    }

    public void setHomeguardGuideNotShowAgain(boolean isNotShowAgain) {
        putBoolean("PREF_HOMEGUARD_GUIDE_NOT_SHOW_AGAIN", isNotShowAgain);
    }

    public boolean isHomeguardGuideNotShowAgain() {
        return prefs.getBoolean("PREF_HOMEGUARD_GUIDE_NOT_SHOW_AGAIN", false);
    }

    public void setStateHomeguardPositioning(boolean isStateHomeguardPositioning) {
        putBoolean("PREF_STATE_HOMEGUARD_POSITIONING", isStateHomeguardPositioning);
    }

    public boolean isStateHomeguardPositioning() {
        return prefs.getBoolean("PREF_STATE_HOMEGUARD_POSITIONING", false);
    }

    public void setRobotCleanerMoving(boolean isRobotCleanerMoving) {
        putBoolean("PREF_ROBOT_CLEANER_MOVING", isRobotCleanerMoving);
    }

    public boolean isRobotCleanerMoving() {
        return prefs.getBoolean("PREF_ROBOT_CLEANER_MOVING", false);
    }

    /**
     * Writes any key as a string, including keys that typed setters also use.
     */
    public void putPref(String prefKey, String message) {
        putString(prefKey, message);
    }

    /**
     * Reads any key with a "" default; a key stored by a non-string setter makes SharedPreferences
     * throw ClassCastException.
     */
    public String getString(String prefKey) {
        return prefs.getString(prefKey, "");
    }

    public void setLanguageCode(String languageCode) {
        putString("PREF_LANGUAGE_CODE", languageCode);
    }

    public String getLanguageCode() {
        return prefs.getString("PREF_LANGUAGE_CODE", "");
    }

    public void setMapVideoPivotX(float pivotX) {
        putFloat("PREF_MAP_VIDEO_PIVOT_X", pivotX);
    }

    public float getMapVideoPivotX() {
        // Returns 0 until a pivot has been stored.
        return prefs.getFloat("PREF_MAP_VIDEO_PIVOT_X", 0);
    }

    public void setModelJsonVer(String modelJsonVer) {
        putString("PREF_MODEL_JSON_VER", modelJsonVer);
    }

    public String getModelJsonVer() {
        return prefs.getString("PREF_MODEL_JSON_VER", "");
    }

    public void setModelName(String modelName) {
        putString("PREF_MODEL_NAME", modelName);
    }

    public String getModelName() {
        return prefs.getString("PREF_MODEL_NAME", "");
    }

    public void setMqttReset(boolean isMqttReset) {
        putBoolean("PREF_MQTT_RESET", isMqttReset);
    }

    public boolean isMqttReset() {
        // Defaults to true, so a fresh install counts as reset and the first connectWithSettings
        // forces registration; MqttManager sets it to false once connected.
        return prefs.getBoolean("PREF_MQTT_RESET", true);
    }

    public void setMqttSubscription(String mqttSubscription) {
        putString("PREF_MQTT_SUBSCRIPTION", mqttSubscription);
    }

    public String getMqttSubscription() {
        // MqttManager treats the empty default as a reason to register the client again.
        return prefs.getString("PREF_MQTT_SUBSCRIPTION", "");
    }

    public void setRemoteNickName(String remoteNickName) {
        putString("PREF_REMOTE_NICK_NAME", remoteNickName);
    }

    public String getRemoteNickName() {
        return prefs.getString("PREF_REMOTE_NICK_NAME", "");
    }

    public void setOauthServerUri(String oauthServerUri) {
        putString("PREF_OAUTH_SERVER_URI", oauthServerUri);
    }

    public String getOauthServerUri() {
        // Returns a built-in server address as the default until a URI is stored.
        return prefs.getString("PREF_OAUTH_SERVER_URI", "https://qa-kr.api.example");
    }

    public void setLocationItems(List<String> locationItems) {
        putStringList("PREF_LOCATION_ITEM_DATA", locationItems);
    }

    public List<String> getLocationItems() {
        // Never returns null: when nothing is stored the list holds a single empty string. A
        // stored "a/b" comes back as [a, b].
        return getStringList("PREF_LOCATION_ITEM_DATA");
    }

    public void setRacCloseTime(long racCloseTime) {
        putLong("PREF_RAC_CLOSE_TIME", racCloseTime);
    }

    public long getRacCloseTime() {
        // Returns 0 when no close time has been stored.
        return prefs.getLong("PREF_RAC_CLOSE_TIME", 0);
    }

    public void setThinqRacUri(String thinqRacUri) {
        putString("PREF_THINQ_RAC_URI", thinqRacUri);
    }

    public String getThinqRacUri() {
        return prefs.getString("PREF_THINQ_RAC_URI", "");
    }

    public void setRefreshToken(String refreshToken) {
        putString("PREF_REFRESH_TOKEN", refreshToken);
    }

    public String getRefreshToken() {
        return prefs.getString("PREF_REFRESH_TOKEN", "");
    }

    public void setServicePhase(String servicePhase) {
        putString("PREF_SERVICE_PHASE", servicePhase);
    }

    public String getServicePhase() {
        // Defaults to "ST" when no phase has been stored.
        return prefs.getString("PREF_SERVICE_PHASE", "ST");
    }

    public void setThinqReLogin(String thinqReLogin) {
        putString("PREF_THINQ_RE_LOGIN", thinqReLogin);
    }

    public String getThinqReLogin() {
        // Defaults to "N". MqttManager treats "Y" as a forced re-registration and writes "N" back
        // once connected.
        return prefs.getString("PREF_THINQ_RE_LOGIN", "N");
    }

    public void setThinqServerUri(String thinqServerUri) {
        putString("PREF_THINQ_SERVER_URI", thinqServerUri);
    }

    public String getThinqServerUri() {
        // Returns a built-in server address until a URI is stored.
        return prefs.getString("PREF_THINQ_SERVER_URI", "https://kic-st-service.iot.example:46030/v1");
    }

    public void setUserNo(String userNo) {
        putString("PREF_USER_NO", userNo);
    }

    public String getUserNo() {
        return prefs.getString("PREF_USER_NO", "");
    }
}
