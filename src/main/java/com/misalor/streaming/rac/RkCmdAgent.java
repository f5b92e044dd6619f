/*
 * Keeps a local mirror of one robot device's state and sends its control commands through
 * ThinqApiService, reporting results and state changes to a single AgentListener. The device
 * status request (unsubscribe) loads the snapshot and then asks CmdManager for the model's
 * RkDeviceSpec; nearly every command method dereferences spec, so they need that load to have
 * finished first. Each command ORs its flag into the cmdState bitmask and passes it with the
 * request, and control-sync callbacks read it back to clear bits or route clean-time replies. MQTT
 * messages update the mirrored fields and drive updateTimerState, which queries clean time and
 * feeds the inner CleanTimer that ticks elapsed seconds to the listener.
 */
package com.misalor.streaming.rac;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.network.ResponseCallback;
import com.misalor.streaming.network.ThinqApiService;
import com.misalor.streaming.mqtt.MqttListener;
import com.misalor.streaming.mqtt.MqttManager;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.cmd.CmdCallback;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.cmd.CmdManager;
import com.misalor.streaming.network.cmd.RkDeviceSpec;
import com.misalor.streaming.network.cmd.RkModule;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.DeviceStatusData;
import com.misalor.streaming.network.http.data.ResultData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.homeview.CleanModeOption;
import com.misalor.streaming.util.AppUtils;
import com.misalor.streaming.util.FeatureAnalytics;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the HTTP response callback, the MQTT listener and RkModule, so this one object
 * receives replies for every request it sends and every MQTT message after connectAndSubscribe
 * registers it.
 */
public class RkCmdAgent implements ResponseCallback, MqttListener, RkModule{
    private static final String TAG = "a";

    /**
     * Callbacks go to the listener set by setListener; MQTT and timer callbacks are posted to the
     * activity's UI thread. onError also carries success: "0000" once the spec has loaded.
     */
    public interface AgentListener{
        void onTimeChanged(String time);
        void onStatusUpdate(MqttListener.MqttConnectionState state, String json);
        void onControlFailed(String code, int what, VolleyError error);
        void onMessage(String topic, MqttMsgData msgData);
        void onError(String code, VolleyError error);
    }

    private Activity activity;

    private RkDeviceSpec spec;
    private DeviceData deviceData;

    private String deviceId;
    /**
     * Set from the snapshot's HOME_MON.ISSET.isLocate; it is false only when that value is exactly
     * "false".
     */
    private boolean available;
    /**
     * Bitmask of commands sent and not yet cleared; bits are ORed in by sendCommand and
     * sendCommandWithJson and removed by clearCmdFlags or resetCmdState.
     */
    private int cmdState;

    /**
     * Held joystick buttons as bits 0x01, 0x10, 0x100 and 0x1000; sendJoystick keeps opposite
     * directions from being held together.
     */
    private int joyState = 0x00;
    /**
     * Starting values for these fields hold only until updateFromSnapshot or an MQTT message
     * replaces them.
     */
    private String robotState = "NONE";
    private boolean repeat = false;
    private boolean turbo = false;
    private boolean light = false;
    private boolean reserve = false;
    private boolean smartTurbo = false;

    private String mode = "ZZ";
    private String battery = "6";
    private String waterSupplyLevel = "DRY";

    private AgentListener listener;

    /**
     * Incremented for each direction or back-moving message and sent as the SEQUENCE string, so
     * repeated sends of one direction still differ.
     */
    private int sequence;

    /**
     * Leaves activity, deviceId and cleanTimer null; methods that use them need the two-argument
     * constructor.
     */
    public RkCmdAgent() {
    }

    public RkCmdAgent(Activity activity, String deviceId) {
        this.activity = activity;
        this.deviceId = deviceId;

        cleanTimer = new CleanTimer();
    }

    /**
     * Applies only the fields present in the message, so an empty field keeps the previous value;
     * boolean fields are true only for the exact string "true".
     */
    private void applyMessage(MqttMsgData msgData) {
        if (!TextUtils.isEmpty(msgData.getRobotState())) {
            robotState = msgData.getRobotState();
            // A state change re-evaluates the timer at once, before the remaining fields of this
            // message are applied.
            updateTimerState();
        }
        // Any emergency value, whatever it is, zeroes the displayed time and stops the ticking.
        if (!TextUtils.isEmpty(msgData.getEmergencyState())) {
            cleanTimer.reset(0);
        }
        if (!TextUtils.isEmpty(msgData.getRepeat())) {
            repeat = "true".equals(msgData.getRepeat());
        }
        if (!TextUtils.isEmpty(msgData.getTurbo())) {
            turbo = "true".equals(msgData.getTurbo());
        }
        if (!TextUtils.isEmpty(msgData.getCleaningRsv())) {
            reserve = "true".equals(msgData.getCleaningRsv());
        }
        if (!TextUtils.isEmpty(msgData.getSmartTurbo())) {
            smartTurbo = "true".equals(msgData.getSmartTurbo());
        }
        if (!TextUtils.isEmpty(msgData.getMode())) {
            mode = msgData.getMode();
        }
        if (!TextUtils.isEmpty(msgData.getBattery())) {
            battery = msgData.getBattery();
        }
        if (!TextUtils.isEmpty(msgData.getLight())) {
            light = "true".equals(msgData.getLight());
        }
        if (!TextUtils.isEmpty(msgData.getMute())) {
            boolean mute = "true".equals(msgData.getMute());
        }
        if (!TextUtils.isEmpty(msgData.getExtra())) {
            waterSupplyLevel = msgData.getExtra();
        }
    }

    /**
     * Maps a joyState mask to its command string; a mask outside this table returns null, and
     * scheduleDirection then only cancels the pending send.
     */
    private String toJoyDirection(int state) {
        switch (state) {
            case 0x00:
                return "RELEASE";
            case 0x01:
                return "LEFT";
            case 0x10:
                return "RIGHT";
            case 0x100:
                return "FORWARD";
            case 0x101:
                return "FORWARD_LEFT";
            case 0x110:
                return "FORWARD_RIGHT";
            case 0x1000:
                return "BACKWARD";
            case 0x1001:
                return "BACKWARD_LEFT";
            case 0x1010:
                return "BACKWARD_RIGHT";
        }
        return null;
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the agent; it serialises direction sends and their repeats.
     */
    private Handler handler = new Handler() {
        private void sendDirection(String direction) {
            spec.getCmdData().SetJoy.dataValue = direction;

            // Uses the shared sequence counter that sendBackMoving also advances.
            sequence++;
            JSONObject json = null;
            try {
                json = new JSONObject();
                json.put("DIRECTION", direction);
                json.put("SEQUENCE", String.valueOf(sequence));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Flag 15 is 1|2|4|8, the bits handleControlSync treats as direction commands.
            sendCommandWithJson(spec.getCmdData().SetJoy, json, 15);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops any queued send so only the direction in this message is acted on.
            removeCallbacksAndMessages(null);
            String direction = (String) msg.obj;
            RkLog.error(TAG, ":::::DIRECTION = " + direction);

            // A held direction is sent now and again every 3500 ms until a RELEASE or a cancel
            // arrives.
            sendDirection(direction);
            if (!"RELEASE".equals(direction)){
                // resend the held direction until it is released
                scheduleDirection(direction, 3500L);
            }
        }
    };

    private String getLocalizedText(String text) {
        return AppUtils.getLocalizedString(activity, text);
    }

    /**
     * Overwrites every mirrored field from the last loaded snapshot, including nulls, unlike
     * applyMessage which skips empty values.
     */
    private void updateFromSnapshot(){
        DeviceData.Snapshot snapshot = deviceData.getSnapshot();
        robotState = snapshot.getROBOT_STATE();
        repeat = "true".equals(snapshot.getREPEAT());
        turbo = "true".equals(snapshot.getTURBO());
        smartTurbo = "true".equals(snapshot.getSMART_TURBO());
        reserve = "true".equals(snapshot.getCLEANING_RSV());
        boolean mute = "true".equals(snapshot.getMUTE());
        light = "true".equals(snapshot.getLIGHT());
        mode = snapshot.getMODE();
        battery = snapshot.getBATT();
        waterSupplyLevel = snapshot.getWaterSupplyLevel();
    }

    /**
     * Null until a device status response has been stored.
     */
    public String getAlias2() {
        return deviceData == null ? null : deviceData.getAlias();
    }

    /**
     * These capability checks return false while spec is still loading; once loaded they read the
     * spec's module options.
     */
    public boolean hasTurbo() {
        return spec == null ? false : spec.getModule_option().TURBO;
    }

    public boolean hasSmartTurbo() {
        return spec == null ? false : spec.getModule_option().SMART_TURBO;
    }

    public boolean hasRepeat() {
        return spec == null ? false : spec.getModule_option().REPEAT;
    }

    public boolean hasLight() {
        return spec == null ? false : spec.getModule_option().LIGHT;
    }

    public boolean hasWaterSupply() {
        return spec == null ? false : spec.getModule_option().USE_WATER_SUPPLY;
    }

    /**
     * Sends {option: value} with a per-option flag, for example TURBO gives flag 131072 (0x20000).
     * An unrecognised option is still sent, with flag 0 and a new CmdData.Action instead of a spec
     * action, and flag 0 leaves cmdState unchanged.
     */
    public void setOption(String option, boolean value) {

        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(option, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int cmd = 0;
        CmdData.Action action = new CmdData.Action();
        if ("REPEAT".equals(option)) {
            cmd = 65536;
            action = spec.getCmdData().SetRepeat;

        } else if ("TURBO".equals(option)) {
            cmd = 131072;
            action = spec.getCmdData().SetTurbo;

        } else if ("SMART_TURBO".equals(option)) {
            cmd = 196608;
            action = spec.getCmdData().SetSmartTurbo;
        } else if ("LIGHT".equals(option)) {
            cmd = 262144;
            action = spec.getCmdData().SetLight;
        }
        sendCommandWithJson(action, json, cmd);
        refreshState();
    }

    /**
     * Prefixes the mode, so "SPOT" is sent as CLEAN_MODE "CLEAN_SPOT" with flag 8192; a mode other
     * than ZZ, SPOT or EDGE is sent with flag 0.
     */
    public void setCleanMode(String mode) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("CLEAN_MODE", "CLEAN_" + mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int cmd = 0;
        if ("ZZ".equals(mode)) {
            cmd = 4096;
        } else if ("SPOT".equals(mode)) {
            cmd = 8192;
        } else if ("EDGE".equals(mode)) {
            cmd = 12288;
        }
        sendCommandWithJson(spec.getCmdData().SetCleanMode, json, cmd);
        refreshState();
    }

    /**
     * Adds entries only for options the spec supports, each carrying the current mirrored on or
     * off value; nothing is added before the spec loads.
     */
    public void addMenuItems(List<CleanModeOption> modeOptions) {
        if (hasRepeat()) {
            modeOptions.add(new CleanModeOption(getLocalizedText("RK_TITLE_HOME_REPEAT_W"), "REPEAT", repeat));
        }
        if (hasTurbo()) {
            modeOptions.add(new CleanModeOption(getLocalizedText("RK_TITLE_HOME_TURBO_W"), "TURBO", turbo));
        }
        if (hasSmartTurbo()) {
            modeOptions.add(new CleanModeOption(getLocalizedText("RK_TITLE_HOME_SMARTTURBO_W"), "SMART_TURBO", smartTurbo));
        }
        if (hasLight()) {
            modeOptions.add(new CleanModeOption(getLocalizedText("RK_TITLE_HOME_LIGHT_W"), "LIGHT", light));
        }
    }

    /**
     * Copies the spec's CLEAN_MENU items in order; with no spec the list is left as is.
     */
    public void addCleanMenu(List<String> menu) {
        if (spec == null) {
            return;
        }

        List<String> cleanMenu = spec.getModule_option().CLEAN_MENU;
        for (String item : cleanMenu) {
            menu.add(item);
        }
    }

    /**
     * Start, pause, homing, home guard start and stop use flags 0x100000, 0x200000, 0x300000,
     * 0x500000 and 0x600000, so some share bits.
     */
    public void startClean() {
        sendCommand(spec.getCmdData().SetCleanStart, 1048576);
        refreshState();
    }

    public void startHomeGuard() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("START", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommandWithJson(spec.getCmdData().StartHomeGuard, json, 5242880);

        refreshState();
    }

    /**
     * Unlike the other state-changing commands this one does not call refreshState.
     */
    public void stopHomeGuard() {
        sendCommand(spec.getCmdData().StopHomeGuard, 6291456);
    }

    /**
     * Sends no control command; it passes the key as extra data of a device status request.
     */
    public void lockCamera() {
        sendControlKey("CAMERA_LOCK");
    }

    /**
     * Flag 3145728 is 1048576|2097152, so clearing it after a failure also clears pending start
     * and pause bits.
     */
    public void setHoming() {
        sendCommand(spec.getCmdData().SetHoming, 3145728);
        refreshState();
    }

    public void setPause() {
        sendCommand(spec.getCmdData().SetPause, 2097152);
        refreshState();
    }

    public String getBattery() {
        return battery;
    }

    public String getMode() {
        return mode;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * True when the two masks share a bit and the AND is positive; an overlap that sets bit 31
     * gives a negative result and counts as false.
     */
    public boolean hasFlag(int state, int what) {
        return (state & what) > 0;
    }

    public CmdData getCmdData() {
        return spec == null ? null : spec.getCmdData();
    }

    private boolean hasJoyFlag(int what) {
        return hasFlag(joyState, what);
    }

    public boolean isLight() {
        return light;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isSmartTurbo() {
        return smartTurbo;
    }

    public boolean isTurbo() {
        return turbo;
    }

    /**
     * Covers standby, the five pause variants and HOMING_PAUSE.
     */
    public boolean isStandbyOrPaused() {
        return "STANDBY".equals(robotState) || "PAUSE".equals(robotState) || "PAUSE_EDGE".equals(robotState)
                || "PAUSE_ZIGZAG".equals(robotState) || "PAUSE_SELECT".equals(robotState)
                || "PAUSE_LEARNING".equals(robotState) || "HOMING_PAUSE".equals(robotState);
    }

    public boolean isCleaning() {
        return "WORKING".equals(robotState) || "CLEAN_EDGE".equals(robotState) || "CLEAN_SPIRAL".equals(robotState)
                || "CLEAN_SELECT".equals(robotState) || "CLEAN_ZIGZAG".equals(robotState)
                || "CLEAN_LEARNING".equals(robotState);
    }

    public boolean isMonitoring() {
        return "MONITORING_MOVING".equals(robotState) || "MONITORING_DETECTING".equals(robotState);
    }

    public boolean isHoming() {
        return "HOMING".equals(robotState) || "DOCKING".equals(robotState) || "RECOVERY_HOMING".equals(robotState)
                || "HOMING_LEARNING".equals(robotState);
    }

    public boolean isChargingState() {
        return isStandbyOrPaused() || "CHARGING".equals(robotState);
    }

    /**
     * Returns the same result as isChargingState.
     */
    public boolean isCharging() {
        return isStandbyOrPaused() || "CHARGING".equals(robotState);
    }

    public boolean isStandby() {
        return isStandbyOrPaused();
    }

    /**
     * True for every state listed by standby, pause, charging, cleaning or homing; false for the
     * monitoring states, the initial "NONE" and any unlisted state.
     */
    public boolean isBusy() {
        return isChargingState() || isCleaning() || isHoming();
    }

    /**
     * Home guard can be asked for when the robot is idle: docked it starts, otherwise the screen
     * offers homing first.
     */
    public boolean isHomeguardEnabled() {
        return isChargingState();
    }

    /**
     * Homing can start from standby, a pause or a running clean, not from the dock.
     */
    public boolean isHomingEnabled() {
        return isStandbyOrPaused() || isCleaning();
    }

    public boolean isPaused() {
        return "PAUSE".equals(robotState) || "PAUSE_EDGE".equals(robotState) ||
                "PAUSE_ZIGZAG".equals(robotState) ||
                "PAUSE_SELECT".equals(robotState) ||
                "PAUSE_LEARNING".equals(robotState);
    }

    /**
     * Same overlap test as hasFlag, logged in hex; multi-bit flags match when any one of their
     * bits is pending.
     */
    public boolean isCommandPending(int flag) {
        RkLog.error(TAG, "COMPARE :: cmdstate = " + Integer.toHexString(cmdState) + " , what = " + Integer.toHexString(flag));
        return (flag & cmdState) > 0;
    }

    public void resetCmdState() {
        cmdState = 0;
    }

    public void clearCmdFlags(int cmd) {
        // Returns early when cmd is 0 or shares no bit with cmdState.
        if (cmd == 0 || !hasFlag(cmd, cmdState)) {
            return;
        }
        // Clears every bit of cmd in cmdState. Multi-bit values count here: cmd 48 is 16|32,
        // 12288 is 4096|8192 and 196608 is 65536|131072.
        cmdState &= ~cmd;
    }

    /**
     * Counts elapsed seconds on a java.util.Timer background thread and posts each formatted value
     * to the listener on the UI thread.
     */
    class CleanTimer {
        private TimerTask task;
        private Timer timer;
        private int elapsed = 0;
        private boolean running;

        private void stopTimer() {
            running = false;
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
                RkLog.debug(TAG, "[stopTimer]");
            }
        }

        private void stopTimerTask() {
            running = false;
            if (task != null) {
                task.cancel();
                task = null;
                RkLog.debug(TAG, "[stopTimerTask]");
            }
        }

        /**
         * Skipped once the activity is finishing; otherwise the listener gets
         * AppUtils.formatDuration of the seconds.
         */
        public void notifyElapsed(int sec) {
            if (activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTimeChanged(AppUtils.formatDuration(sec));
                    }
                }
            });
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Cancels any earlier timer and reports the starting value at once through reset; for
         * example start(65) reports 65, then 66 after one second and 67 after two.
         */
        public void start(int value) {
            reset(value);
            elapsed = value;
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    elapsed++;
                    notifyElapsed(elapsed);
                }
            };

            try {
                // Running is set only after scheduling succeeds, so a rejected schedule leaves
                // isRunning false.
                timer.schedule(task, 1000, 1000);
                running = true;
            } catch (IllegalStateException ex) {
                RkLog.debug(TAG, "Timer is canceled\n" + ex.toString());
            }
        }

        public void stop() {
            stopTimerTask();
            stopTimer();
        }

        /**
         * Stops the ticking and reports the given value at once; stop stops it without reporting.
         */
        public void reset(int value) {
            stopTimerTask();
            stopTimer();
            elapsed = value;
            notifyElapsed(elapsed);
        }
    }

    private CleanTimer cleanTimer;

    /**
     * Reads an integer CLEAN_TIME for the clean-time flags and parses the HG_CLEAN_TIME string for
     * home-guard flags; a reply without "data", or a value that fails to parse, changes nothing.
     */
    private void handleCleanTimeResponse(int what, ControlData data) {
        try {
            JSONObject object = new JSONObject(data.getResult());
            int time = 0;
            // 3840 is 0xF00, covering the clean-time query flags 256, 512 and 768.
            if (hasFlag(3840, what) && object.has("data")) {
                time = object.getJSONObject("data").getInt("CLEAN_TIME");
            } else if (hasFlag(-268435456, what) && object.has("data")) {
                time = Integer.parseInt(object.getJSONObject("data").optString("HG_CLEAN_TIME"));
            } else {
                return;
            }
            updateCleanTime(what, time);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes control-sync replies by the command flag returned as data, with 0 when data is null.
     */
    private void handleControlSync(String url, Object data, Object response) {
        int what = 0;
        if (data != null) {
            what = (int) data;
        }
        ControlData controlData = (ControlData) response;
        RkLog.debug(TAG, url + " [" + controlData.getResultCode() + "]");

        // an accepted direction command needs no further handling
        if (hasFlag(4 | 2 | 1 | 8, what) && "0000".equals(controlData.getResultCode())) {
            return;
        }
        // Clean-time and home-guard time queries are handled only on success and keep their bits
        // in cmdState here.
        if (matches(1024, what) || hasFlag(3840, what)
                || hasFlag(-268435456, what)) {
            if ("0000".equals(controlData.getResultCode())) {
                handleCleanTimeResponse(what, controlData);
            }
        } else {
            // Every other reply reaches onControlFailed with its result code, "0000" included, and
            // the command's bits are cleared; a failed direction command lands here too.
            if (listener != null) {
                listener.onControlFailed(controlData.getResultCode(), what, null);
            }
            clearCmdFlags(what);
        }
    }

    private void cancelPendingDirection() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Marks the flag pending before sending; the flag is passed with the request and comes back as
     * the callbacks' data argument.
     */
    private void sendCommand(CmdData.Action action, int flag) {
        cmdState |= flag;
        ThinqApiService.getInstance().sendControlRequest(this, deviceId,
                action.ctrlKey, action.command, action.dataValue, null, flag);
    }

    private void refreshState(){
    }

    /**
     * Sends the JSON body with a null dataValue; the pending flag is set as in sendCommand.
     */
    private void sendCommandWithJson(CmdData.Action action, JSONObject json, int flag) {
        cmdState |= flag;
        ThinqApiService.getInstance().sendControlRequest(this, deviceId,
                action.ctrlKey, action.command, null, json, flag);
    }

    /**
     * Requests device status; its reply on "/service/devices/%s" is what loads deviceData and the
     * spec in onResponseSuccess.
     */
    private void unsubscribeDevice() {
        ThinqApiService.getInstance().requestDeviceStatus(this, deviceId);
    }

    private void sendControlKey(String key) {
        ThinqApiService.getInstance().requestDeviceStatusWithData(this, deviceId, key);
    }

    /**
     * Exact equality, unlike hasFlag, so 768 does not match 256 or 512.
     */
    public boolean matches(int flag, int what) {
        return flag == what;
    }

    public void getHomeGuardTime(int flag) {
        sendCommand(spec.getCmdData().GetHomeGuardTime, flag);
    }

    public void requestCleanTime(int flag) {
        sendCommand(spec.getCmdData().GetCleanTime, flag);
    }

    /**
     * Starts ticking from the server value only if the state still fits (cleaning for 256,
     * MONITORING_DETECTING for 268435456), so a stale reply is ignored. For 512 or 768 it only
     * shows the value without ticking; any other flag is ignored.
     */
    private void updateCleanTime(int type, int cleantime) {
        if (matches(256, type)) {
            if (!isCleaning()) {
                return;
            }
        } else if (matches(268435456, type)) {
            if (!"MONITORING_DETECTING".equals(robotState)) {
                return;
            }

        } else if (matches(512, type) || matches(768, type)) {
            cleanTimer.reset(cleantime);
            return;
        } else {
            return;
        }
        cleanTimer.start(cleantime);
    }

    /**
     * Sends the time query matching the current state; each reply reaches updateCleanTime through
     * handleControlSync.
     */
    public void updateTimerState() {
        if (isCleaning()) {
            requestCleanTime(256);
        } else if ("MONITORING_DETECTING".equals(robotState)) {
            getHomeGuardTime(268435456);
        }
        // On a pause a running timer is stopped and queried with 512, otherwise with 768; both
        // replies show the paused time without ticking.
        if ("PAUSE".equals(robotState)
                || "PAUSE_EDGE".equals(robotState)
                || "PAUSE_ZIGZAG".equals(robotState)
                || "PAUSE_SELECT".equals(robotState)
                || "PAUSE_LEARNING".equals(robotState)) {
            int cmd = 768;
            if (cleanTimer.isRunning()) {
                cmd = 512;
                cleanTimer.stop();
            }
            requestCleanTime(cmd);
        }
        // Charging, homing and standby zero the displayed time.
        if ("CHARGING".equals(robotState) || "HOMING".equals(robotState) || "STANDBY".equals(robotState)){
            cleanTimer.reset(0);
        }
    }

    public void setListener(AgentListener listener) {
        this.listener = listener;
    }

    /**
     * For example with joyState 0x110 (FORWARD_RIGHT), pressing 0x01 clears the right bit and sets
     * left, giving 0x101 (FORWARD_LEFT). Releasing with direction 0 clears all bits, and releasing
     * a button not held changes nothing.
     */
    public void sendJoystick(int direction, boolean press) {

        RkLog.debug(TAG, "sendJoyControl : " + direction + " : " + press);

        // joystick bits: 0x01 left, 0x10 right, 0x100 forward, 0x1000 backward
        if (press) {
            if (direction == 0x01 && hasJoyFlag(0x10)) {
                joyState ^= 0x10;

            } else if (direction == 0x10 && hasJoyFlag(0x01)) {
                joyState ^= 0x01;

            } else if (direction == 0x100 && hasJoyFlag(0x1000)) {
                joyState ^= 0x1000;

            } else if (direction == 0x1000 && hasJoyFlag(0x100)) {
                joyState ^= 0x100;

            }
            joyState |= direction;

        } else {
            if (direction == 0) {
                joyState = 0;

            } else if (hasJoyFlag(direction)) {
                joyState ^= direction;
            }
        }
        // The 10 ms delay lets the handler collapse quick successive changes into the latest
        // state.
        scheduleDirection(toJoyDirection(joyState), 10L);
    }

    /**
     * Always cancels the pending send, so a null direction stops the repeat without sending
     * anything.
     */
    private void scheduleDirection(String direction, long delay) {
        cancelPendingDirection();

        if (!TextUtils.isEmpty(direction)) {
            Message message = new Message();
            message.obj = direction;
            handler.sendMessageDelayed(message, delay);
        }
    }

    public RkDeviceSpec getSpec() {
        return spec;
    }

    public String getRobotState() {
        return robotState;
    }

    public boolean isAvailable() { return available; }

    /**
     * A null Boolean here would throw on unboxing.
     */
    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public void unregisterCallback() {
        // While a connection is in progress the connection stays open.
        MqttManager.getInstance().removeListener(this);
        // The shared connection is closed only when connected and not mid-connect.
        if (MqttManager.getInstance().isConnected() && !MqttManager.getInstance().isConnecting()) {
            MqttManager.getInstance().disconnect();
        }
    }

    /**
     * Sends BACKMOVING with flag 5 (4|1), so a successful reply is treated as a direction command.
     */
    public void sendBackMoving() {
        spec.getCmdData().SetBackMoving.dataValue = "BACKMOVING";

        sequence++;
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("DIRECTION", "BACKMOVING");
            json.put("SEQUENCE", String.valueOf(sequence));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommandWithJson(spec.getCmdData().SetBackMoving, json, 5);
    }

    public void logState() {
        RkLog.error(TAG, "RKCmdAgent{" +
                "curState='" + robotState + '\'' +
                ", curRepeat=" + repeat +
                ", curTurbo=" + turbo +
                ", curLight=" + light +
                ", curReserve=" + reserve +
                ", curSmartTurbo=" + smartTurbo +
                ", curMode='" + mode + '\'' +
                ", curBatt='" + battery + '\'' +
                '}');
    }

    /**
     * Prefixes the level, so "LOW" becomes "WATER_SUPPLY_LOW" with flag 32; HIGH uses 48, which is
     * 16|32.
     */
    public void setWaterSupplyLevel(String extra) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("WATER_SUPPLY_LEVEL", "WATER_SUPPLY_" + extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int cmd = 0;
        if ("DRY".equals(extra)) {
            cmd = 16;
        } else if ("LOW".equals(extra)) {
            cmd = 32;
        } else if ("HIGH".equals(extra)) {
            cmd = 48;
        }
        sendCommandWithJson(spec.getCmdData().SetWaterSupplyLevel, json, cmd);
        refreshState();
    }

    public String getWaterSupplyLevelValue() {
        return waterSupplyLevel;
    }

    /**
     * Network failures are routed by API path; paths other than these three are only logged.
     */
    @Override
    public void onResponseError(String api, Object data, VolleyError error) {
        RkLog.debug(TAG, ErrorMessageUtils.describeError(api, error));

        if ("/service/devices/%s".equals(api)) {
            if (listener != null){
                listener.onError("error_volley", error);
            }
        } else if ("/service/devices/%s/control-sync".equals(api)) {
            // Clears the failed command's bits so isCommandPending no longer reports it.
            int what = 0;
            if (data != null) {
                what = (int) data;
            }
            if (listener != null){
                listener.onControlFailed("error_volley", what, error);
            }
            clearCmdFlags(what);
        } else if ("/backend/rac/thinqRacAuth".equals(api)) {
            // Auth replies use the fixed flag 16777216 (0x1000000), which is never set in
            // cmdState.
            if (listener != null){
                listener.onControlFailed("error_volley", 16777216, error);
            }
        }
    }

    /**
     * For device status, "0000" stores the result; a camera-locked snapshot stops here with
     * onError("lock_camera") before availability, state or spec are loaded.
     */
    @Override
    public void onResponseSuccess(String api, Object data, Object response) {
        if ("/service/devices/%s".equals(api)) {
            DeviceStatusData deviceStatusData = (DeviceStatusData) response;
            RkLog.debug(TAG, api + " [" + deviceStatusData.getResultCode() + "][" + data + "]");
            if ("0000".equals(deviceStatusData.getResultCode())) {
                deviceData = deviceStatusData.getResult();
                DeviceData.Snapshot snapshot = deviceData.getSnapshot();
                if ("true".equals(snapshot.getCAMERA_LOCK())) {
                    if (listener != null){
                        listener.onError("lock_camera", null);
                    }
                    return;
                }

                String firebaseLogKey = deviceStatusData.getResult().getFirebaseLogKey();
                String manufactureModel = deviceData.getManufacture().getManufactureModel();

                // Analytics is updated and logged only when the log key or the manufacture model
                // differs from the stored one.
                if (!firebaseLogKey.equals(FeatureAnalytics.getFirebaseLogKey())
                        || !manufactureModel.equals(FeatureAnalytics.getManufactureModel())) {
                    FeatureAnalytics.setFirebaseLogKey(firebaseLogKey);
                    FeatureAnalytics.setManufactureModel(manufactureModel);
                    FeatureAnalytics.logFeatureUsed(activity.getApplicationContext(), activity.getClass());
                }

                AppPrefs.getInstance().setRemoteNickName(deviceStatusData.getResult().getAlias());

                Boolean isLocate = "false".equals(snapshot.getHOME_MON().ISSET.isLocate) ?
                        Boolean.FALSE : Boolean.TRUE;
                setAvailable(isLocate);
                updateFromSnapshot();

                // The spec arrives asynchronously by model name; only after it is set does
                // updateTimerState run and command methods become usable.
                CmdManager.getInstance().getControlAction(new CmdCallback() {
                    @Override
                    public void onControlAction(RkDeviceSpec action) {
                        spec = action;
                        if (spec != null) {
                            if (listener != null){
                                listener.onError("0000", null);
                            }
                            updateTimerState();
                        } else {
                            if (listener != null){
                                listener.onError("unknown", null);
                            }
                        }
                    }
                }, deviceStatusData.getResult().getModelName());
            } else {
                if (listener != null){
                    listener.onError(deviceStatusData.getResultCode(), null);
                }
            }
        } else if ("/service/devices/%s/control-sync".equals(api)) {
            handleControlSync(api, data, response);
        } else if ("/backend/rac/thinqRacAuth".equals(api)) {
            ResultData resultData = (ResultData) response;
            if (listener != null){
                listener.onControlFailed(resultData.getResultCode(), 16777216, null);
            }
        }
    }

    public void unsubscribe() {
        unsubscribeDevice();
    }

    /**
     * Registers this listener even when already connected and returns the connection state seen
     * before any connect attempt, so false can mean a connect was just started.
     */
    public boolean connectAndSubscribe() {
        boolean isConnected = MqttManager.getInstance().isConnected();
        MqttManager.getInstance().addListener(this);
        if (!isConnected && !MqttManager.getInstance().isConnecting()) {
            MqttManager.getInstance().connectWithSettings();
        }
        return isConnected;
    }

    /**
     * Also cancels repeating direction sends and stops the timer, so nothing ticks or resends
     * after the screen leaves.
     */
    public void disconnect() {
        unregisterCallback();
        cancelPendingDirection();
        cleanTimer.stop();
    }

    /**
     * Passes the reason string to onStatusUpdate as its second argument.
     */
    @Override
    public void onStateChanged(MqttConnectionState state, String reason) {
        RkLog.debug(TAG, "onStatusChanged() " + state + " : " + reason);

        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null){
                        listener.onStatusUpdate(state, reason);
                    }
                }
            });
        }
    }

    /**
     * State is applied on the calling thread, and the listener is then called on the UI thread
     * unless the activity is finishing.
     */
    @Override
    public void onMessage(String topic, MqttMsgData msgData) {

        RkLog.debug(TAG, "onMessageArrived() " + topic + " : " + msgData.toString());

        // Messages with the flag set are forwarded to the listener but do not change the mirrored
        // state.
        if (!msgData.isFlag()) {
            applyMessage(msgData);
        }

        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null){
                        listener.onMessage(topic, msgData);
                    }
                }
            });
        }
    }
}
