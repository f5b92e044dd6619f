/*
 * Base screen for controlling the device whose id is stored in AppPrefs. It fetches the device
 * state over HTTP, loads the device spec through CmdManager, sends control requests through
 * ThinqApiService and reacts to MQTT messages and connection changes. onResume asks for state when
 * shouldReinitialize holds or no spec is loaded. A successful "extra_init_device_state" response
 * feeds onDeviceData and then requests the spec, first connecting MQTT and deferring the request
 * to onStateChanged if MQTT is not connected. pendingCommand records the last command sent so
 * result codes can be judged against it. Every alert goes through showAlertDialog, which shows a
 * new one only when none is showing. Subclasses override the empty hooks.
 */
package com.misalor.streaming.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.network.cmd.CmdCallback;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.cmd.CmdManager;
import com.misalor.streaming.network.cmd.RkDeviceSpec;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.DeviceStatusData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.network.ThinqApiService;
import com.misalor.streaming.mqtt.MqttListener;
import com.misalor.streaming.mqtt.MqttManager;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.ui.homeguard.location.IsSetItem;
import com.misalor.streaming.ui.homeguard.location.LocationItem;
import com.misalor.streaming.ui.homeguard.location.SetLocationActivity;
import com.misalor.streaming.ui.homeguard.reservation.TimeItem;
import com.misalor.streaming.util.AppUtils;
import com.misalor.streaming.util.FeatureAnalytics;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.dialog.MessageDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It is added as an MQTT listener and registers a local broadcast receiver in onCreate; both are
 * removed again in onDestroy.
 */
public abstract class DeviceControlActivity extends BaseActivity
        implements ActionBarView.ActionListener, CmdCallback, MqttListener {

    private static final String TAG4 = DeviceControlActivity.class.getSimpleName();
    /** 최종 명령의 control 명령을 저장하고 있는 변수 */
    protected ControlCommand pendingCommand;
    /** 기기가 온라인 상태인지 여부 */
    protected boolean deviceOnline;
    /** Device Spec */
    protected RkDeviceSpec deviceSpec;
    /** 최시 Mqtt 메시지의 Sequence No */
    private long lastSequence = 0;
    /** Radish DeviceInfo 를 내려 받아야하는 상태인지 여부 */
    protected boolean awaitingControlAction;
    /**
     * Registered in onCreate for the refresh action; unregisterResultReceiver sets it back to
     * null.
     */
    protected ResultReceiver resultReceiver;
    /**
     * Makes shouldReinitialize true whether or not the screen was paused; onResume clears it only
     * in its else branch.
     */
    protected boolean forceRefresh;
    /**
     * Updated from the snapshot's CAMERA_LOCK in onDeviceData and from the MQTT humidity field;
     * only the exact value "true" sets it.
     */
    protected boolean cameraLocked;

    public DeviceControlActivity() {
        // Starting at NONE means handleResultCode reports nothing until a command has been sent.
        this.pendingCommand = ControlCommand.NONE;
    }

    /**
     * Nothing is shown while paused, when messages is null, or when the screen is finishing. An
     * alert that is already showing wins, and the new one is dropped. messages must hold at least
     * two entries; the first two go to createConfirmDialog.
     */
    private void showAlertDialog(String[] messages, DialogActionListener listener) {
        if (isPaused) return;

        if (messages != null && !isFinishing()) {
            if (alertDialog != null && alertDialog.isShowing()) {
                return;
            }
            alertDialog = (MessageDialog) DialogFactory.createConfirmDialog(this, messages[0], messages[1], listener, false);
            alertDialog.show();
        }
    }

    protected void onDeviceData(DeviceData deviceData) {
        RkLog.info(TAG4, "########## onDeviceStatus() deviceData : " + deviceData);
        // Anything other than the exact string "false", including null, counts as online.
        deviceOnline = !"false".equals(deviceData.getOnline());

        // 격리 상태 체크
        DeviceData.Snapshot snapshot = deviceData.getSnapshot();
        if (snapshot != null) {
            final String camera_lock = snapshot.getCAMERA_LOCK();
            // A missing or empty CAMERA_LOCK keeps the previous value; any value other than "true"
            // clears the lock.
            if (!TextUtils.isEmpty(camera_lock)) {
                cameraLocked = "true".equals(camera_lock);
            }
        }
    }

    protected void onStatusUpdated() {

    }

    protected void showErrorFromCode(String errorCode) {
        // The mapped code goes through showResultErrorDialog, so its listener rules apply to
        // device errors as well.
        final String code = ErrorMessageUtils.mapRobotErrorCode(errorCode);
        showResultErrorDialog(code);
    }

    protected void sendControlCommand(CmdData.Action action, ControlCommand command, boolean isLoading) {
        // The action's dataValue is sent as cmdKey, and no extra is sent.
        sendCommand(action.ctrlKey, action.command, action.dataValue, null, command, isLoading);
    }

    protected void sendCommand(String ctrlKey, String cmd, String cmdKey, Object extra, ControlCommand command, boolean isLoading) {
        if (isLoading) {
            showLoadingDialog(true);
        }
        // Set before the request so that replies and MQTT results that follow are judged against
        // this command; NONE sends an empty value.
        pendingCommand = command;
        String deviceId = AppPrefs.getInstance().getDeviceId();
        ThinqApiService.getInstance().sendControlRequest(this, deviceId, ctrlKey, cmd, cmdKey, extra, command.getValue());
    }

    protected void sendCommandWithExtra(CmdData.Action action, Object extra, ControlCommand command, boolean isLoading) {
        if (isLoading) {
            showLoadingDialog(true);
        }
        // Same bookkeeping as sendCommand, but through buildFileListRequest, with the extra and no
        // cmdKey.
        pendingCommand = command;
        String deviceId = AppPrefs.getInstance().getDeviceId();
        ThinqApiService.getInstance().buildFileListRequest(this, deviceId, action.ctrlKey, action.command, extra,  command.getValue());
    }

    protected void onDeviceResult(boolean isSuccess, MqttMsgData mqttMsgData) {

    }

    protected void requestDeviceStatus2(Object obj) {
        RkLog.info(TAG4, "########## requestDeviceStatus() extra : " + obj);
        final String deviceId = AppPrefs.getInstance().getDeviceId();
        // obj travels as the request extra; onResponseSuccess acts only when it equals
        // "extra_init_device_state".
        ThinqApiService.getInstance().requestDeviceStatusWithData(this, deviceId, obj);
    }

    protected void handleResultCode(String resultCode) {
        if (isPaused) {
            return;
        }

        // Reports only when a command is pending and the code is not "0000". For example, pending
        // StartCamera with "7513" becomes "error_camerastart_7513", which gets no closing
        // listener. pendingCommand is not reset here.
        if (pendingCommand != ControlCommand.NONE && !"0000".equals(resultCode)) {
            if (pendingCommand == ControlCommand.StartCamera && "7513".equals(resultCode)) {
                resultCode = "error_camerastart_7513";
            }
            showResultErrorDialog(resultCode);
        }
    }

    protected void handleFailure(String errorCode) {
        if (isPaused) {
            return;
        }

        // The current alert is dismissed first because showAlertDialog would otherwise keep it and
        // drop this error.
        hideLoadingDialog();
        dismissAlertDialog();
        showResultErrorDialog(errorCode);
    }

    public void startCameraDelayed() {
        // The loading dialog is shown now, so the delayed send passes isLoading false. After 2500
        // ms StartCamera goes out with the stored URI as cmdKey, reading deviceSpec when the
        // Runnable runs.
        showLoadingDialog(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCommand(deviceSpec.getCmdData().StartCamera.ctrlKey, deviceSpec.getCmdData().StartCamera.command,
                        AppPrefs.getInstance().getThinqRacUri(), null, ControlCommand.StartCamera, false);
            }
        }, 2500);
    }

    /**
     * Takes the device data another screen broadcasts (sendRefreshBroadcast2). Only a paused
     * screen takes it: the sender, which is not paused, would otherwise send it again.
     */
    private class ResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceData deviceData = intent.getParcelableExtra("key_device_data");
            if (isPaused && deviceData != null) {
                onDeviceData(deviceData);
            }
        }
    }

    /**
     * Called when the device goes offline, just before the "offline" dialog: the alert showing is
     * dropped, since showAlertDialog keeps the first one. Screens with more to stop override it.
     */
    protected void handleOffline() {
        dismissAlertDialog();
    }

    /**
     * Nulling the field makes a second call, for example from onDestroy, a no-op.
     */
    protected void unregisterResultReceiver() {
        if (this.resultReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.resultReceiver);
            this.resultReceiver = null;
        }
    }

    @Override
    protected void dismissAlertDialog() {
        // Clearing the reference lets showAlertDialog create the next alert.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    protected DialogActionListener createErrorListener(final String resultCode) {
        return new DialogActionListener() {
            @Override
            public void onDialogAction(int dialogType, int id, Object payload) {
                // In debug mode no dialog action closes the screen.
                if (AppConfig.getInstance().debugMode) { return; }

                // Every other code closes the screen, including a null code from network errors.
                if (!"error_camerastart_7513".equals(resultCode) && !"0111".equals(resultCode)) {
                    finish();
                }
            }
        };
    }

    @Override
    public void onStateChanged(MqttListener.MqttConnectionState state, String resultMsgInJson) {
        RkLog.info(TAG4, "########## onMQTTStatusChanged() state : " + state + " , msg : " + resultMsgInJson);
        // awaitingControlAction is set in onResponseSuccess when MQTT was down. It is cleared
        // after one request, so later reconnects do not request the spec again.
        if (awaitingControlAction && state == MqttListener.MqttConnectionState.Connected) {
            final String deviceModel = AppPrefs.getInstance().getModelName();
            CmdManager.getInstance().getControlAction(this, deviceModel);
            awaitingControlAction = false;
        } else if (state == MqttListener.MqttConnectionState.Fail || state == MqttListener.MqttConnectionState.ConnectionLost) {
            hideLoadingDialog();

            if (!ErrorMessageUtils.isNetworkAvailable(getApplicationContext())) {
                showNetworkErrorDialog(new VolleyError());
            }
        }
    }

    @Override
    public void finish() {
        // Without a network, AppUtils.finishAffinity runs before the normal finish.
        if (!ErrorMessageUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.finishAffinity(this);
        }
        super.finish();
    }

    @Override
    protected void showNetworkErrorDialog(VolleyError volleyError) {
        showErrorDialog2(volleyError, createErrorListener(null));
    }

    @Override
    protected void showErrorDialog2(VolleyError volleyError, DialogActionListener dialoglistener) {
        RkLog.debug(TAG4, "showErrorDialog() error : " + volleyError + " , listener : " + dialoglistener);
        showAlertDialog(ErrorMessageUtils.getConnectionErrorMessages(this, volleyError), dialoglistener);
    }

    @Override
    protected void showResultErrorDialog(String resultCode) {
        DialogActionListener listener = null;
        // Null or empty codes, codes starting with "75", and the camera-start code get no
        // listener, so the dialog leaves the screen open. For example, "7513" gets null, while
        // "0111" gets a listener that also does not finish.
        if (!TextUtils.isEmpty(resultCode) && !resultCode.startsWith("75") && !resultCode.equals("error_camerastart_7513")) {
            listener = createErrorListener(resultCode);
        }
        showResultCodeDialog(resultCode, listener);
    }

    @Override
    protected void showResultCodeDialog(String resultCode, DialogActionListener dialoglistener) {
        RkLog.debug(TAG4, "showErrorDialog() resultCode : " + resultCode + " , listener : " + dialoglistener);
        // In debug mode every result dialog uses createErrorListener, which returns at once, so
        // dialog actions do nothing.
        if (AppConfig.getInstance().debugMode) {
            showAlertDialog(ErrorMessageUtils.getErrorMessages(this, resultCode), createErrorListener(resultCode));
        } else {
            showAlertDialog(ErrorMessageUtils.getErrorMessages(this, resultCode), dialoglistener);
        }
    }

    @Override
    public void onMessage(String topic, MqttMsgData mqttMsgData) {
        // "false" in any letter case ends handling here after hiding the loading dialog.
        if ("false".equalsIgnoreCase(mqttMsgData.getAirQuality())) {
            hideLoadingDialog();
            return;
        }
        // Messages that arrive before a spec is loaded are dropped, settings included.
        if (deviceSpec == null) {
            return;
        }

        final MqttMsgData.HomeguardSetting setting = mqttMsgData.getSetting();
        if (setting != null) {
            if (!TextUtils.isEmpty(setting.label)) {
                onInfoReceived(setting.label);
            }
            if (setting.time != null) {
                onTimeItemReceived(setting.time);
            }
            if (setting.location != null) {
                onLocationItemReceived(setting.location);
            }
            if (setting.isSet != null) {
                onIsSetItemReceived(setting.isSet);
            }
        }

        // 이전보다 오래된 메시지가 오면 기기 상태를 다시 요청
        if (!TextUtils.isEmpty(mqttMsgData.getTimestamp())) {
            // A timestamp that is not a number makes parseLong throw.
            long seq = Long.parseLong(mqttMsgData.getTimestamp());
            // A lastSequence of 0 accepts any first value, and equal values pass. For example,
            // with last 120 and incoming 100, lastSequence becomes 100, the state is requested
            // again without a loading dialog, and the rest is skipped.
            if (lastSequence != 0 && lastSequence > seq) {
                RkLog.debug(TAG4, "inverse");
                lastSequence = seq;
                requestDeviceState(false);
                return;
            }
            lastSequence = seq;
        }

        // The route carries the result code. On "0000" the loading dialog is left for
        // onDeviceResult to handle; any other code hides it after handleResultCode has reported
        // it.
        if (mqttMsgData.isFlag()) {
            handleResultCode(mqttMsgData.getRoute());
            if (!"0000".equals(mqttMsgData.getRoute())) {
                hideLoadingDialog();
            }
            onDeviceResult("0000".equals(mqttMsgData.getRoute()), mqttMsgData);
        }
        // Shown for every message that carries an emergency state, subject to showAlertDialog
        // keeping an alert already on screen.
        if (!TextUtils.isEmpty(mqttMsgData.getEmergencyState())) {
            showErrorFromCode(mqttMsgData.getEmergencyState());
        }

        // 격리 상태 체크
        if (!TextUtils.isEmpty(mqttMsgData.getHumidity())) {
            // onStatusUpdated runs only when this field is present, whatever its value.
            cameraLocked = "true".equals(mqttMsgData.getHumidity());
            onStatusUpdated();
        }
    }

    protected void onInfoReceived(String msgInfo) {

    }

    /** Parameter setting 후, String setting Msg를 전달해야 하는 parameter가 있는 경우 override */
    protected void onTimeItemReceived(TimeItem timeItem) {

    }

    /** Parameter setting 후, String setting Msg를 전달해야 하는 parameter가 있는 경우 override */
    protected void onLocationItemReceived(LocationItem locationItem) {

    }

    /** Parameter setting 후, String setting Msg를 전달해야 하는 parameter가 있는 경우 override */
    protected void onIsSetItemReceived(IsSetItem isSetItem) {

    }

    @Override
    public void onControlAction(RkDeviceSpec deviceSpec) {
        // A null spec shows the "unknown" error; that code is non-empty and does not start with
        // "75", so its listener closes the screen outside debug mode.
        if (isFinishing()) { return; }

        RkLog.info(TAG4, "########## onControlAction() deviceSpec : " + deviceSpec);
        this.deviceSpec = deviceSpec;

        if (deviceSpec == null) {
            showResultErrorDialog("unknown");
            hideLoadingDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes any spec CmdManager already holds; when it is null, onResume requests the device
        // state, which leads to a new spec.
        deviceSpec = CmdManager.getInstance().getDeviceSpec();
        MqttManager.getInstance().addListener(this);
        resultReceiver = new ResultReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("com.misalor.streaming.action.local_broadcast_refresh"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MqttManager.getInstance().removeListener(this);
        unregisterResultReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        isPaused = true;
        // Only CmdManager's copy is cleared; this screen keeps its own deviceSpec field.
        CmdManager.getInstance().clearDeviceSpec();
    }

    @Override
    public void onResponseError(String url, Object extra, VolleyError error) {
        super.onResponseError(url, extra, error);

        // Any error for this URL key shows the network dialog, whatever the extra.
        if ("/service/devices/%s".equals(url)) {
            showNetworkErrorDialog(error);
            hideLoadingDialog();
        }
    }

    @Override
    public void onResponseSuccess(String url, Object extra, Object response) {
        super.onResponseSuccess(url, extra, response);

        // Other extras for the same URL are left to the superclass.
        if ("/service/devices/%s".equals(url) && "extra_init_device_state".equals(extra)) {
            final DeviceStatusData deviceData = (DeviceStatusData) response;
            if ("0000".equals(deviceData.getResultCode())) {
                final DeviceData result = deviceData.getResult();
                onDeviceData(result);

                final String deviceModel = deviceData.getResult().getModelName();
                final String deviceNickName = deviceData.getResult().getAlias();
                // The model name is stored only when none is saved yet; the spec request below
                // still uses this response's model.
                if (TextUtils.isEmpty(AppPrefs.getInstance().getModelName())) {
                    AppPrefs.getInstance().setModelName(deviceModel);
                }
                // app analytics
                final String firebaseLogKey = deviceData.getResult().getFirebaseLogKey();
                final String manufactureModel = result.getManufacture().getManufactureModel();
                // Usage is logged only when the log key or the manufacture model differs from the
                // stored pair, so a repeated refresh of the same device logs once.
                if (!firebaseLogKey.equals(FeatureAnalytics.getFirebaseLogKey()) || !manufactureModel.equals(FeatureAnalytics.getManufactureModel())) {
                    FeatureAnalytics.setFirebaseLogKey(firebaseLogKey);
                    FeatureAnalytics.setManufactureModel(manufactureModel);
                    FeatureAnalytics.logFeatureUsed(getApplicationContext(), this.getClass());
                }
                AppPrefs.getInstance().setRemoteNickName(deviceNickName);

                // Radish 의 명려어들을 구성하기 위해 기기정보(deviceSpec)를 불러오기 위한 부분
                if (isMqttConnected()) {
                    // When MQTT is connected the spec is requested now; otherwise the flag defers
                    // the request to the Connected state in onStateChanged.
                    CmdManager.getInstance().getControlAction(this, deviceModel);
                } else {
                    awaitingControlAction = true;
                    connectMqtt();
                }
            } else {
                showResultErrorDialog(deviceData.getResultCode());
                hideLoadingDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        // BaseActivity.onResume clears isPaused, which is read below.
        boolean wasPaused = isPaused;
        super.onResume();
        isPaused = wasPaused;
        RkLog.debug(TAG4, "this.getClass().getSimpleName() : " + this.getClass().getSimpleName());

        // A paused screen returning when shouldReinitialize holds shows the terms dialog and stays
        // marked paused, unless it is SetLocationActivity, matched by simple class name. Otherwise
        // the state is requested if reinitializing or if no spec is loaded, and both flags are
        // cleared.
        if (isPaused && shouldReinitialize() && !this.getClass().getSimpleName().equals(SetLocationActivity.class.getSimpleName())) {
            hideLoadingDialog();
            AppUtils.showTermsDialog(this);
        } else {
            if (shouldReinitialize() || deviceSpec == null) {
                requestDeviceState(true);
            }
            forceRefresh = false;
            isPaused = false;
        }

    }

    protected void connectMqtt() {
        // MQTT 연결
        MqttManager.getInstance().connectWithSettings();
    }

    /**
     * A null map returns null, and an empty map returns an empty object. Values are put as they
     * are, and a JSONException from any put discards the whole result and returns null.
     */
    protected JSONObject mapToJson(Map<String, Object> data) {
        JSONObject jsonObject = null;
        try {
            if (data != null) {
                jsonObject = new JSONObject();
                for (String val : data.keySet()) {
                    jsonObject.put(val, data.get(val));
                }
            }
        } catch (JSONException e) {
            RkLog.error(TAG4, e.getMessage());
            return null;
        }
        return jsonObject;
    }

    protected void disconnectMqtt() {
        MqttManager.getInstance().disconnect();
    }

    /**
     * Each value equals its constant's name except NONE, which is empty; getValue is what the
     * control requests send.
     */
    public enum ControlCommand {

        NONE(""),
        StartHomeGuard("StartHomeGuard"),
        StopHomeGuard("StopHomeGuard"),
        GetHomeGuardTime("GetHomeGuardTime"),
        CreateHomeTailorMap("CreateHomeTailorMap"),
        GetHomeTailorMap("GetHomeTailorMap"),
        GetHomeGuardReserveInfo("GetHomeGuardReserveInfo"),
        SetHomeGuardReserveInfo("SetHomeGuardReserveInfo"),
        SetCycle("SetCycle"),
        GetPhotoList("GetPhotoList"),
        GetPhotoByIndex("GetPhotoByIndex"),
        GetRecentPhoto("GetRecentPhoto"),
        SetPhotoDeleteByIndex("SetPhotoDeleteByIndex"),
        IsSetHomeGuardPosition("IsSetHomeGuardPosition"),
        AddHomeGuardLocation("AddHomeGuardLocation"),
        EditHomeGuardLocation("EditHomeGuardLocation"),
        DeleteHomeGuardLocation("DeleteHomeGuardLocation"),
        PauseHomeGuardPosition("PauseHomeGuardPosition"),
        CancelHomeGuardPosition("CancelHomeGuardPosition"),
        SaveHomeGuardPosition("SaveHomeGuardPosition"),
        SetHomeGuardLocation("SetHomeGuardLocation"),
        SetHomeGuardMultiLocation("SetHomeGuardMultiLocation"),
        SetMotionDetection("SetMotionDetection"),
        SetJoyControl("SetJoyControl"),
        GetCleanWorkingTime("GetCleanWorkingTime"),
        GetCleanPauseTime("GetCleanPauseTime"),
        StartCamera("StartCamera"),
        StopCamera("StopCamera"),
        SetHoming("SetHoming");

        public String value;

        ControlCommand(String command) {
            this.value = command;
        }

        public String getValue() {
            return this.value;
        }
    }

    protected void requestDeviceState(boolean isLoading) {
        if (isLoading) {
            showLoadingDialog(true);
        }
        // The alert is dismissed first so that a failure dialog from this request can be shown.
        dismissAlertDialog();
        // 기기 정보를 내려받음 --> onDeviceData 으로 callback
        requestDeviceStatus2("extra_init_device_state");
    }

    protected boolean isMqttConnected() {
        return MqttManager.getInstance().isConnected();
    }

    protected boolean shouldReinitialize() {
        // The tracker state stays RETURNED_TO_FOREGROUND until a second activity starts, so
        // several paused screens resuming in turn can each see it.
        return (isPaused && ForegroundTracker.getInstance().isReturnedToForeground()) || forceRefresh;
    }

}
