package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Stand-in for the robot cleaner behind the ThinQ cloud: one device with a reported state, the
 * model file the app loads (Info, Module.OPTION, Value, ControlWifi.action) and a small state
 * machine that applies each control-sync command. ThinqServer serves it. It also holds a floor
 * map with the station, its pose and the saved guard positions, and the home-guard period,
 * reservation and position flag; results and reports keep what it
 * has to send over MQTT. Its home-guard photos are served through the fileList commands, each
 * file encrypted as the app's HybridDecryptor reads it.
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
    /** What GetCleanTime and GetHomeGuardTime answer when set; 0: the seconds since the clean or the guard started. */
    public int cleanTime = 0;
    public int homeGuardTime = 0;
    private long cleanStart;
    private long guardStart;
    /** Floor map bounds (left, bottom, right, top; y grows up) and rooms in the same units. */
    public int[] mapRect = {0, 0, 4000, 3000};
    public int[][] rooms = {{0, 0, 2000, 3000}, {2000, 1500, 4000, 3000}};
    /** An obstacle (sub-section) inside the first room. */
    public int[] obstacle = {800, 1300, 1200, 1700};
    /** Base64 characters in one FILE packet of the map. */
    public int packetChars = 120;
    /** HOMETAILOR: station and robot pose, map-relative with y down (X = x - left, Y = top - y). */
    public final JsonObject homeTailor = new JsonObject();
    /** HOME_MON: the saved guard positions (LOCATE_LIST). */
    public final JsonObject homeMon = new JsonObject();
    /**
     * What the robot sends over MQTT after the controls it applied, oldest first. results: the
     * data of each controlResult (one controlResult each, e.g. the map's FILE packets); reports:
     * reported-state fragments.
     */
    public final List<JsonObject> results = new ArrayList<>();
    public final List<JsonObject> reports = new ArrayList<>();
    /** Each control applied: the command, then its dataSetList if it had one ("SetCycle {...}"). */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** The dataValue of each SetJoy drive command (FORWARD, LEFT, RIGHT, RELEASE), in order. */
    public final List<String> drives = new CopyOnWriteArrayList<>();

    public Robot(String deviceId) {
        this.deviceId = deviceId;
        photos.add(new Photo("0", "26.12.13", "09", "15", new int[][]{{64, 48}, {72, 54}}));
        photos.add(new Photo("1", "26.12.14", "08", "05", new int[][]{{80, 60}, {88, 66}, {96, 72}}));
        photos.add(new Photo("2", "26.12.14", "21", "40", new int[][]{{104, 78}, {112, 84}}));
        reported.put("ROBOT_STATE", "STANDBY");
        reported.put("MODE", "ZZ");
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
        homeTailor.addProperty("ConfirmedMap", "2");
        homeTailor.addProperty("Cmd", "Station");
        homeTailor.addProperty("X", "1000");
        homeTailor.addProperty("Y", "2500");
        homeTailor.addProperty("Theta", "0");
        homeMon.add("LOCATE_LIST", new JsonArray());
        homeMon.addProperty("CYCLE", "10");
        JsonObject reservation = new JsonObject();
        for (String key : new String[]{"SET", "HOUR", "MINUTE", "DAY"}) {
            reservation.addProperty(key, "");
        }
        homeMon.add("RESERVATION", reservation);
        JsonObject isSet = new JsonObject();
        isSet.addProperty("isLocate", "false");
        homeMon.add("ISSET", isSet);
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
        commands.add(command + (dataSetList != null ? " " + dataSetList : ""));
        if (action[3] != null) {
            reported.put(action[3], action[4]);
        }
        if (dataSetList != null) {
            for (Map.Entry<String, JsonElement> field : dataSetList.entrySet()) {
                // the reports name these values without the command's prefix (CLEAN_MODE CLEAN_EDGE is MODE EDGE)
                String key = field.getKey();
                String value = field.getValue().getAsString();
                if ("CLEAN_MODE".equals(key)) {
                    key = "MODE";
                    value = value.replace("CLEAN_", "");
                } else if ("WATER_SUPPLY_LEVEL".equals(key)) {
                    key = "WATERSUPPLY_LEVEL";
                    value = value.replace("WATER_SUPPLY_", "");
                }
                if (reported.containsKey(key)) {
                    reported.put(key, value);
                }
            }
        }
        if (command.matches("SetCleanStart|StartCleanHomeTailor")) {
            cleanStart = System.currentTimeMillis();
        } else if ("StartHomeGuard".equals(command)) {
            guardStart = System.currentTimeMillis();
        }
        if ("SetJoy".equals(command) && dataValue != null && !dataValue.isEmpty()) {
            drives.add(dataValue);
        }
        if ("GetHomeTailorMap".equals(command)) {
            results.addAll(mapPackets());
        } else if ("SetHomeGuardMultiLocation".equals(command) && dataSetList != null) {
            guardLocation(dataSetList);
        } else if ("SaveHomeGuardPosition".equals(command)) {
            savePosition();
        } else if (dataSetList != null && command.matches("SetCycle|SetHomeGuardReserveInfo|SetHomeGuardLocation")) {
            homeGuardSetting(command, dataSetList);
        }
        if ("GetCleanTime".equals(command)) {
            data.addProperty("CLEAN_TIME", cleanTime != 0 ? cleanTime : secondsSince(cleanStart));
        } else if ("GetHomeGuardTime".equals(command)) {
            data.addProperty("HG_CLEAN_TIME", String.valueOf(homeGuardTime != 0 ? homeGuardTime : secondsSince(guardStart)));
        }
        return "0000";
    }

    private static int secondsSince(long start) {
        return start == 0 ? 0 : (int) ((System.currentTimeMillis() - start) / 1000);
    }

    /** The robot moves on by itself from one state to the next; false once it is no longer in from. */
    public synchronized boolean moveOn(String from, String to) {
        if (!from.equals(state())) {
            return false;
        }
        reported.put("ROBOT_STATE", to);
        return true;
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
        snapshot.add("HOMETAILOR", homeTailor.deepCopy());
        snapshot.add("HOME_MON", homeMon.deepCopy());
        JsonObject manufacture = new JsonObject();
        manufacture.addProperty("manufactureModel", modelName);
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", deviceId);
        device.addProperty("alias", alias);
        device.addProperty("modelName", modelName);
        device.addProperty("deviceType", "501");
        device.addProperty("online", reported.get("online"));
        device.addProperty("modelJsonVer", modelJsonVer);
        device.addProperty("key", fileKey);
        device.add("snapshot", snapshot);
        device.add("manufacture", manufacture);
        return device;
    }

    /**
     * The floor map in the map format (little-endian, mode 0): header, one tailor record per room,
     * then per room its 4 corners and 4 relations and the obstacle in the first room.
     */
    public synchronized byte[] floorMap() {
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).put((byte) 0).put((byte) rooms.length).put((byte) 1);
        b.putInt(mapRect[3]).putInt(mapRect[1]).putInt(mapRect[0]).putInt(mapRect[2]);
        for (int i = 0; i < rooms.length; i++) {
            int[] r = rooms[i];
            b.putShort((short) (i + 1)).putShort((short) 0).putInt(r[3]).putInt(r[1]).putInt(r[0]).putInt(r[2])
                    .putInt((r[0] + r[2]) / 2).putInt((r[1] + r[3]) / 2);
        }
        for (int i = 0; i < rooms.length; i++) {
            int[] r = rooms[i];
            b.putShort((short) 4).putShort((short) 4);
            int[][] corners = {{r[0], r[1]}, {r[2], r[1]}, {r[2], r[3]}, {r[0], r[3]}};
            for (int j = 0; j < 4; j++) {
                b.putInt(corners[j][0]).putInt(corners[j][1]).putInt(j);
            }
            for (int j = 0; j < 4; j++) {
                b.putShort((short) j).putShort((short) ((j + 1) % 4));
            }
            if (i == 0 && obstacle != null) {
                int[] o = obstacle;
                b.putShort((short) 4).putShort((short) 4);
                b.putInt(o[0]).putInt(o[1]).putInt(o[2]).putInt(o[1]).putInt(o[2]).putInt(o[3]).putInt(o[0]).putInt(o[3]);
                for (int j = 0; j < 4; j++) {
                    b.putShort((short) j).putShort((short) ((j + 1) % 4));
                }
            } else {
                b.putShort((short) 0).putShort((short) 0);
            }
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    /** The map as FILE packets: its Base64 text cut into pieces of packetChars. */
    public synchronized List<JsonObject> mapPackets() {
        byte[] map = floorMap();
        String text = Base64.getEncoder().encodeToString(map);
        int num = (text.length() + packetChars - 1) / packetChars;
        List<JsonObject> packets = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            String piece = text.substring(i * packetChars, Math.min(text.length(), (i + 1) * packetChars));
            JsonObject file = new JsonObject();
            file.addProperty("DATA", piece);
            file.addProperty("FILE_NAME", "FloorMap.dat");
            file.addProperty("FILE_TOTAL_SIZE", String.valueOf(map.length));
            file.addProperty("PACKET_INDEX", String.valueOf(i + 1));
            file.addProperty("PACKET_NUM", String.valueOf(num));
            file.addProperty("PACKET_SIZE", String.valueOf(piece.length()));
            JsonObject data = new JsonObject();
            data.add("FILE", file);
            packets.add(data);
        }
        return packets;
    }

    /** ADD/EDIT: the robot drives to X, Y and reports HOME_MON.LOCATE; DELETE drops the saved position INDEX. */
    private void guardLocation(JsonObject set) {
        String type = set.has("TYPE") ? set.get("TYPE").getAsString() : "";
        if ("DELETE".equals(type)) {
            JsonArray list = homeMon.getAsJsonArray("LOCATE_LIST");
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getAsJsonObject().get("Index").getAsString().equals(set.get("INDEX").getAsString())) {
                    list.remove(i);
                }
            }
        } else if ("ADD".equals(type) || "EDIT".equals(type)) {
            editIndex = "EDIT".equals(type) ? set.get("INDEX").getAsString() : null;
            homeTailor.addProperty("Cmd", "Move");
            homeTailor.addProperty("X", set.get("X").getAsString());
            homeTailor.addProperty("Y", set.get("Y").getAsString());
            JsonObject locate = new JsonObject();
            locate.addProperty("Result", "true");
            locate.addProperty("X", set.get("X").getAsString());
            locate.addProperty("Y", set.get("Y").getAsString());
            locate.addProperty("Theta", homeTailor.get("Theta").getAsString());
            report("LOCATE", locate);
        }
    }

    /** The saved position an EDIT moves (its INDEX), until Save; null after an ADD. */
    private String editIndex;

    /**
     * SAVE: the robot's pose becomes the edited guard position, or the next one, confirmed with
     * CONFIRM "OK".
     */
    private void savePosition() {
        JsonArray list = homeMon.getAsJsonArray("LOCATE_LIST");
        JsonObject position = null;
        for (JsonElement saved : list) {
            if (saved.getAsJsonObject().get("Index").getAsString().equals(editIndex)) {
                position = saved.getAsJsonObject();
            }
        }
        if (position == null) {
            position = new JsonObject();
            position.addProperty("Index", String.valueOf(list.size() + 1));
            list.add(position);
        }
        editIndex = null;
        position.addProperty("X", homeTailor.get("X").getAsString());
        position.addProperty("Y", homeTailor.get("Y").getAsString());
        position.addProperty("Theta", homeTailor.get("Theta").getAsString());
        homeMon.getAsJsonObject("ISSET").addProperty("isLocate", "true");
        report("CONFIRM", new JsonPrimitive("OK"));
    }

    /**
     * Home guard: the period (CYCLE) and the reservation are kept and echoed in HOME_MON; a
     * position "[x,y]" is driven to and reported as LOCATE.
     */
    private void homeGuardSetting(String command, JsonObject set) {
        if ("SetCycle".equals(command)) {
            homeMon.add("CYCLE", set.get("CYCLE"));
            report("CYCLE", set.get("CYCLE"));
        } else if ("SetHomeGuardReserveInfo".equals(command)) {
            JsonObject reservation = homeMon.getAsJsonObject("RESERVATION");
            for (String key : new String[]{"SET", "HOUR", "MINUTE", "DAY"}) {
                if (set.has(key)) {
                    reservation.add(key, set.get(key));
                }
            }
            report("RESERVATION", reservation.deepCopy());
        } else {
            String[] xy = set.get("LOCATION").getAsString().replaceAll("[\\[\\] ]", "").split(",");
            homeTailor.addProperty("X", xy[0]);
            homeTailor.addProperty("Y", xy[1]);
            JsonObject locate = new JsonObject();
            locate.addProperty("Result", "true");
            locate.addProperty("X", xy[0]);
            locate.addProperty("Y", xy[1]);
            locate.addProperty("Theta", homeTailor.get("Theta").getAsString());
            report("LOCATE", locate);
        }
    }

    private void report(String key, JsonElement value) {
        JsonObject homeMon = new JsonObject();
        homeMon.add(key, value);
        JsonObject report = new JsonObject();
        report.add("HOME_MON", homeMon);
        reports.add(report);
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

    /** One home-guard photo event: its list fields (DATE yy.MM.dd) and the sizes of the images taken. */
    public static class Photo {
        public final String index, date, hour, minute;
        public final int[][] sizes;

        public Photo(String index, String date, String hour, String minute, int[][] sizes) {
            this.index = index;
            this.date = date;
            this.hour = hour;
            this.minute = minute;
            this.sizes = sizes;
        }

        JsonObject item() {
            JsonObject item = new JsonObject();
            item.addProperty("INDEX", index);
            item.addProperty("DATE", date);
            item.addProperty("HOUR", hour);
            item.addProperty("MINUTE", minute);
            return item;
        }
    }

    /** The photo store, and the file key (device status "key") its files are encrypted under. */
    public final List<Photo> photos = new ArrayList<>();
    public String fileKey = "photo-file-key";

    /**
     * Applies one fileList body: the photo list, one photo's files (by INDEX or the newest) at
     * fileUri + "INDEX_n", or a delete, which reports REFRESH_PHOTO_LIST. Returns the resultCode.
     */
    public synchronized String fileList(String ctrlKey, String command, JsonElement dataValue, String fileUri, JsonObject result) {
        if (!"photoCtrl".equals(ctrlKey) || command == null || !command.matches("GetPhotoList|GetPhotoByIndex|GetRecentPhoto|SetPhotoDeleteByIndex")) {
            return UNKNOWN_COMMAND;
        }
        JsonObject value = dataValue != null && dataValue.isJsonObject() ? dataValue.getAsJsonObject() : new JsonObject();
        if ("GetPhotoList".equals(command)) {
            JsonArray list = new JsonArray();
            for (Photo photo : photos) {
                list.add(photo.item());
            }
            JsonObject data = new JsonObject();
            data.add("HomeGuardPhotoList", list.size() == 0 ? new JsonPrimitive("false") : list);
            result.add("data", data);
        } else if ("SetPhotoDeleteByIndex".equals(command)) {
            List<String> indexes = Arrays.asList(value.get("PHOTO_DEL").getAsString().split(":"));
            photos.removeIf(photo -> indexes.contains(photo.index));
            JsonObject report = new JsonObject();
            report.addProperty("REFRESH_PHOTO_LIST", String.valueOf(System.currentTimeMillis()));
            reports.add(report);
        } else {
            Photo found = null;
            for (Photo photo : photos) {
                if ("GetRecentPhoto".equals(command) ? found == null || (photo.date + photo.hour + photo.minute)
                        .compareTo(found.date + found.hour + found.minute) > 0 : photo.index.equals(value.has("PHOTO") ? value.get("PHOTO").getAsString() : null)) {
                    found = photo;
                }
            }
            if (found != null) {
                if ("GetRecentPhoto".equals(command)) {
                    for (Map.Entry<String, JsonElement> field : found.item().entrySet()) {
                        result.add(field.getKey(), field.getValue());
                    }
                }
                JsonArray files = new JsonArray();
                for (int i = 0; i < found.sizes.length; i++) {
                    JsonObject file = new JsonObject();
                    file.addProperty("downloadUrl", fileUri + found.index + "_" + i);
                    files.add(file);
                }
                result.add("file", files);
            }
        }
        return "0000";
    }

    /** The robot takes photos: a new event in the store, and a REFRESH_PHOTO_LIST report queued. */
    public synchronized void takePhoto(Photo photo) {
        photos.add(photo);
        JsonObject report = new JsonObject();
        report.addProperty("REFRESH_PHOTO_LIST", String.valueOf(System.currentTimeMillis()));
        reports.add(report);
    }

    /** Takes the queued results: the data of each controlResult the last control still owes. */
    public synchronized List<JsonObject> takeResults() {
        List<JsonObject> out = new ArrayList<>(results);
        results.clear();
        return out;
    }

    /** Takes the queued reports, each as a state report: the reported state with the fragment's fields. */
    public synchronized List<String> takeReports() {
        List<String> out = new ArrayList<>();
        for (JsonObject fragment : reports) {
            JsonObject report = JsonParser.parseString(report()).getAsJsonObject();
            JsonObject state = report.getAsJsonObject("data").getAsJsonObject("state").getAsJsonObject("reported");
            for (Map.Entry<String, JsonElement> field : fragment.entrySet()) {
                state.add(field.getKey(), field.getValue());
            }
            out.add(report.toString());
        }
        reports.clear();
        return out;
    }

    /** The plain JPEG of photo INDEX's n-th image ("INDEX_n"): one solid colour; null if absent. */
    public synchronized byte[] photoImage(String name) {
        String[] parts = name.split("_");
        for (Photo photo : photos) {
            int n = parts.length == 2 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : -1;
            if (photo.index.equals(parts[0]) && n >= 0 && n < photo.sizes.length) {
                BufferedImage image = new BufferedImage(photo.sizes[n][0], photo.sizes[n][1], BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB((Integer.parseInt(photo.index) * 3 + n) / 10f, 0.6f, 0.9f);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "jpg", out);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return out.toByteArray();
            }
        }
        return null;
    }

    /** The served file: a random 16-byte IV, then the image under AES/CBC/PKCS5Padding with the key SHA-256(fileKey, deviceId). */
    public byte[] photoFile(String name) {
        byte[] plain = photoImage(name);
        if (plain == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(fileKey.getBytes(StandardCharsets.UTF_8));
            digest.update(deviceId.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest.digest(), "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] file = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, file, iv.length, sealed.length);
            return file;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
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
