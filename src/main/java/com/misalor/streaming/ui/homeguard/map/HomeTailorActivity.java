/*
 * Shows the robot's live camera stream beside a floor map on which the user places, edits and
 * deletes home-guard positions, and lets the user drive the robot with a joystick. On create, the
 * map points and station data come from the intent. It then either asks for device state (start
 * type "PM") or starts the stream and map request at once; onControlAction repeats both once the
 * device is reported ready. Map requests, position commands and joystick moves go out through the
 * base class's sendCommand and sendControlCommand, and their replies come back in onDeviceResult
 * according to pendingCommand, which is reset to NONE after each handled result. Map data arrives
 * as numbered packets gathered in packetBuffer until complete, and the stream is a RacSession
 * whose local URL is played by FfmpegPlayer, both torn down together by releaseStreaming.
 */
package com.misalor.streaming.ui.homeguard.map;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lge.ffplayer.link.StreamerError;
import com.lge.ffplayer.link.StreamerState;
import com.lge.octopus.tentacles.lte.util.NetworkUtil;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogDismissListener;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.rac.RacSession;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.mqtt.MqttListener;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.cmd.RkDeviceSpec;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.FileData;
import com.misalor.streaming.network.http.data.HometailorData;
import com.misalor.streaming.network.http.data.LocateData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.ui.custom.CommandBottomButton;
import com.misalor.streaming.ui.homeguard.HomeGuardActivity;
import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;
import com.misalor.streaming.ui.homeguard.location.LocationItem;
import com.misalor.streaming.ui.view.JoystickView;
import com.misalor.streaming.util.AppUtils;
import com.misalor.streaming.util.HmacSigner;
import player.presentation.FfmpegPlayer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener, map callback (onAction) and joystick listener, so every user
 * input on this screen is routed through the methods below.
 */
public class HomeTailorActivity extends DeviceControlActivity implements View.OnClickListener, HomeTailorMapView.LocationCallback, JoystickView.JoystickListener {
    private static final String TAG = HomeTailorActivity.class.getSimpleName();

    private VideoGestureLayout gestureLayout;
    private JoystickView joystickView;
    private HomeTailorMapView mapView;
    private CommandBottomButton saveButton;
    private View streamView, newDrawView, rotateView, saveLayout, downScaleView, movingNoticeView;
    private TextView descriptionView;
    /**
     * Read from the intent; "PM" sends startup through requestDeviceState and makes finish
     * relaunch HomeGuardActivity.
     */
    private String startType;
    /**
     * Set when the user confirms a deletion, then used in onDeviceResult to remove that point once
     * the robot reports success.
     */
    private String pendingDeleteIndex;
    /**
     * isRacConnecting is set in startRacStream and cleared on PLAYING or a session error,
     * isVideoConnected is set on PLAYING, and reconnectStream reads both; isLocateSetPending is
     * raised by onDeviceData and consumed by onControlAction; isMovingNoticeShown mirrors the
     * moving notice and is checked on back.
     */
    private boolean isRacConnecting, isVideoConnected, isLocateSetPending, isMovingNoticeShown;
    /**
     * Model of the last command the stream session reported sending; a device result with the same
     * model is treated as that command's reply rather than as a map or position result.
     */
    private String pendingErrorCode;
    private FfmpegPlayer playerController;
    private RacSession streamController;
    /**
     * Holds map packets at position PACKET_INDEX - 1 and is cleared at the start of every map
     * request.
     */
    private List<FileData> packetBuffer = new ArrayList<>();
    /**
     * Never reset, so releaseStreaming tears the player and session down only once.
     */
    private boolean isReleased = false;
    /**
     * Set just before the help guide opens and cleared on resume, so that pause alone does not
     * tear the screen down.
     */
    private boolean isGuideOpening = false;

    // Repeats the joystick direction (0: right, 1: forward, 2: left) every 4 seconds while held
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing the queue first keeps a single repeat chain alive, so a new direction
            // replaces the previous one instead of running beside it.
            removePendingMessages();
            switch (msg.what) {
                case 1:
                    sendJoyCommand("FORWARD");
                    break;
                case 0:
                    sendJoyCommand("RIGHT");
                    break;
                case 2:
                    sendJoyCommand("LEFT");
                    break;
                default:
                    break;
            }
            // Reschedules even for a value outside 0 to 2, which then sends nothing; the chain
            // ends only when stopJoyMove or onDestroy clears the queue.
            sendJoyMessageDelayed(msg.what, 4000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must exist before initFromIntent fills the map view and starts the stream on the
        // player attached here.
        initViews();
        initFromIntent();
    }

    @Override
    protected void onDestroy() {
        // Queued joystick repeats are dropped so no further commands are sent after the screen is
        // gone.
        gestureLayout.saveStreamPivot();
        removePendingMessages();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The guide has returned, so a later pause away from this screen is again treated as
        // leaving.
        isGuideOpening = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen without finishing, other than to open the help guide, tears down
        // streaming and closes the whole task, so the stream is not left running in the background.
        if (!isFinishing() && !isGuideOpening) {
            releaseStreaming();
            AppUtils.finishAffinity(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_new_draw:
                showCreateMapDialog();
                break;
            case R.id.iv_rotate:
                mapView.rotateMap();
                break;
            case R.id.btn_save:
                sendControlCommand(deviceSpec.getCmdData().SaveHomeGuardPosition, ControlCommand.SaveHomeGuardPosition, true);
                break;
            case R.id.iv_down_scale:
                // Animates the stream panel's scale to 0.2, the same target onBackPressed uses.
                gestureLayout.animateScale(0.2F);
                break;
        }
    }

    @Override
    public void onDirectionChanged(boolean pressed, int direction) {
        RkLog.debug(TAG, "onDirectionChanged() pressed : " + pressed + ", direction : " + direction);
        // A direction of -1 is handled as a release even while pressed, so the robot gets RELEASE
        // rather than a move.
        if (pressed && direction != -1) {
            startJoyMove(direction);
        } else {
            stopJoyMove(direction);
        }
    }

    // 0: point placed, 1: change selected point, 2: delete point, 4: point limit exceeded
    @Override
    public void onAction(int action, Object... args) {
        switch (action) {
            case 0:
                // Save and joystick stay disabled while the robot moves; onLocationItemReceived
                // turns them back on when the robot reports its new position.
                setControlsEnabled(false);

                if (mapView.getMode() == HomeTailorMapView.MapMode.EDIT) {
                    // args holds the tapped x and y as Float; in EDIT mode the selected point's
                    // index goes along so the robot moves that point instead of adding one.
                    sendLocationCommand("EDIT", (Float) args[0], (Float) args[1], mapView.getSelectedLocationIndex());
                } else {
                    sendLocationCommand("ADD", (Float) args[0], (Float) args[1],"");
                }

                // Also disables the action bar's right buttons until the move is reported or
                // fails.
                setMovingNoticeVisible(true);
                break;

            case 1:
                showChangeLocationDialog((String ) args[0]);
                break;
            case 2:
                showDeleteLocationDialog((String ) args[0]);
                break;
            case 4:
                showExceedLimitDialog();
                break;
        }
    }

    @Override
    public void onControlAction(RkDeviceSpec spec) {
        super.onControlAction(spec);

        // Nothing is started for an offline device, a missing spec or a locked camera; only the
        // loading dialog is dismissed.
        if (!deviceOnline || deviceSpec == null || cameraLocked) {
            hideLoadingDialog();
            return;
        }

        // A locate result seen in onDeviceData is answered here, once the device is ready for
        // control.
        if (isLocateSetPending) {
            requestLocateSet();
        }

        // reconnectStream returns false when a connection is in progress or already playing; in
        // that case the existing player is resumed instead.
        if (!reconnectStream()) {
            playerController.resume2();
        }

        if (!AppConfig.getInstance().useDemoMap) {
            requestMapData();
        } else {
            loadDemoStation();
        }
    }

    private void requestMapData() {
        // Cleared before the null check so packets from an earlier transfer can never be joined
        // with a new one.
        packetBuffer.clear();

        if (deviceSpec == null) {
            return;
        }

        sendControlCommand(deviceSpec.getCmdData().GetHomeTailorMap, ControlCommand.GetHomeTailorMap, true);
    }

    private void sendJoyCommand(String param) {
        if (deviceSpec == null) {
            return;
        }

        final CmdData.Action setJoy = deviceSpec.getCmdData().SetJoy;
        // Joystick moves carry their direction as a plain parameter with no JSON body.
        sendCommand(setJoy.ctrlKey, setJoy.command, param, null, ControlCommand.SetJoyControl, false);
    }

    private void requestLocateSet() {
        RkLog.debug(TAG, "requestLocateSet");

        if (deviceSpec == null) {
            return;
        }

        sendControlCommand(deviceSpec.getCmdData().IsSetHomeGuardPosition, ControlCommand.IsSetHomeGuardPosition, false);
        // Cleared after sending so one locate result produces a single request.
        isLocateSetPending = false;
    }

    /**
     * Only DELETE sets finishRecord; an unknown action leaves command at NONE but still sends its
     * TYPE.
     */
    private void sendLocationCommand(String action, float x, float y, String index) {
        boolean finishRecord = false;
        ControlCommand command = ControlCommand.NONE;
        if ("ADD".equals(action)) {
            command = ControlCommand.AddHomeGuardLocation;
            finishRecord = false;
        } else if ("EDIT".equals(action)) {
            command = ControlCommand.EditHomeGuardLocation;
            finishRecord = false;
        } else if ("DELETE".equals(action)) {
            command = ControlCommand.DeleteHomeGuardLocation;
            finishRecord = true;
        }
        final CmdData.Action setHomeGuardLocation = deviceSpec.getCmdData().SetHomeGuardMultiLocation;

        // For example EDIT at (1.5, 2.0) on index "3" gives TYPE "EDIT", X "1.5", Y "2.0" and
        // INDEX "3"; ADD drops INDEX and DELETE drops X and Y, so the -1 coordinates passed for
        // deletion are never sent.
        Map<String, Object> map = new HashMap<>();
        map.put("TYPE", action);
        if ("ADD".equals(action) || "EDIT".equals(action)) {
            map.put("X", String.valueOf(x));
            map.put("Y", String.valueOf(y));
        }
        if ("EDIT".equals(action) || "DELETE".equals(action)) {
            map.put("INDEX", String.valueOf(index));
        }

        sendCommand(setHomeGuardLocation.ctrlKey, setHomeGuardLocation.command, null, mapToJson(map), command, finishRecord);
    }

    @Override
    public void onBackPressed() {
        // While gestureLayout reports not zoomed, back only animates the scale to 0.2 and goes no
        // further.
        if (!gestureLayout.isZoomed()) {
            gestureLayout.animateScale(0.2F);
            return;
        }

        // Back from EDIT or DELETE mode returns to NORMAL; only in NORMAL mode can back leave the
        // screen.
        switch (mapView.getMode()) {
            case EDIT:
            case DELETE:
                showNormalMode();
                break;
            default:
                // An enabled save button or a visible moving notice means a position change has
                // not been saved, so the user must confirm before leaving.
                if (saveButton.isEnabled() || isMovingNoticeShown) {
                    showUnsavedChangesDialog(new DialogActionListener() {
                        @Override
                        public void onDialogAction(int action, int which, Object data) {
                            // As in the other dialogs here, which equal to 3 is the proceeding
                            // path; the robot is told to cancel the position before the screen
                            // closes.
                            if (which == 3) {
                                sendControlCommand(deviceSpec.getCmdData().CancelHomeGuardPosition, ControlCommand.CancelHomeGuardPosition, false);
                                finish();
                            }
                        }
                    });
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDeviceData(DeviceData deviceData) {
        super.onDeviceData(deviceData);

        // Every offline report ends in a dialog whose dismissal closes the screen.
        if (!deviceOnline) {
            hideLoadingDialog();
            handleOffline();
            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int action, int which, Object data) {
                    finish();
                }
            });
            return;
        }

        DeviceData.Snapshot snapshot = deviceData.getSnapshot();
        HometailorData hometailorData = snapshot.getHometailorData();
        DeviceData.HomeMon monData = snapshot.getHOME_MON();

        // The same snapshot data serves as both the station marker and the robot's pose until a
        // newer position arrives.
        mapView.setStationData(hometailorData);
        mapView.setRobokingData(hometailorData);

        ArrayList<LocateData> locations = monData.getSortLOCATE();
        // If any entry carries a Result, the list is not drawn; instead the request is deferred to
        // the next onControlAction and the device data is flagged with "Y".
        if (hasLocateResult(locations)) {
            isLocateSetPending = true;
            deviceData.setIsRequestLocateSet("Y");
        } else {
            mapView.setLocationPointList(locations);
        }

        sendRefreshBroadcast2(deviceData);

        // A locked camera leaves nothing to control, so the dialog closes the screen when
        // dismissed.
        if (cameraLocked) {
            showCameraInactiveDialog(new DialogActionListener() {
                @Override
                public void onDialogAction(int action, int which, Object data) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDeviceResult(boolean online, MqttMsgData mqttMsgData) {
        super.onDeviceResult(online, mqttMsgData);

        // Failed HTTP control requests report a result without a message
        String route = mqttMsgData != null ? mqttMsgData.getRoute() : null;
        // A result whose model matches pendingErrorCode answers the stream session's own command:
        // route "0000" lets the session continue, "7513" stops it and is mapped to its own message
        // key, and any other route is shown and closes the screen. Returning here leaves
        // pendingCommand untouched.
        if (mqttMsgData != null && !TextUtils.isEmpty(mqttMsgData.getModel()) && mqttMsgData.getModel().equals(pendingErrorCode)) {
            pendingErrorCode = null;
            if ("0000".equals(route)) {
                streamController.requestSession();
            } else {
                if ("7513".equals(route)) {
                    streamController.setStopped(true);
                    route = "error_camerastart_7513";
                }

                showResultCodeDialog(route, new DialogActionListener() {
                    @Override
                    public void onDialogAction(int action, int which, Object data) {
                        finish();
                    }
                });
            }
            return;
        }

        switch (pendingCommand) {
            case GetHomeTailorMap:
                // The command stays pending until the last packet of the map has arrived.
                if (online && !handleMapPacket(mqttMsgData)) {
                    return;
                }
                break;
            case AddHomeGuardLocation:
            case EditHomeGuardLocation:
                // On failure the screen goes back to normal mode and hides the notice; on success
                // nothing changes here, and the notice stays until onLocationItemReceived or a map
                // load hides it.
                if (!online) {
                    showNormalMode();
                    setMovingNoticeVisible(false);
                }
                break;
            case DeleteHomeGuardLocation:
                if (online) {
                    // The point is removed by the index saved when the deletion was confirmed, and
                    // the result sent back to the caller says whether any points remain.
                    mapView.removeLocationPoint(pendingDeleteIndex);
                    showToastText(getString(R.string.rk_term_position_deleted_s));
                    showNormalMode();
                    setLocateResult(mapView.getLocationPointSize() > 0 ? true : false);
                }
                break;
            case CreateHomeTailorMap:
                if (online) {
                    // Streaming stops before AppUtils.launchNutsApp is called so the stream is not
                    // left running.
                    stopStreaming();
                    AppUtils.launchNutsApp(this, true);
                }
                break;
            default:
                break;
        }
        // Reset so a later result is not mistaken for the reply to this command.
        pendingCommand = ControlCommand.NONE;
    }

    @Override
    public void onMessage(String topic, MqttMsgData mqttMsgData) {
        super.onMessage(topic, mqttMsgData);

        // A getAirQuality value of "false", in any letter case, is handled the same as the device
        // going offline.
        if ("false".equalsIgnoreCase(mqttMsgData.getAirQuality())) {
            hideLoadingDialog();
            handleOffline();
            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int action, int which, Object data) {
                    finish();
                }
            });
            return;
        }

        if (mqttMsgData.isFlag()) {
            hideLoadingDialog();
        }

        // A non-empty summary goes to onMonLocateConfirm and a non-empty detail to
        // onMonLocateCancel, each with true only for "OK" in any case.
        MqttMsgData.HomeguardSetting setting = mqttMsgData.getSetting();
        if (setting != null) {
            if (!TextUtils.isEmpty(setting.summary)) {
                onMonLocateConfirm("OK".equalsIgnoreCase(setting.summary));
            }

            if (!TextUtils.isEmpty(setting.detail)) {
                onMonLocateCancel("OK".equalsIgnoreCase(setting.detail));
            }
        }
    }

    @Override
    public void onStateChanged(MqttListener.MqttConnectionState state, String message) {
        super.onStateChanged(state, message);

        // Both a failed connection and a lost connection are reported as offline and close the
        // screen.
        if (state == MqttListener.MqttConnectionState.Fail || state == MqttListener.MqttConnectionState.ConnectionLost) {
            hideLoadingDialog();
            handleOffline();
            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int action, int which, Object data) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onResponseError(String tag, Object data, VolleyError error) {
        super.onResponseError(tag, data, error);

        // The tag is the unformatted path template; a failed control request is sent through
        // onDeviceResult with no message so the pending command gets its failure handling and is
        // reset.
        if ("/service/devices/%s/control-sync".equals(tag)) {
            onDeviceResult(false, null);
        }
        hideLoadingDialog();
        showNetworkErrorDialog(error);
    }

    @Override
    public void onResponseSuccess(String tag, Object data, Object ret) {
        super.onResponseSuccess(tag, data, ret);

        if ("/service/devices/%s/control-sync".equals(tag)) {
            ControlData controlData = (ControlData) ret;
            final String resultCode = controlData.getResultCode();
            // A response that arrives but carries a code other than "0000" is handled as a
            // failure, and its code is shown.
            if (!"0000".equals(resultCode)) {
                onDeviceResult(false, null);
                showResultErrorDialog(resultCode);
                hideLoadingDialog();
            }
        }
    }

    @Override
    protected void onStatusUpdated() {
        if (cameraLocked) {
            showCameraInactiveDialog(new DialogActionListener() {
                @Override
                public void onDialogAction(int action, int which, Object data) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void showErrorFromCode(String resultCode) {
        // Robot error codes are mapped through ErrorMessageUtils before the dialog looks them up.
        showResultCodeDialog(ErrorMessageUtils.mapRobotErrorCode(resultCode), new DialogActionListener() {
            @Override
            public void onDialogAction(int action, int which, Object data) {
                finish();
            }
        });
    }

    @Override
    protected void handleResultCode(String resultCode) {
        // Codes are ignored while paused, on success, and while a stream command's reply is
        // awaited, since onDeviceResult reports that one itself.
        if (isPaused) {
            return;
        }

        if ("0000".equals(resultCode)) {
            return;
        }

        if (!TextUtils.isEmpty(pendingErrorCode)) {
            return;
        }

        showResultCodeDialog(resultCode, new DialogActionListener() {
            @Override
            public void onDialogAction(int action, int which, Object data) {
                finish();
            }
        });
    }

    protected void onMonLocateConfirm(boolean result) {
        RkLog.debug(TAG, "onMonLocateConfirm() result : " + result);
        if (result) {
            mapView.saveLocationPoint();

            // The mode is read before showNormalMode resets it, so the toast matches what was
            // saved; DELETE mode shows no toast.
            switch (mapView.getMode()) {
                case NORMAL:
                    showToastText(getString(R.string.rk_term_homeguard_pos_saved_s));
                    break;
                case EDIT:
                    showToastText(getString(R.string.rk_term_position_edited_s));
                    break;
                default:
                    break;
            }

            showNormalMode();

            // The position is saved, so save and joystick stay disabled until the next move.
            setControlsEnabled(false);

            setLocateResult(true);
        }
    }

    /**
     * The robot reports the position it moved to: it becomes the robot's pose on the map, and the
     * move can now be saved or adjusted with the joystick.
     */
    @Override
    protected void onLocationItemReceived(LocationItem item) {
        // The reported X, Y and Theta are copied unchanged into a pose object for the map view.
        HometailorData pose = new HometailorData();
        pose.setX(item.X);
        pose.setY(item.Y);
        pose.setTheta(item.Theta);
        mapView.setRobokingData(pose);
        setMovingNoticeVisible(false);
        setControlsEnabled(true);
    }

    /**
     * Only logs; a cancel result changes nothing on screen.
     */
    protected void onMonLocateCancel(boolean result) {
        RkLog.debug(TAG, "onMonLocateCancel() result : " + result);
    }

    protected void stopStreaming() {
        releaseStreaming();
    }

    private void initViews() {
        setContentView(R.layout.activity_hometailor);
        // The second right-hand button starts disabled; showNormalMode and setMovingNoticeVisible
        // enable it only when at least one point exists.
        actionBar.setModeWithTitleRes(ActionBarView.ActionBarMode.BACK_TITLE_DELETE_HELP, R.string.rk_term_homeguard_position_w);
        actionBar.setEnabledBtnRightSecond(false);

        gestureLayout = findViewById(R.id.scale_panel);
        streamView = findViewById(R.id.stream_view);
        mapView = findViewById(R.id.map);
        mapView.setCallback(this);
        joystickView = findViewById(R.id.v_control);
        // Joystick and save stay disabled until the robot reports a position.
        joystickView.setEnabled(false);
        newDrawView = findViewById(R.id.iv_new_draw);
        rotateView = findViewById(R.id.iv_rotate);
        saveLayout = findViewById(R.id.v_btn_save);
        saveButton = findViewById(R.id.btn_save);
        setControlsEnabled(false);

        downScaleView = findViewById(R.id.iv_down_scale);

        descriptionView = findViewById(R.id.tv_descr);
        movingNoticeView = findViewById(R.id.v_moving_noti);

        newDrawView.setOnClickListener(this);
        rotateView.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        downScaleView.setOnClickListener(this);

        // The gesture layout fades, moves and shadows these views as it scales the stream panel.
        gestureLayout.setAlphaView(findViewById(R.id.v_bg_top), joystickView);
        gestureLayout.setStreamPanelView(findViewById(R.id.v_stream_panel));
        gestureLayout.setFrameView(findViewById(R.id.v_video_frame));
        gestureLayout.setShadowView(findViewById(R.id.v_video_shadow));

        // The player gets its source later, when the session's preview has started and
        // onStreamUrlReady is called.
        playerController = new FfmpegPlayer(this);
        playerController.attachView(streamView);
        playerController.setListener(new PlayerCallbacks());

        streamController = new RacSession(this);
        streamController.setCallback(new StreamCallbacks());

        joystickView.setListener(this);
    }

    private void initFromIntent() {
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

        // The guide is skipped when an accessibility service is on or the user opted out;
        // dismissing it does nothing here.
        if (!am.isEnabled() && !AppPrefs.getInstance().isHomeguardGuideNotShowAgain()) {
            DialogFactory.createLocationGuideDialog(this, new DialogDismissListener() {
                @Override
                public void onDialogDismissed(int which) {

                }
            }, false).show();
        }

        Intent intent = getIntent();
        if (intent != null) {
            startType = intent.getStringExtra("key_start_type");
            // With no such extras the map view receives null for points and station.
            ArrayList<LocateData> points = intent.getParcelableArrayListExtra("key_locate_list");
            HometailorData stationData = intent.getParcelableExtra("key_hometailor_data");

            mapView.setLocationPointList(points);
            mapView.setStationData(stationData);
            mapView.setRobokingData(stationData);
        }

        // A "PM" start waits for device state, and onControlAction then starts stream and map;
        // otherwise both start now, though connectStream does nothing until deviceSpec is set.
        if ("PM".equals(startType)) {
            requestDeviceState(true);
        } else {
            connectStream();
            if (!AppConfig.getInstance().useDemoMap) {
                requestMapData();
            } else {
                loadDemoStation();
            }
        }
    }

    private void showNormalMode() {
        actionBar.setModeWithTitleRes(ActionBarView.ActionBarMode.BACK_TITLE_DELETE_HELP, R.string.rk_term_homeguard_position_w);
        // The second button is enabled only when at least one point exists.
        actionBar.setEnabledBtnRightSecond(mapView.getLocationPointSize() > 0);
        mapView.setMode(HomeTailorMapView.MapMode.NORMAL);
        descriptionView.setText(R.string.rk_term_position_desc_s);
        setVideoLayoutVisible(true);
        setNewDrawVisible(true);
        setSaveVisible(true);
    }

    private void showExceedLimitDialog() {
        DialogFactory.createConfirmDialogByResId(this, R.string.rk_term_exceed_reg_w, R.string.rk_term_exceed_homeguard_position_s, null, true).show();
    }

    private void setNewDrawVisible(boolean isShown) {
        newDrawView.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    private void setSaveVisible(boolean isShown) {
        saveLayout.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    private void setVideoLayoutVisible(boolean isVisible) {
        gestureLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setMovingNoticeVisible(boolean isShown) {
        // While the robot moves, both right buttons are disabled, and the second one stays
        // disabled afterwards when there are no points.
        movingNoticeView.setVisibility(isShown ? View.VISIBLE : View.GONE);
        actionBar.setEnabledBtnRight(!isShown);
        actionBar.setEnabledBtnRightSecond(!isShown && mapView.getLocationPointSize() > 0);
        isMovingNoticeShown = isShown;
    }

    private void setControlsEnabled(boolean isEnabled) {
        saveButton.setEnabled(isEnabled);
        joystickView.setEnabled(isEnabled);
    }

    private void startJoyMove(int direction) {
        // A zero delay sends the first command at once; holding forward for 9 seconds sends
        // FORWARD at 0, 4 and 8 seconds, then RELEASE on let-go.
        sendJoyMessageDelayed(direction, 0);
    }

    private void stopJoyMove(int direction) {
        // The queue is cleared before RELEASE so no repeat can follow it; the direction argument
        // is not used.
        removePendingMessages();
        sendJoyCommand("RELEASE");
    }

    private void sendJoyMessageDelayed(int what, long delayMillis) {
        Message msg = new Message();
        msg.what = what;

        handler.sendMessageDelayed(msg, delayMillis);
    }

    private void removePendingMessages() {
        // A null token removes every queued message and callback on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    private void releaseStreaming() {
        // Called from pause, finish and every streaming error path, so repeated calls must be
        // harmless; only the first one destroys the player and releases the session.
        if (!isReleased) {
            isReleased = true;
            playerController.destroy();
            streamController.release();
        }
    }

    /**
     * Returns true only when a new connection was started.
     */
    private boolean reconnectStream() {
        RkLog.error(TAG, "====>   reconnectRac() : mConnectingRAC = " + isRacConnecting + " , mConnectedVideo = " + isVideoConnected);
        if (isRacConnecting || isVideoConnected) {
            return false;
        }

        connectStream();
        return true;
    }

    private void connectStream() {
        if (deviceSpec == null) {
            return;
        }

        // The stored remote nickname is passed as the cameraIp argument.
        startRacStream(AppPrefs.getInstance().getRemoteNickName(), deviceSpec.getCmdData());
    }

    private void startRacStream(String cameraIp, CmdData cmdData) {
        // Set before the session starts so reconnectStream does not begin a second connection
        // while this one is pending.
        isRacConnecting = true;

        String rkId = AppPrefs.getInstance().getClientId();
        String ruuid = AppPrefs.getInstance().getEmpToken();
        String deviceId = AppPrefs.getInstance().getDeviceId();
        streamController.startSession(true, rkId, ruuid, deviceId, cameraIp, cmdData);
    }

    private void onStreamUrlReady(String url) {
        // A URL that arrives while the screen is closing is ignored so the player is not started
        // again.
        if (isFinishing()) {
            return;
        }

        playerController.setSource(url);
    }

    @Override
    public void finish() {
        // A "PM" start returns to HomeGuardActivity in a fresh task that clears the current one.
        if ("PM".equals(startType)) {
            Intent intent = new Intent(this, HomeGuardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // Every way out through finish releases the stream.
        releaseStreaming();

        super.finish();
    }

    // 0: back, 1: help, 2: delete
    @Override
    public void onActionEvent(int action) {
        switch (action) {
            case 0:
                onBackPressed();
                break;
            case 2:
                // Delete mode hides the video, new-map and save controls so only the map is used
                // for selection; back returns to normal mode.
                actionBar.setModeWithTitleRes(ActionBarView.ActionBarMode.BACK_TITLE, R.string.rk_term_position_delete_w);
                mapView.setMode(HomeTailorMapView.MapMode.DELETE);
                descriptionView.setText(R.string.rk_term_select_delete_position_s);
                setVideoLayoutVisible(false);
                setNewDrawVisible(false);
                setSaveVisible(false);
                break;
            case 1:
                openGuideDetail();
                break;
        }
    }

    /**
     * Moves the connection flags on player state changes and turns a timeout or error into a
     * failure dialog.
     */
    private class PlayerCallbacks implements FfmpegPlayer.Listener {
        @Override
        public void onStateChanged(StreamerState state) {
            RkLog.debug(TAG, "onStateChanged : " + state);
            switch (state) {
                case PLAYING:
                    // Playback has started, so the session timeout is cancelled and the connection
                    // counts as established.
                    streamController.cancelTimeout();
                    isRacConnecting = false;
                    isVideoConnected = true;
                    break;
                case TIMEOUT:
                    handleFailure("error_streaming_timeout");
                    releaseStreaming();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFps(float fps) {

        }

        @Override
        public void onError(StreamerError error) {
            RkLog.debug(TAG, "onActionError : " + error);
            handleFailure("error_streaming");
        }

        @Override
        public void onVideoSize2(int width, int height) {

        }
    }

    /**
     * Drives the stream session: it manages the timeout, builds the playback URL, records the last
     * command model and turns errors into failure dialogs.
     */
    private class StreamCallbacks implements RacSession.Callback {
        @Override
        public void onCommandAvailable(boolean isAvailable) {

        }

        @Override
        public void onStreamingStarted() {
            // Cancelling first keeps a single pending timeout when streaming starts again.
            streamController.cancelTimeout();
            streamController.scheduleTimeout();
        }

        @Override
        public void onPreviewStarted(String socketName, int maxConnectCount, String url) {
            String localUrl = String.format("udp://%s:%d", NetworkUtil.getLocalIpAddress(), maxConnectCount);

            onStreamUrlReady(localUrl);
        }

        @Override
        public void onRemoteError(String errorCode) {
            streamController.cancelTimeout();
            showResultErrorDialog(errorCode);
            releaseStreaming();
        }

        @Override
        public void onSendCommand(int sizePendingCmd, String model) {
            // Stored so onDeviceResult and handleResultCode can recognise this command's reply.
            pendingErrorCode = model;
        }

        @Override
        public void onNetworkChanged(boolean isWifi) {
            // Warns that the stream is now using mobile data.
            if (!isWifi)
            showToastText(getString(R.string.rk_toast_homeview_data_fee_notice_s));
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            RkLog.debug(TAG, "RacAgentCallback onFail() errorCode= " + errorCode + " , message =" + errorMessage);
            isRacConnecting = false;
            isVideoConnected = false;
            streamController.cancelTimeout();

            // Error code -10 is reported as a timeout; every other code gets the generic streaming
            // error.
            if (errorCode == -10) {
                handleFailure("error_streaming_timeout");
            } else {
                handleFailure("error_streaming");
            }

            releaseStreaming();
        }
    }
    /**
     * Returns -1 for null or non-numeric text, which callers treat as a missing packet number; "3"
     * gives 3 and "" gives -1.
     */
    private int parseIntOrDefault(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    private boolean hasLocateResult(ArrayList<LocateData> sortLOCATE) {
        // Null or empty lists count as having no result.
        if (sortLOCATE == null || sortLOCATE.isEmpty()) {
            return false;
        }
        for (LocateData locate : sortLOCATE) {
            if (locate.Result != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reassembles the map sent over several MQTT messages. Each packet carries a 1-based
     * PACKET_INDEX and the total PACKET_NUM, so packet n is stored at buffer position n-1. The
     * DATA strings are joined in buffer order and Base64-decoded once. For example, with
     * PACKET_NUM "3", packets "1", "2" and "3" land at positions 0, 1 and 2, and decoding runs
     * once all three have arrived, in any order. Returns true once the map is complete.
     */
    private boolean handleMapPacket(MqttMsgData mqttMsgData) {
        // A message without a file part is ignored and counts as incomplete, so the map command
        // stays pending.
        if (mqttMsgData.getFile() != null) {
            FileData fileData = mqttMsgData.getFile();
            RkLog.debug(TAG, "PACKET_INDEX : " + fileData.getPACKET_INDEX());
            int index = parseIntOrDefault(fileData.getPACKET_INDEX());
            if (index > 0) {
                // Empty slots are padded so a packet can be placed at its position in any order,
                // and a repeated packet replaces the earlier copy.
                while (packetBuffer.size() < index) {
                    packetBuffer.add(null);
                }
                packetBuffer.set(index - 1, fileData);
            } else {
                // A packet whose index is missing or not positive is appended after the existing
                // slots.
                packetBuffer.add(fileData);
            }
            // The map is complete once every position up to PACKET_NUM holds a packet.
            int total = parseIntOrDefault(fileData.getPACKET_NUM());
            // The total comes from the newest packet; an unreadable PACKET_NUM gives -1, and the
            // map never completes.
            if (total > 0 && packetBuffer.size() >= total && !packetBuffer.subList(0, total).contains(null)) {
                StringBuffer sb = new StringBuffer();
                for (FileData data : packetBuffer.subList(0, total)) {
                    sb.append(data.getDATA());
                }
                onMapBytesLoaded(HmacSigner.decodeBase64(sb.toString()));
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a finished map and returns the screen to normal mode, the same steps MapLoadTask
     * takes for demo data.
     */
    private void onMapBytesLoaded(byte[] mapByteData) {
        mapView.setMapByteData(mapByteData);

        showNormalMode();

        setMovingNoticeVisible(false);

        hideLoadingDialog();
    }

    /**
     * Each call replaces the earlier result, so the caller sees only the latest state.
     */
    private void setLocateResult(boolean isResult) {
        Intent intent = new Intent();
        intent.putExtra("key_is_location_position", isResult);
        setResult(RESULT_OK, intent);
    }

    private void showChangeLocationDialog(final String index) {
        RkLog.debug(TAG, "showChangeLocationDialog() index : " + index);

        DialogFactory.createOptionDialog(this, R.string.rk_term_position_change_w,
                getString(R.string.rk_term_position_change_s),
                R.string.rk_button_cancel_w,
                R.string.rk_term_change_w,
                new DialogActionListener() {
                    @Override
                    public void onDialogAction(int action, int which, Object data) {
                        // Confirming enters EDIT mode, where the next tap on the map sends an EDIT
                        // for the selected point; cancelling clears the selection.
                        if (which == 3) {
                            actionBar.setModeWithTitleRes(ActionBarView.ActionBarMode.BACK_TITLE, R.string.rk_term_position_change_w);
                            mapView.setMode(HomeTailorMapView.MapMode.EDIT);
                            descriptionView.setText(R.string.rk_term_position_select_desc_s);
                            setNewDrawVisible(false);
                            setControlsEnabled(false);
                        } else {
                            mapView.clearSelection();
                        }
                    }
                }, true).show();
    }

    private void showDeleteLocationDialog(final String index) {
        RkLog.debug(TAG, "showDeleteLocationDialog() index : " + index);

        DialogFactory.createOptionDialog(this, R.string.rk_term_position_delete_w,
                getString(R.string.rk_term_position_delete_s),
                R.string.rk_button_cancel_w,
                R.string.rk_term_delete_w,
                new DialogActionListener() {
                    @Override
                    public void onDialogAction(int action, int which, Object data) {
                        if (which == 3) {
                            // The index is kept for onDeviceResult, which removes the point only
                            // after the robot confirms.
                            pendingDeleteIndex = index;
                            sendLocationCommand("DELETE", -1, -1, index);
                        }
                    }
                }, true).show();
    }

    private void openGuideDetail() {
        Intent intent = new Intent(this, GuideDetailActivity.class);
        // Index 2 selects the guide page opened from this screen, and the flag is set before
        // starting so onPause does not tear the screen down.
        intent.putExtra("key_guide_index", 2);
        isGuideOpening = true;
        startActivity(intent);
    }

    private void showCreateMapDialog() {
        DialogFactory.createMapDialog(this, new DialogActionListener() {
            @Override
            public void onDialogAction(int action, int which, Object data) {
                if (which == 3) {
                    // The reply is handled under CreateHomeTailorMap in onDeviceResult, which
                    // stops streaming on success.
                    final CmdData.Action createHomeTailorMap = deviceSpec.getCmdData().CreateHomeTailorMap;
                    Map<String, Object> map = new HashMap<>();
                    map.put("CMD", "CREATE_MAP");
                    sendCommand(createHomeTailorMap.ctrlKey, createHomeTailorMap.command, null, mapToJson(map), ControlCommand.CreateHomeTailorMap, true);
                }
            }
        }, true).show();
    }

    private void showUnsavedChangesDialog(DialogActionListener listener) {
        DialogFactory.createCancelConfirmDialog(this, null, getString(R.string.rk_term_not_save_changed_data_s), listener, true).show();
    }

    private void loadDemoStation() {
        // Fixed station values serve as both station and robot pose, while the map bytes load off
        // the main thread.
        HometailorData data = new HometailorData();
        data.setConfirmedMap("2");
        data.setCmd("Station");
        data.setX("1000");
        data.setY("3000");
        data.setTheta("0");
        mapView.setStationData(data);
        mapView.setRobokingData(data);
        HomeTailorActivity.MapLoadTask task = new HomeTailorActivity.MapLoadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private byte[] loadFloorMapAsset() {
        // The buffer is sized from available() and filled with one read; any exception is printed
        // and null is returned, and that null then goes to setMapByteData.
        byte[] tmpBytes = null;
        try {
            InputStream is = getAssets().open("FloorMap3.dat");
            tmpBytes = new byte[is.available()];
            is.read(tmpBytes);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmpBytes;
    }

    /**
     * The constructor runs on the caller's thread and shows the loading dialog, doInBackground
     * reads the asset on the pool, and onPostExecute applies it on the main thread.
     */
    class MapLoadTask extends AsyncTask<Void, Void, byte[]> {

        public MapLoadTask() {
            showLoadingDialog(true);
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            return loadFloorMapAsset();
        }

        @Override
        protected void onPostExecute(byte[] result) {
            super.onPostExecute(result);
            mapView.setMapByteData(result);
            showNormalMode();
            setMovingNoticeVisible(false);
            hideLoadingDialog();
        }
    }
}
