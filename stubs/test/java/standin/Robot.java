package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the robot cleaner behind the ThinQ cloud: one device with a reported state, the
 * model file the app loads (Info, Module.OPTION, Value, ControlWifi.action) and a small state
 * machine that applies each control-sync command. ThinqServer serves it.
 */
public class Robot {

    /** resultCode for a ctrlKey/command pair the model file does not hold. */
    public static final String UNKNOWN_COMMAND = "0100";

    /**
     * The model file's actions: name (sent as command), ctrlKey, dataValue, then the reported key
     * and value the command sets (null: none). Commands with a dataSetList copy its fields into
     * the reported state instead.
     */
    static final String[][] ACTIONS = {
            {"SetCleanStart", "basicCtrl", "CLEAN_START", "ROBOT_STATE", "CLEAN_ZIGZAG"},
            {"SetCleanResume", "basicCtrl", "CLEAN_RESUME", "ROBOT_STATE", "CLEAN_ZIGZAG"},
            {"SetPause", "basicCtrl", "PAUSE", "ROBOT_STATE", "PAUSE"},
            {"SetHoming", "basicCtrl", "HOMING", "ROBOT_STATE", "HOMING"},
            {"SetBackMoving", "basicCtrl", "BACKMOVING", "ROBOT_STATE", "BACKMOVING_INIT"},
            {"SetWakeUp", "basicCtrl", "WAKE_UP", "ROBOT_STATE", "STANDBY"},
            {"SetJoy", "basicCtrl", "", null, null},
            {"SetVoice", "basicCtrl", "", null, null},
            {"SetTurbo", "basicCtrl", "", null, null},
            {"SetSmartTurbo", "basicCtrl", "", null, null},
            {"SetRepeat", "basicCtrl", "", null, null},
            {"SetLight", "basicCtrl", "", null, null},
            {"SetCleanMode", "basicCtrl", "", null, null},
            {"SetCleanStartMode", "basicCtrl", "", null, null},
            {"SetSuctionLevel", "basicCtrl", "", null, null},
            {"SetWaterSupplyLevel", "basicCtrl", "", null, null},
            {"GetMute", "basicCtrl", "", null, null},
            {"SetMute", "basicCtrl", "", null, null},
            {"SetLanguage", "basicCtrl", "", null, null},
            {"GetLanguageList", "basicCtrl", "", null, null},
            {"GetDoNotDisturb", "basicCtrl", "", null, null},
            {"SetDoNotDisturb", "basicCtrl", "", null, null},
            {"GetCleanTime", "basicCtrl", "", null, null},
            {"GetCleanDiaryList", "diaryCtrl", "", null, null},
            {"GetCleanDiaryMap", "diaryCtrl", "", null, null},
            {"SetCleanDiaryDeleteMap", "diaryCtrl", "", null, null},
            {"GetCleanReserveInfo", "reserveCtrl", "", null, null},
            {"SetCleanReserveInfo", "reserveCtrl", "", null, null},
            {"_SetCleanReserveInfo", "reserveCtrl", "", null, null},
            {"StartUpdate", "fotaCtrl", "", null, null},
            {"StopUpdate", "fotaCtrl", "", null, null},
            {"StartCamera", "cameraCtrl", "START", null, null},
            {"StopCamera", "cameraCtrl", "STOP", null, null},
            {"DiagnosisStart", "diagnosisCtrl", "", "ROBOT_STATE", "DIAGNOSIS"},
            {"DiagnosisStop", "diagnosisCtrl", "", "ROBOT_STATE", "STANDBY"},
            {"DiagnosisResult", "diagnosisCtrl", "", null, null},
            {"DiagnosisInnerStateGet", "diagnosisCtrl", "", null, null},
            {"GetHomeTailorMap", "mapCtrl", "", null, null},
            {"StartCleanHomeTailor", "mapCtrl", "", "ROBOT_STATE", "CLEAN_SELECT"},
            {"GetHomeTailorCleanState", "mapCtrl", "", null, null},
            {"GetHomeTailorVWInfo", "mapCtrl", "", null, null},
            {"SetHomeTailorVW", "mapCtrl", "", null, null},
            {"SetHomeTailorRoomInfo", "mapCtrl", "", null, null},
            {"CreateHomeTailorMap", "mapCtrl", "", "ROBOT_STATE", "CLEAN_LEARNING"},
            {"ConfirmHomeTailorMap", "mapCtrl", "", null, null},
            {"StartHomeGuard", "homeGuardCtrl", "", "ROBOT_STATE", "MONITORING"},
            {"StopHomeGuard", "homeGuardCtrl", "STOP", "ROBOT_STATE", "STANDBY"},
            {"IsSetHomeGuardPosition", "homeGuardCtrl", "", null, null},
            {"CancelHomeGuardPosition", "homeGuardCtrl", "CANCEL", "ROBOT_STATE", "STANDBY"},
            {"SaveHomeGuardPosition", "homeGuardCtrl", "SAVE", null, null},
            {"PauseHomeGuardPosition", "homeGuardCtrl", "PAUSE", null, null},
            {"SetHomeGuardDirectionLeft", "homeGuardCtrl", "LEFT", null, null},
            {"SetHomeGuardDirectionRelease", "homeGuardCtrl", "RELEASE", null, null},
            {"SetHomeGuardLocation", "homeGuardCtrl", "", "ROBOT_STATE", "MONITORING_POSITIONING"},
            {"SetHomeGuardMultiLocation", "homeGuardCtrl", "", null, null},
            {"GetHomeGuardReserveInfo", "homeGuardCtrl", "", null, null},
            {"SetHomeGuardReserveInfo", "homeGuardCtrl", "", null, null},
            {"_SetHomeGuardReserveInfo", "homeGuardCtrl", "", null, null},
            {"GetHomeGuardTime", "homeGuardCtrl", "", null, null},
            {"SetCycle", "homeGuardCtrl", "", null, null},
            {"SetMotionDetection", "homeGuardCtrl", "", null, null},
            {"GetPhotoList", "photoCtrl", "PHOTO_LIST", null, null},
            {"GetPhotoByIndex", "photoCtrl", "", null, null},
            {"SetPhotoDeleteByIndex", "photoCtrl", "", null, null},
            {"GetRecentPhoto", "photoCtrl", "", null, null},
    };

    /** Model file Value.State: reported ROBOT_STATE to the language pack key screens show. */
    static final String[][] STATE_TEXT = {
            {"STANDBY", "@RK_STATE_MONITORING_READY_W", "Ready"},
            {"INITAILIZING", "@RK_STATE_MONITORING_PREPARE_W", "Preparing"},
            {"CLEAN_ZIGZAG", "@RK_STATE_MONITORING_CLEAN_W", "Cleaning"},
            {"CLEAN_SELECT", "@RK_STATE_MONITORING_CLEAN_DESIGNATE_W", "Cleaning the chosen area"},
            {"CLEAN_LEARNING", "@RK_STATE_MONITORING_CLEAN_LEARNING_W", "Learning the home"},
            {"PAUSE", "@RK_STATE_MONITORING_PAUSECLEAN_W", "Paused"},
            {"HOMING", "@RK_STATE_MONITORING_MOVING_W", "Returning to the charger"},
            {"BACKMOVING_INIT", "@RK_STATE_MONITORING_REMOTE_CON_W", "Remote control"},
            {"CHARGING", "@RK_STATE_MONITORING_CHARGE_W", "Charging"},
            {"MONITORING", "@RK_STATE_MONITORING_HOMEGUARD_W", "Home guard"},
            {"MONITORING_POSITIONING", "@RK_STATE_MONITORING_POSITIONING_W", "Moving to the guard position"},
            {"DIAGNOSIS", "@RK_STATE_MONITORING_DIAGNOSIS_W", "Checking"},
    };

    /** Model file Value.Emergency: error name to the language pack key. */
    static final String[][] EMERGENCY_TEXT = {
            {"ROBOT_LIFT", "@RK_INDIC_ERROR_MOVEERROR_S", "The robot was lifted."},
            {"ROBOT_STUCK", "@RK_INDIC_ERROR_BLOCKERROR_S", "The robot is stuck."},
            {"DUSTBIN_FULL", "@RK_INDIC_ERROR_FULLBASKETERROR_S", "Empty the dust bin."},
    };

    /** Other language pack texts the main screens show. */
    static final String[][] SCREEN_TEXT = {
            {"", "@RK_TITLE_HOME_TURBO_W", "Turbo"},
            {"", "@RK_TITLE_HOME_REPEAT_W", "Repeat"},
            {"", "@RK_TITLE_HOME_SMARTTURBO_W", "Smart turbo"},
            {"", "@RK_TITLE_HOME_LIGHT_W", "Light"},
            {"", "@RK_TITLE_HOME_CLEANMODE_W", "Cleaning mode"},
            {"", "@RK_TITLE_DISCONNECT_W", "Disconnected"},
            {"", "@RK_DESC_DISCONNECT_S", "The robot cleaner is not connected."},
            {"", "@RK_DASHBOARD_WAIT", "Please wait."},
            {"", "@RK_UX30_HOMING_MESSAGE", "Returning to the charger."},
            {"", "@RK_UX30_BATTERY_CHARGING_MESSAGE", "Charging."},
            {"", "@RK_UX30_BATTERY_CHARGING_COMPLETE", "Fully charged."},
            {"", "@RK_UX30_MOVING_HOMEGUARD_LOCATION", "Moving to the guard position."},
            {"", "@RK_UX30_HOMEGUARD_GUIDE_TITLE", "Home guard"},
    };

    public final String deviceId;
    public String alias = "Robot cleaner";
    public String modelName = "RK-STANDIN";
    public String modelJsonVer = "1.0";
    /** Reported state, as the snapshot and the MQTT reports carry it. */
    public final Map<String, String> reported = new LinkedHashMap<>();
    public int cleanTime = 0;
    public int homeGuardTime = 0;

    public Robot(String deviceId) {
        this.deviceId = deviceId;
        reported.put("ROBOT_STATE", "STANDBY");
        reported.put("MODE", "CLEAN_ZZ");
        reported.put("REPEAT", "false");
        reported.put("TURBO", "false");
        reported.put("SMART_TURBO", "false");
        reported.put("LIGHT", "true");
        reported.put("MUTE", "OFF");
        reported.put("CAMERA_LOCK", "false");
        reported.put("BATT", "4");
        reported.put("online", "true");
        reported.put("WATERSUPPLY_LEVEL", "LOW");
        reported.put("MOTION_DETECTION", "ALL");
    }

    public synchronized String state() {
        return reported.get("ROBOT_STATE");
    }

    /**
     * Applies one control-sync body. Returns the resultCode and puts the reply's data fields into
     * data.
     */
    public synchronized String control(String ctrlKey, String command, String dataValue, JsonObject dataSetList, JsonObject data) {
        String[] action = null;
        for (String[] a : ACTIONS) {
            if (a[0].equals(command) && a[1].equals(ctrlKey)) {
                action = a;
            }
        }
        if (action == null) {
            return UNKNOWN_COMMAND;
        }
        if (action[3] != null) {
            reported.put(action[3], action[4]);
        }
        if (dataSetList != null) {
            for (Map.Entry<String, JsonElement> field : dataSetList.entrySet()) {
                String key = "CLEAN_MODE".equals(field.getKey()) ? "MODE" : field.getKey();
                if (reported.containsKey(key)) {
                    reported.put(key, field.getValue().getAsString());
                }
            }
        }
        if ("GetCleanTime".equals(command)) {
            data.addProperty("CLEAN_TIME", cleanTime);
        } else if ("GetHomeGuardTime".equals(command)) {
            data.addProperty("HG_CLEAN_TIME", String.valueOf(homeGuardTime));
        }
        return "0000";
    }

    /** The MQTT state report: {timestamp, type, deviceId, data.state.reported}. */
    public synchronized String report() {
        JsonObject reportedState = new JsonObject();
        for (Map.Entry<String, String> field : reported.entrySet()) {
            reportedState.addProperty(field.getKey(), field.getValue());
        }
        JsonObject state = new JsonObject();
        state.add("reported", reportedState);
        JsonObject data = new JsonObject();
        data.add("state", state);
        JsonObject report = new JsonObject();
        report.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        report.addProperty("type", "monitoring");
        report.addProperty("deviceId", deviceId);
        report.add("data", data);
        return report.toString();
    }

    /** The MQTT result of a control-sync: controlResult {deviceId, messageId, returnCode, data}. */
    public String controlResult(String messageId, String returnCode, JsonObject data) {
        JsonObject control = new JsonObject();
        control.addProperty("deviceId", deviceId);
        control.addProperty("messageId", messageId);
        control.addProperty("returnCode", returnCode);
        control.add("data", data);
        JsonObject result = new JsonObject();
        result.addProperty("deviceId", deviceId);
        result.add("controlResult", control);
        return result.toString();
    }

    /** The device status the service answers for GET /service/devices/{id}. */
    public synchronized JsonObject status() {
        JsonObject snapshot = new JsonObject();
        for (Map.Entry<String, String> field : reported.entrySet()) {
            snapshot.addProperty(field.getKey(), field.getValue());
        }
        JsonObject manufacture = new JsonObject();
        manufacture.addProperty("manufactureModel", modelName);
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", deviceId);
        device.addProperty("alias", alias);
        device.addProperty("modelName", modelName);
        device.addProperty("deviceType", "501");
        device.addProperty("online", reported.get("online"));
        device.addProperty("modelJsonVer", modelJsonVer);
        device.add("snapshot", snapshot);
        device.add("manufacture", manufacture);
        return device;
    }

    /** The model file: Info, Module.OPTION, Value options and ControlWifi.action. */
    public synchronized JsonObject modelFile() {
        JsonObject info = new JsonObject();
        info.addProperty("version", modelJsonVer);
        info.addProperty("model", modelName);
        info.addProperty("modelName", modelName);
        info.addProperty("productType", "RVC");

        JsonObject option = new JsonObject();
        for (String flag : new String[]{"TURBO", "REPEAT", "LIGHT", "SMART_TURBO", "CLEAN_MODE", "HOME_TAILOR", "USE_WATER_SUPPLY"}) {
            option.addProperty(flag, true);
        }
        JsonArray menu = new JsonArray();
        menu.add("ZZ");
        menu.add("SPOT");
        menu.add("EDGE");
        option.add("CLEAN_MENU", menu);
        JsonArray push = new JsonArray();
        push.add("PERSON_ONLY");
        push.add("ALL");
        option.add("PUSH_ALARM_LIST", push);
        JsonObject module = new JsonObject();
        module.add("OPTION", option);

        JsonObject value = new JsonObject();
        value.add("State", mode(STATE_TEXT));
        value.add("Emergency", mode(EMERGENCY_TEXT));

        JsonObject actions = new JsonObject();
        for (String[] a : ACTIONS) {
            JsonObject action = new JsonObject();
            action.addProperty("ctrlKey", a[1]);
            action.addProperty("command", a[0]);
            action.addProperty("dataValue", a[2]);
            actions.add(a[0], action);
        }
        JsonObject control = new JsonObject();
        control.add("action", actions);

        JsonObject file = new JsonObject();
        file.add("Info", info);
        file.add("Module", module);
        file.add("Value", value);
        file.add("ControlWifi", control);
        return file;
    }

    private static JsonObject mode(String[][] texts) {
        JsonObject option = new JsonObject();
        for (String[] t : texts) {
            option.addProperty(t[0], t[1]);
        }
        JsonObject mode = new JsonObject();
        mode.addProperty("type", "Enum");
        mode.add("option", option);
        return mode;
    }

    /** Language pack texts: the keys the model file names and those the screens show. */
    public static Map<String, String> packTexts() {
        Map<String, String> pack = new LinkedHashMap<>();
        for (String[][] texts : new String[][][]{STATE_TEXT, EMERGENCY_TEXT, SCREEN_TEXT}) {
            for (String[] t : texts) {
                pack.put(t[1], t[2]);
            }
        }
        return pack;
    }
}
