/*
 * Holds the fields of one device message, with MqttManager reading getDeviceId to decide which
 * listeners receive it. String fields start as "", so a getter returns null only when a setter
 * stored null. getRobotState may rewrite the robot and emergency state on read when the stored
 * state is a JSON object. HomeguardSetting groups the setting items for a message.
 */
package com.misalor.streaming.mqtt;

import android.text.TextUtils;

import com.misalor.streaming.network.http.data.FileData;
import com.misalor.streaming.network.http.data.HometailorData;
import com.misalor.streaming.ui.homeguard.location.IsSetItem;
import com.misalor.streaming.ui.homeguard.location.LocationItem;
import com.misalor.streaming.ui.homeguard.reservation.TimeItem;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttMsgData {
    /**
     * Fields that were never set read as an empty string rather than null.
     */
    private String timestamp = "";
    private String type = "";
    private String deviceId = "";
    private String version = "";
    private String route = "";

    private String robotState = "";
    private String emergencyState = "";
    private String mode = "";
    private String repeat = "";
    private String turbo = "";
    private String cleaningRsv = "";
    private Object diaryList;
    private HometailorData hometailor;

    private HomeguardSetting setting;
    private String mute = "";
    private String smartTurbo = "";
    private String humidity = "";
    private String battery = "";
    private String light = "";
    private String airQuality = "";
    private String dustLevel = "";
    private String unusedDustLevel = "";
    private String model = "";

    private String extra = "";
    private FileData file;
    /**
     * Defaults to false when no setter runs.
     */
    private boolean flag;

    private String fullMsg = "";

    public String getHumidity() {
        return humidity;
    }

    public String getBattery() {
        return battery;
    }

    public String getAirQuality() {
        return airQuality;
    }

    public String getCleaningRsv() {
        return cleaningRsv;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEmergencyState() {
        return emergencyState;
    }

    public String getExtra() {
        return extra;
    }

    public FileData getFile() {
        return file;
    }

    public String getFullMsg() {
        return fullMsg;
    }

    public HomeguardSetting getSetting() {
        return setting;
    }

    public String getLight() {
        return light;
    }

    public String getMode() {
        return mode;
    }

    public String getMute() {
        return mute;
    }

    public String getRepeat() {
        return repeat;
    }

    /**
     * A state that contains "EMERGENCY" is treated as a JSON object. Its EMERGENCY value replaces
     * both robotState and emergencyState, so {"EMERGENCY":"X"} returns "X" and from then on
     * getEmergencyState also returns "X". getEmergencyState reflects the JSON value only after
     * this method has run.
     */
    public String getRobotState() {
        // The contains check skips JSON parsing for plain states. Once a state has been unpacked,
        // later calls usually return it unchanged unless the new value itself contains
        // "EMERGENCY".
        if (!TextUtils.isEmpty(robotState) && robotState.contains("EMERGENCY")) {
            try {
                JSONObject jobj = new JSONObject(robotState);
                if (jobj.has("EMERGENCY")) {
                    robotState = jobj.getString("EMERGENCY");
                    emergencyState = jobj.getString("EMERGENCY");
                }
            } catch (JSONException e) {
                // On a parse failure the stack trace is printed, and the raw string is returned
                // with both fields left as they were.
                e.printStackTrace();
            }
        }
        return robotState;
    }

    public String getRoute() {
        return route;
    }

    public String getSmartTurbo() {
        return smartTurbo;
    }

    public String getTurbo() {
        return turbo;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getVersion() {
        return version;
    }

    public String getDustLevel() {
        return dustLevel;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFile(FileData file) {
        this.file = file;
    }

    public void setFullMsg(String fullMsg) {
        this.fullMsg = fullMsg;
    }

    public void setHometailor(HometailorData hometailor) {
        this.hometailor = hometailor;
    }

    public void setSetting(HomeguardSetting setting) {
        this.setting = setting;
    }

    public void setLight(String light) {
        this.light = light;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setMute(String mute) {
        this.mute = mute;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAirQuality(String airQuality) {
        this.airQuality = airQuality;
    }

    public void setUnusedDustLevel(String unusedDustLevel) {
        this.unusedDustLevel = unusedDustLevel;
    }

    public void setDustLevel(String dustLevel) {
        this.dustLevel = dustLevel;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public void setRobotState(String robotState) {
        this.robotState = robotState;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setSmartTurbo(String smartTurbo) {
        this.smartTurbo = smartTurbo;
    }

    public void setTurbo(String turbo) {
        this.turbo = turbo;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public void setCleaningRsv(String cleaningRsv) {
        this.cleaningRsv = cleaningRsv;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Used for logging. It prints only some fields: version, route, emergencyState, setting, file,
     * extra, model, dust levels, humidity and airQuality are left out.
     */
    @Override
    public String toString() {
        return "MqttMsgData{" +
                "timestamp='" + timestamp + '\'' +
                ", type='" + type + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", ROBOT_STATE='" + robotState + '\'' +
                ", MODE='" + mode + '\'' +
                ", REPEAT='" + repeat + '\'' +
                ", TURBO='" + turbo + '\'' +
                ", CLEANING_RSV='" + cleaningRsv + '\'' +
                ", DIARY_LIST=" + diaryList +
                ", HOMETAILOR=" + hometailor +
                ", MUTE='" + mute + '\'' +
                ", SMART_TURBO='" + smartTurbo + '\'' +
                ", BATT='" + battery + '\'' +
                ", LIGHT='" + light + '\'' +
                ", fullMsg='" + fullMsg + '\'' +
                '}';
    }

    /**
     * Public mutable holder: the item fields start null, and the string fields start as "".
     */
    public static class HomeguardSetting {
        public LocationItem location;
        public TimeItem time;
        public IsSetItem isSet;
        public String label = "";
        public String detail = "";
        public String summary = "";
    }
}
