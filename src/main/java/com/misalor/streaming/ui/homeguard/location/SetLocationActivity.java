/*
 * Lets the user place a robot's home guard position on a map while watching its camera stream,
 * nudge the robot with left and right joystick buttons, and then save or discard the position.
 * onCreate resets the positioning prefs, reads the video URL and size from the intent, builds the
 * player and the RacSession, inflates the views and starts the connection. The stream is started
 * once a device spec and an MQTT connection are both present. MQTT messages, device data and HTTP
 * responses keep robotState current, and robotState decides whether the joystick, save and help
 * buttons work. Failure paths show a result-code dialog whose action calls finish, and finish
 * sends the user back to HomeGuardActivity.
 */
package com.misalor.streaming.ui.homeguard.location;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import com.android.volley.VolleyError;
import com.lge.ffplayer.link.StreamerError;
import com.lge.ffplayer.link.StreamerState;
import com.lge.octopus.tentacles.lte.util.NetworkUtil;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.binding.SetLocationBaseBinding;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.rac.RacSession;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.cmd.CmdManager;
import com.misalor.streaming.network.cmd.RkDeviceSpec;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.DeviceStatusData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.network.ThinqApiService;
import com.misalor.streaming.mqtt.MqttListener;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.ui.base.UpdateChecker;
import com.misalor.streaming.ui.homeguard.HomeGuardActivity;
import com.misalor.streaming.ui.view.JoystickView;
import com.misalor.streaming.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import player.presentation.FfmpegPlayer;

/**
 * The map view reports taps through onEvent and the joystick view through onDirectionChanged, and
 * both become device commands sent through the base class's sendCommand.
 */
public class SetLocationActivity extends DeviceControlActivity implements View.OnClickListener, SetLocationView.LocationCallback, JoystickView.JoystickListener {
    private static final String TAG = SetLocationActivity.class.getSimpleName();

    private SetLocationView mapView;
    private FfmpegPlayer player;
    private View saveSection;
    private Button saveButton;
    private Button cancelButton;

    /**
     * True only when the intent's key_start_type extra equals "HG_SL". In that case onCreate also
     * starts an update check.
     */
    private boolean fromHomeGuard = true;
    /**
     * One-shot guard for stopStreaming. Nothing in this class sets it back to false, so after the
     * first stop onResume shows the offline dialog instead of reconnecting.
     */
    private boolean stopped = false;
    /**
     * Last robot state taken from MQTT messages or device data. "CHARGING" blocks joystick moves,
     * disables save and clears the map.
     */
    private String robotState;
    /**
     * Set when a move-to-location command is sent and cleared on pause, or when the robot reports
     * CHARGING. In the CHARGING case the loading dialog is also hidden.
     */
    private boolean moving = false;
    private RacSession racAgent;
    /**
     * Data model string reported by RacSession.onSendCommand. onDeviceResult matches a reply's
     * model against it to spot the answer to the session's own command, and while it is set
     * handleResultCode shows no dialog.
     */
    private String pendingErrorCode;
    private View mainView;
    private View streamView;
    private Toast toast2, errorToast;
    private View videoSection;
    /**
     * True from startVideoStream until the player reaches PLAYING, the session reports an error,
     * or the activity stops. It keeps initConnection, reconnectRac and onStateChanged from
     * starting a second session.
     */
    private boolean connectingRac;
    private boolean connectedVideo;
    /**
     * Set by the player's error callback. onPause then stops streaming and finishes instead of
     * merely marking the screen paused.
     */
    private boolean playerError = false;
    private ImageButton leftButton, rightButton;
    private boolean paused;
    /**
     * Set in onStop, so the next onResume shows the terms dialog instead of re-arming the session
     * timeout.
     */
    private boolean wasStopped;
    private boolean guideShown;
    /**
     * Cooldown flag. For 500 ms after a release, joystick touches and presses are ignored.
     */
    private boolean joyBusy = false;
    private Handler joyBusyHandler;
    /**
     * Last pose drawn on the map. Starting at Float.MIN_VALUE means the first received pose is
     * drawn unless it equals exactly that value.
     */
    private Float lastX, lastY, lastTheta;
    /**
     * Each message's what field is a direction code: 0 is right, 1 is forward, 2 is left.
     */
    private Handler joyHandler;
    /**
     * Incremented before every joystick command, so each command carries a new SEQUENCE value
     * starting at 1.
     */
    private int joySequence;
    /**
     * Stream source, taken from the intent or built in onPreviewStarted. While it is non-null,
     * reconnectRac starts no new session.
     */
    private String videoUrl;
    /**
     * Largest screen size seen so far. onConfigurationChanged rebuilds the views only when either
     * dimension grows past these values.
     */
    private int screenHeightDp;
    private int screenWidthDp;
    /**
     * Defaults to 864 by 480 from the intent, and is replaced by the size the player reports.
     */
    private int videoWidth;
    private int videoHeight;
    Resources resources;

    /**
     * Both handlers are created with the no-argument Handler constructor, so they deliver on the
     * looper of the thread that constructs the activity.
     */
    public SetLocationActivity() {
        this.joyBusyHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Ends the 500 ms cooldown started in onJoyReleased.
                SetLocationActivity.this.joyBusy = false;
            }
        };
        this.lastX = Float.MIN_VALUE;
        this.lastY = Float.MIN_VALUE;
        this.lastTheta = Float.MIN_VALUE;
        // Repeats the joystick direction command while a direction is held
        this.joyHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Clearing the queue first ensures at most one repeat is pending.
                SetLocationActivity.this.cancelJoyMessages();
                switch (message.what) {

                    case 0:
                        SetLocationActivity.this.sendJoyDirection("RIGHT");
                        break;
                    case 1:
                        SetLocationActivity.this.sendJoyDirection("FORWARD");
                        break;
                    case 2:
                        SetLocationActivity.this.sendJoyDirection("LEFT");
                        break;
                }
                // Reposts the same direction code 3500 ms later. Holding a button therefore
                // resends the command every 3.5 s until onJoyReleased or handleOffline empties the
                // queue.
                SetLocationActivity.this.sendJoyMessage(message.what, 3500);
                return;
            }
        };
    }

    /**
     * Hands the URL text to the player as its source. It is skipped while finishing, or once
     * stopStreaming has set the player to null.
     */
    private void updateStatusText(String text) {
        if (this.isFinishing())
            return;
        if (this.player != null) {
            player.setSource(text);
        }
    }

    /**
     * Hides the video, location and save sections from accessibility while the guide overlay
     * covers them. hideGuide undoes each step, and onBackPressed closes the guide before anything
     * else.
     */
    private void showGuide() {
        videoSection.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        findViewById(R.id.set_location_section).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        saveSection.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE, AppUtils.getLocalizedString(getApplicationContext(), "rk_guide_gug_hgd02_03_1_ui20"));
        findViewById(R.id.location_guide).setVisibility(View.VISIBLE);
        guideShown = true;
    }

    /**
     * Requests the device state, shows the loading dialog except in demo mode, and tries to start
     * the stream. requestStreamConnect does nothing until the spec exists, so onControlAction
     * retries later through reconnectRac.
     */
    private void initConnection() {
        requestDeviceState(false);
        if (!AppConfig.getInstance().isDemo) {
            super.showLoadingDialog(true);
        }

        // The loading announcement is skipped when no loading dialog exists.
        if (this.loadingDialog != null) {
            View loadingDialog = this.loadingDialog.getWindow().getDecorView();
            loadingDialog.announceForAccessibility(AppUtils.getLocalizedString(getApplicationContext(), "RK_ACCESSIBILITY_LOADING"));
        }

        if (!connectingRac) {
            requestStreamConnect();
        }
    }

    /**
     * Sets the stream frame's width to the section height times videoHeight divided by videoWidth,
     * using integer math. For example, a 600 px section with 864x480 video gives 600*480/864 = 333
     * px.
     */
    private void updateVideoScale() {
        RkLog.debug(TAG, "initScale mVideoHeight : " + videoHeight);
        RkLog.debug(TAG, "initScale mVideoWidth : " + videoWidth);
        RkLog.debug(TAG, "initScale mVideoSection.getHeight : " + videoSection.getHeight());
        View fl_stream_view = findViewById(R.id.fl_stream_view);
        // The positive-size check prevents a divide by zero before any video size is known.
        if (fl_stream_view != null && videoHeight > 0 && videoWidth > 0) {
            ViewGroup.LayoutParams layoutParam = fl_stream_view.getLayoutParams();
            layoutParam.width = ((videoSection.getHeight() * videoHeight) / videoWidth);
            fl_stream_view.requestLayout();
        }
    }

    /**
     * Initialize the view controls.
     */
    private void initViews() {
        // Binding sets the whole content view, so calling this again from onConfigurationChanged
        // replaces every view, and every field assigned below must be looked up again.
        SetLocationBaseBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_set_location);
        binding.setActivity(this);
        actionBar.setModeWithTitle(ActionBarView.ActionBarMode.TITLE_HELP, AppUtils.getLocalizedString(getApplicationContext(), "rk_term_homeguard_position_w"));
        actionBar.setButtonDescriptions(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_back"),
                AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_home_guard_position_guide"), "", "");

        this.mainView = findViewById(R.id.main_view);
        this.streamView = findViewById(R.id.stream_view);
        this.mapView = ((SetLocationView) findViewById(R.id.map));
        this.mapView.setCallback(this);
        this.saveSection = findViewById(R.id.v_btn_save);
        this.saveButton = ((Button) findViewById(R.id.btn_save));
        this.cancelButton = ((Button) findViewById(R.id.btn_cancel));
        this.setSaveEnabled(false); //Save button is disabled.
        this.videoSection = findViewById(R.id.video_section);
        // Posting defers the scale update until after layout. Before layout, getHeight returns 0
        // and the frame width would become 0.
        this.videoSection.post(new Runnable() {
            @Override
            public void run() {
                RkLog.debug(SetLocationActivity.TAG, "mVideoSection : " + SetLocationActivity.this.videoSection.getHeight());
                SetLocationActivity.this.updateVideoScale();
            }
        });

        getLayoutInflater();
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        this.leftButton = ((ImageButton) this.findViewById(R.id.home_guard_left));
        this.leftButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                // An empty class name keeps the screen reader from announcing the widget type, so
                // only the localized direction description is read.
                info.setClassName( "");
                info.setContentDescription( AppUtils.getLocalizedString(getApplicationContext(), "@RK_ACCESSIBILITY_JOY_CONTROL_LEFT"));
            }
        });
        this.leftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // During the cooldown the event is passed on untouched. Returning false here, as
                // in every branch, leaves the button's own touch handling in place.
                if (SetLocationActivity.this.joyBusy) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // The left button uses direction code 2, which joyHandler sends as "LEFT".
                        SetLocationActivity.this.onJoyPressed(2);
                        return false;
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        SetLocationActivity.this.onJoyReleased();
                        return false;
                    default:
                        break;
                }

                return false;
            }
        });


        this.rightButton = ((ImageButton) this.findViewById(R.id.home_guard_right));
        this.rightButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setClassName( "");
                info.setContentDescription( AppUtils.getLocalizedString(getApplicationContext(), "@RK_ACCESSIBILITY_JOY_CONTROL_RIGHT"));
            }
        });
        this.rightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (SetLocationActivity.this.joyBusy) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // The right button uses direction code 0, which joyHandler sends as
                        // "RIGHT".
                        SetLocationActivity.this.onJoyPressed(0);
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                        SetLocationActivity.this.onJoyReleased();
                        return false;
                    default:
                        break;
                }
                return false;
            }
        });

        this.videoSection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                // Action 0 is ACTION_DOWN. Any touch on the video shows the direction hint without
                // consuming the event.
                if (action == 0 || action == MotionEvent.ACTION_POINTER_DOWN) {
                    SetLocationActivity.this.showDirectionPopup();
                }
                return false;
            }
        });
        this.streamView = findViewById(R.id.stream_view);
        this.streamView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                    SetLocationActivity.this.showDirectionPopup();
                }
                return false;
            }
        });
        // Re-attaches the player to the freshly inflated stream view. After stopStreaming the
        // player is null and nothing is attached.
        if (this.player != null) {
            this.player.attachView(this.streamView);
        }
    }

    /**
     * The listener receives the pressed button as which. onBackPressed acts only when which is 3.
     */
    private void showDiscardDialog(DialogActionListener listener) {
        Dialog dialog = DialogFactory.createCustomButtonDialog(this, null,
                AppUtils.getLocalizedString(getApplicationContext(), "RK_UX30_POP_DISCARD_CHANGE_S"),
                AppUtils.getLocalizedString(getApplicationContext(), "rk_pop_discard_answer_cancel_ui20_s"),
                AppUtils.getLocalizedString(getApplicationContext(), "rk_pop_discard_answer_discard_ui20_s"),
                listener, true);
        dialog.show();
    }

    /**
     * Starts a session only when none is connecting, no video is connected and no URL is known.
     * Otherwise onControlAction resumes the existing player.
     */
    private boolean reconnectRac() {
        //Returns true if a stream connection was requested.
        RkLog.error(TAG, "====>   reconnectRac() : mConnectingRAC = " + this.connectingRac + " , mConnectedVideo = " + this.connectedVideo);
        if (!this.connectingRac && !this.connectedVideo && this.videoUrl == null) {
            requestStreamConnect();
            return true;
        }
        return false;
    }

    private void showDirectionPopup() {
        showToastText(AppUtils.getLocalizedString(this, "RK_UX30_TERM_DIRECTION_CONTROL_AFTER_POSITIONING_S"));
    }

    /**
     * Runs only once, guarded by stopped. The player is destroyed and detached and then set to
     * null, so later updateStatusText and attach calls skip it. After that the RacSession is
     * released.
     */
    private void stopStreaming() {
        if (this.stopped) {
            return;
        }

        this.stopped = true;
        if (player != null) {
            player.destroy();
            player.setListener(null);
            player = null;
        }

        racAgent.release();
        // A StopCamera control request is built only when the RAC session holds no command after
        // release, and only once the spec has arrived.
        if (!racAgent.hasCommand() && deviceSpec != null) {
            AppPrefs appPrefs = AppPrefs.getInstance();
            ThinqApiService.getInstance().buildControlRequest(null, appPrefs.getDeviceId(), deviceSpec.getCmdData().StopCamera.ctrlKey, deviceSpec.getCmdData().StopCamera.command, null, null);
        }
    }

    /**
     * Offline also drops the RAC timeout and the joystick repeats, so neither raises a second
     * dialog.
     */
    @Override
    protected void handleOffline() {
        super.handleOffline();
        racAgent.cancelTimeout();
        cancelJoyMessages();
    }

    /**
     * A null token removes every queued message, which stops the direction repeat.
     */
    private void cancelJoyMessages() {
        this.joyHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Needs both a spec and an MQTT connection. When either is missing nothing happens, and
     * onStateChanged or onControlAction calls this again.
     */
    private void requestStreamConnect() {
        RkLog.debug(TAG, "mDeviceSpec : " + this.deviceSpec + ", isConnectMQTT() : " + isMqttConnected());
        if (this.deviceSpec == null)
            return;
        if (isMqttConnected()) {
            startVideoStream(AppPrefs.getInstance().getRemoteNickName(), this.deviceSpec.getCmdData());
        }
    }

    /**
     * The first call after start with "RIGHT" sends {"DIRECTION":"RIGHT","SEQUENCE":"1"}. SEQUENCE
     * is sent as a string.
     */
    private void sendJoyDirection(String direction) {
        if (deviceSpec == null) {
            return;
        }

        CmdData.Action action = deviceSpec.getCmdData().SetJoy;
        this.joySequence = (1 + this.joySequence);
        Map<String, Object> stringObjectHashMap = new HashMap<>();
        stringObjectHashMap.put("DIRECTION", direction);
        stringObjectHashMap.put("SEQUENCE", String.valueOf(joySequence));
        JSONObject json = mapToJson(stringObjectHashMap);
        sendCommand(action.ctrlKey, action.command, null, json, ControlCommand.SetJoyControl, false);
    }

    /**
     * onJoyPressed uses a delay of 0 so the first command goes out at once. joyHandler then
     * reschedules it with 3500 ms.
     */
    private void sendJoyMessage(int what, long delayMillis) {
        final Message message = new Message();
        message.what = what;
        this.joyHandler.sendMessageDelayed(message, delayMillis);
    }

    private void setSaveEnabled(boolean enabled) {
        this.saveButton.setEnabled(enabled);
    }

    /**
     * While the robot is charging, a press shows the hint toast instead of moving it.
     */
    private void onJoyPressed(int direction) {
        if (joyBusy) {
            return;
        }

        if ("CHARGING".equals(this.robotState)) {
            showDirectionPopup();
        } else {
            sendJoyMessage(direction, 0);
        }
    }

    /**
     * Restarts the 500 ms cooldown, keeping a single pending clear. Unless the robot is charging,
     * it then stops the repeats and sends "RELEASE". A release arriving during the cooldown sends
     * nothing.
     */
    private void onJoyReleased() {
        if (joyBusy) {
            return;
        }
        this.joyBusyHandler.removeCallbacksAndMessages(null);
        this.joyBusy = true;
        this.joyBusyHandler.sendEmptyMessageDelayed(0, 500);
        if (!"CHARGING".equals(this.robotState)) {
            cancelJoyMessages();
            sendJoyDirection("RELEASE");
        }
    }

    /**
     * Restores the title, the help button's descriptions and accessibility on the sections that
     * showGuide hid.
     */
    private void hideGuide() {
        videoSection.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        findViewById(R.id.set_location_section).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        saveSection.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        actionBar.setModeWithTitle(ActionBarView.ActionBarMode.TITLE_HELP, AppUtils.getLocalizedString(getApplicationContext(), "rk_term_homeguard_position_w"));
        actionBar.setButtonDescriptions(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_back"),
                AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_home_guard_position_guide"), "", "");
        findViewById(R.id.location_guide).setVisibility(View.GONE);
        guideShown = false;
    }

    /**
     * The "CAMERA_LOCK" request body is what onResponseSuccess matches to read the lock state.
     */
    private void lockCamera() {
        requestDeviceStatus2("CAMERA_LOCK");
    }

    /**
     * Skipped in demo mode or without command data. connectingRac is set before the session
     * starts, so triggers that arrive meanwhile do not start a second one.
     */
    private void startVideoStream(String name, CmdData cmdData) {
        if (cmdData == null || AppConfig.getInstance().isDemo) {
            return;
        }
        connectingRac = true;
        AppPrefs appPrefs = AppPrefs.getInstance();
        racAgent.startSession(false,
                appPrefs.getClientId(),
                appPrefs.getEmpToken(),
                appPrefs.getDeviceId(),
                name,
                cmdData);
    }

    @Override
    protected void onLocationItemReceived(LocationItem item) {
        RkLog.debug(TAG, "onMonLocateList() list : " + item);
        // A "false" Result only adds the obstacle toast. The pose is still parsed and drawn.
        if ("false".equals(item.Result)) {
            showToastText(AppUtils.getLocalizedString(getApplicationContext(), "rk_term_move_anymore_due_obstacle_s"));
        }

        // Float.parseFloat throws NumberFormatException on non-numeric text, and the exception
        // propagates out of this method.
        float x = Float.parseFloat(item.X);
        float y = Float.parseFloat(item.Y);
        float theta = Float.parseFloat(item.Theta);
        // The map is redrawn and the move announced only when any of x, y or theta differs from
        // the last pose, so repeated identical reports stay silent.
        if (Float.compare(x, this.lastX) != 0 ||
                Float.compare(y, this.lastY) != 0 ||
                Float.compare(theta, this.lastTheta) != 0) {
            this.mapView.setLocationPointList(item);
            this.lastX = x;
            this.lastY = y;
            this.lastTheta = theta;
            this.mapView.announceForAccessibility(AppUtils.getLocalizedString(getApplicationContext(), "@RK_ACCESSIBILITY_FINISHED_TO_MOVE_LOCATION"));
        }
        // Any location report re-enables save and both joystick buttons, which onEvent disabled
        // while a move was in progress.
        setSaveEnabled(true);
        this.leftButton.setEnabled(true);
        this.rightButton.setEnabled(true);
    }

    /**
     * @see DeviceControlActivity#onDeviceResult(boolean, MqttMsgData)
     */
    @Override
    protected void onDeviceResult(boolean result, MqttMsgData msgData) {
        // The base class handles the result first. Failures return right after, which matters
        // because onResponseError passes a null msgData.
        super.onDeviceResult(result, msgData);

        if (!result) {
            return;
        }

        // The route value is used as the result code, and the model is matched against
        // pendingErrorCode.
        String resultCode = msgData.getRoute();
        if (!TextUtils.isEmpty(msgData.getModel()) && msgData.getModel().equals(pendingErrorCode)) {
            // Cleared so the next result falls through to the pending command handling.
            pendingErrorCode = null;
            // On "0000" the session is asked to continue. Any other code shows a dialog and stops
            // streaming, and "7513" also marks the session stopped and uses the
            // "error_camerastart_7513" message key.
            if ("0000".equals(resultCode)) {
                racAgent.requestSession();
            } else {
                if ("7513".equals(resultCode)) {
                    racAgent.setStopped(true);
                    resultCode = "error_camerastart_7513";
                }
                showResultCodeDialog(resultCode, new DialogActionListener() {
                    @Override
                    public void onDialogAction(int type, int which, Object object) {
                        SetLocationActivity.this.finish();
                    }
                });
                stopStreaming();
            }
            return;
        }

        // Only SaveHomeGuardPosition has a success action: a long toast, then finish.
        switch (pendingCommand) {
            case SaveHomeGuardPosition:
                if (result) {
                    showToastWithDuration(AppUtils.getLocalizedString(getApplicationContext(), "rk_toast_homeguard_pos_saved_but_it_canbe_changed_if_home_move_ui20_s"), Toast.LENGTH_LONG);
                    finish();
                }
                break;
        }

        // Reset after every successful result that is not the session's reply.
        pendingCommand = ControlCommand.NONE;
    }

    @Override
    protected void handleResultCode(String resultCode) {
        if (!this.isPaused && "0000".equals(resultCode) == false) {
            if (TextUtils.isEmpty(this.pendingErrorCode) == false) {
                return;
            }
            showResultCodeDialog(resultCode, new DialogActionListener() {
                @Override
                public void onDialogAction(int type, int which, Object object) {
                    SetLocationActivity.this.finish();
                }
            });
            stopStreaming();
        }
    }

    @Override
    protected void onDialogDismissed() {
        // Closing a dialog always stops the stream, which is a no-op after the first stop.
        stopStreaming();
    }

    @Override
    public void onEvent(int event, Object... args) {
        // Demo mode and a missing spec both ignore map events. The error toast is cancelled first
        // unless demo mode returns early.
        if (AppConfig.getInstance().isDemo) {
            return;
        }

        if (this.errorToast != null) {
            this.errorToast.cancel();
        }
        if (deviceSpec == null) {
            return;
        }
        switch (event) {
            case 0:
                // args hold Float distances, and any other type throws ClassCastException. Values
                // are rounded and Y is negated, so (12.6, 30.2) sends LOCATION "[13,-30]".
                int distRK_X = Math.round((Float) args[0]);
                int distRK_Y = -Math.round((Float) args[1]);
                RkLog.debug(TAG, "distRK_X : " + distRK_X + ", distRK_Y : " + distRK_Y);
                CmdData.Action action = deviceSpec.getCmdData().SetHomeGuardLocation;
                HashMap<String, Object> stringObjectHashMap = new HashMap<>();
                stringObjectHashMap.put("LOCATION", "[" + distRK_X + "," + distRK_Y + "]");
                JSONObject jsonString = mapToJson(stringObjectHashMap);
                sendCommand(action.ctrlKey, action.command, null, jsonString, ControlCommand.SetHomeGuardLocation, true);

                // While the robot moves, save, the help button and the joystick are disabled. The
                // next location report re-enables save and the joystick.
                this.moving = true;
                setSaveEnabled(false);
                actionBar.setEnabledBtnRight(false);
                leftButton.setEnabled(false);
                rightButton.setEnabled(false);
                this.mapView.announceForAccessibility(AppUtils.getLocalizedString(getApplicationContext(), "@RK_ACCESSIBILITY_MOVING_TO_SELECTED_LOCATION"));
                break;

            case 1:
                // Event 1 pauses the move and re-enables save and the joystick at once.
                sendControlCommand(deviceSpec.getCmdData().PauseHomeGuardPosition, ControlCommand.PauseHomeGuardPosition, true);
                this.moving = false;
                setSaveEnabled(true);
                this.leftButton.setEnabled(true);
                this.rightButton.setEnabled(true);
                break;
        }
    }

    @Override
    public void onStateChanged(MqttListener.MqttConnectionState state, String message) {
        RkLog.info(TAG, "########## onMQTTStatusChanged() state : " + state + " , msg : " + message);
        RkLog.debug(TAG, "mConnectingRAC : " + this.connectingRac + ", isInitMQTT : " + awaitingControlAction);
        if (awaitingControlAction && state == MqttListener.MqttConnectionState.Connected) {
            CmdManager.getInstance().getControlAction(this, AppPrefs.getInstance().getModelName());
            awaitingControlAction = false;
            if (!this.connectingRac) {
                if (videoUrl != null) {
                    hideLoadingDialog();
                    if (actionBar != null) {
                        actionBar.requestBarAccessibilityFocus();
                    }
                } else {
                    requestStreamConnect();
                }
            }
        }
        // Fail or ConnectionLost is treated as the device going offline. The user is shown a
        // dialog that finishes the screen.
        if (state == MqttListener.MqttConnectionState.Fail || state == MqttListener.MqttConnectionState.ConnectionLost) {
            hideLoadingDialog();
            handleOffline();
            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int type, int which, Object object) {
                    SetLocationActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void finish() {
        AppPrefs appPrefs = AppPrefs.getInstance();
        appPrefs.setStateHomeguardPositioning(false);
        Intent finishIntent = new Intent(this, HomeGuardActivity.class);
        finishIntent.addFlags(268468224);
        startActivity(finishIntent);
        stopStreaming();
        super.finish();
    }

    @Override
    public void onActionEvent(int type) {
        // Action bar type 0 is the back button and type 1 is the help button that opens the guide.
        switch (type) {
            case 0:
                onBackPressed();
                break;
            case 1:
                showGuide();
                break;
        }
    }

    @Override
    public void onMessage(String topic, MqttMsgData msg) {
        super.onMessage(topic, msg);

        // A getAirQuality value of "false", in any letter case, is handled as offline.
        if ("false".equalsIgnoreCase(msg.getAirQuality())) {
            hideLoadingDialog();
            handleOffline();
            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int type, int which, Object object) {
                    SetLocationActivity.this.finish();
                }
            });
            return;
        }

        // An empty state is ignored and the previous robotState is kept.
        if (!TextUtils.isEmpty(msg.getRobotState())) {
            this.robotState = msg.getRobotState();
            // Entering MONITORING_POSITIONING sets the positioning pref. The loading dialog is
            // hidden only if video is already connected and no session start is in progress.
            if ("MONITORING_POSITIONING".equals(this.robotState)) {
                RkLog.debug(TAG, "STATE_OPTION_MONITORING_POSITIONING");
                AppPrefs.getInstance().setStateHomeguardPositioning(true);
                if (!this.connectingRac && this.connectedVideo) {
                    super.hideLoadingDialog();
                }
            } else {
                AppPrefs appPrefs = AppPrefs.getInstance();
                appPrefs.setStateHomeguardPositioning(false);
            }

            // Only CHARGING enables the help button, and it also disables save and clears the map.
            // A pending move ends there with the loading dialog hidden.
            if ("CHARGING".equals(this.robotState)) {
                actionBar.setEnabledBtnRight(true);
                setSaveEnabled(false);
                mapView.clear();
                if (this.moving) {
                    super.hideLoadingDialog();
                    this.moving = false;
                }
            } else {
                actionBar.setEnabledBtnRight(false);
            }

            // Any state outside the listed ones stops streaming and shows an error dialog that
            // finishes the screen.
            if ("CHARGING".equals(this.robotState) == false && "HOMING".equals(this.robotState) == false &&
                    "RECOVERY_HOMING".equals(this.robotState) == false && "DOCKING".equals(this.robotState) == false &&
                    "BACKMOVING_JOY".equals(this.robotState) == false && "BACKMOVING_INIT".equals(this.robotState) == false &&
                    "MONITORING".equals(this.robotState) == false && "INITAILIZING".equals(this.robotState) == false &&
                    "MONITORING_POSITIONING".equals(this.robotState) == false) {

                stopStreaming();
                Dialog dialog = DialogFactory.createConfirmDialog(this, null, AppUtils.getLocalizedString(getApplicationContext(), "RK_POP_HOMEGUARD_SETLOCATION_ERR_S"), new DialogActionListener() {
                    @Override
                    public void onDialogAction(int i, int i1, Object o) {
                        finish();
                    }
                }, true);
                dialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open guide is closed first. For a known state that is not CHARGING, the discard
        // dialog asks before leaving. Choice 3 sends CancelHomeGuardPosition when a spec exists
        // and then finishes, and a null or CHARGING state finishes at once.
        if (this.guideShown) {
            hideGuide();
        } else {
            if (this.robotState != null && "CHARGING".equals(this.robotState) == false) {
                showDiscardDialog(new DialogActionListener() {
                    @Override
                    public void onDialogAction(int dialogType, int which, Object data) {
                        if (which == 3) {
                            if (deviceSpec != null) {
                                sendControlCommand(deviceSpec.getCmdData().CancelHomeGuardPosition, ControlCommand.CancelHomeGuardPosition, false);
                            }
                            finish();
                        }
                    }
                });
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Cancel works only once a spec exists. Save sends SaveHomeGuardPosition, whose success is
        // handled in onDeviceResult, while a missing spec is shown as offline.
        switch (view.getId()) {
            case R.id.btn_cancel:
                if (deviceSpec != null) {
                    onBackPressed();
                }
                break;
            case R.id.btn_save:
                if (deviceSpec != null) {
                    sendControlCommand(deviceSpec.getCmdData().SaveHomeGuardPosition, ControlCommand.SaveHomeGuardPosition, true);
                } else {
                    hideLoadingDialog();
                    handleOffline();
                    showResultCodeDialog("offline", new DialogActionListener() {
                        @Override
                        public void onDialogAction(int type, int which, Object object) {
                            SetLocationActivity.this.finish();
                        }
                    });
                }
                break;
        }
    }

    /**
     * @see Activity#onConfigurationChanged(Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds only when height or width grows, and stores the new size. Rotating from 360x640
        // to 640x360 grows the width and rebuilds, while shrinking from 640 to 500 in height does
        // not.
        if (newConfig.screenHeightDp > this.screenHeightDp ||
                newConfig.screenWidthDp > this.screenWidthDp) {
            screenHeightDp = newConfig.screenHeightDp;
            screenWidthDp = newConfig.screenWidthDp;
            this.initViews();
            updateStatusText(this.videoUrl);

            // After a rebuild, save is re-enabled only when the robot is not charging, not moving,
            // and the stored list holds exactly 4 items.
            final List<String> list = AppPrefs.getInstance().getLocationItems();
            if ((this.robotState != null && "CHARGING".equals(this.robotState)) ||
                    AppPrefs.getInstance().isRobotCleanerMoving() ||
                    list.size() != 4) {
                setSaveEnabled(false);
            } else {
                setSaveEnabled(true);
            }
        }
    }

    /**
     * @see DeviceControlActivity#onControlAction(RkDeviceSpec)
     */
    @Override
    public void onControlAction(RkDeviceSpec spec) {
        // Runs once the control action and spec arrive. An offline device, missing spec or locked
        // camera just hides the loading dialog. Otherwise a session is started, or an existing
        // player is resumed.
        super.onControlAction(spec);
        if (AppConfig.getInstance().isDemo) {
            hideLoadingDialog();
        }

        if (!deviceOnline || deviceSpec == null || cameraLocked) {//Device unavailable, no spec or camera locked
            hideLoadingDialog();
            return;
        }
        if (!reconnectRac())
            if (this.player != null) {
                this.player.resume2();
            }
    }

    /**
     * Called when the activity is first created
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the player and RacSession are created before initViews, which
        // attaches the player to the view, and before initConnection, which starts the session
        // through racAgent.
        super.onCreate(savedInstanceState);
        AppPrefs appPrefs = AppPrefs.getInstance();
        appPrefs.setRobotCleanerMoving(false);
        List<String> curLocationItems = new ArrayList<>();
        // Starts each visit with an empty location list. onConfigurationChanged needs 4 items
        // before it re-enables save.
        appPrefs.setLocationItems(curLocationItems);
        RkLog.debug(TAG, "getPrefLocationItemData : " + appPrefs.getLocationItems());
        RkLog.debug(TAG, "getPrefLocationItemData.size : " + appPrefs.getLocationItems().size());
        appPrefs.setStateHomeguardPositioning(false);

        Intent intent = getIntent();
        // A null intent counts as not started from home guard.
        this.fromHomeGuard = (intent != null) && ("HG_SL".equals(intent.getStringExtra("key_start_type")));
        if (intent != null) {
            this.videoUrl = intent.getStringExtra("key_video_data");
            this.videoWidth = intent.getIntExtra("key_video_width", 864);
            this.videoHeight = intent.getIntExtra("key_video_height", 480);
        }

        if (this.fromHomeGuard) {
            UpdateChecker.getInstance().setActivity(this);
            UpdateChecker.getInstance().requestLatestVersion();
        }

        setTitle(AppUtils.getLocalizedString(this, "rk_term_homeguard_position_w"));
        resources = getResources();
        if (resources != null) {
            screenWidthDp = resources.getConfiguration().screenWidthDp;
            screenHeightDp = resources.getConfiguration().screenHeightDp;
        }
        // The listener is set before anything can start playback, so errors and state changes
        // reach PlayerCallback.
        this.player = new FfmpegPlayer(this);
        this.player.setListener(new PlayerCallback());

        this.racAgent = new RacSession(this);
        this.racAgent.setCallback(new RacCallback());
        initViews();
        initConnection();
    }

    /**
     * Perform any final cleanup before an activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // Stops the direction repeats. It sends CancelHomeGuardPosition only when the state is
        // known, is neither CHARGING nor HOMING, and a spec exists.
        cancelJoyMessages();
        if (this.robotState != null && "CHARGING".equals(this.robotState) == false
                && "HOMING".equals(this.robotState) == false
                && deviceSpec != null) {

            sendControlCommand(deviceSpec.getCmdData().CancelHomeGuardPosition, ControlCommand.CancelHomeGuardPosition, false);
        }
        AppPrefs appPrefs = AppPrefs.getInstance();
        appPrefs.setStateHomeguardPositioning(false);
        super.onDestroy();
    }

    /**
     * activity is going to the background
     */
    @Override
    protected void onPause() {
        RkLog.debug(TAG, "onPause : " + isFinishing());
        super.onPause();
        if (this.toast2 != null) {
            this.toast2.cancel();
            this.toast2 = null;
        }
        if (this.errorToast != null) {
            this.errorToast.cancel();
        }
        // When not finishing, a previous player error stops streaming and finishes, and otherwise
        // the screen is just marked paused. The session timeout is cancelled in every case.
        if (!isFinishing()) {
            if (playerError) {
                stopStreaming();
                finish();
            } else {
                paused = true;
            }
        }

        this.racAgent.cancelTimeout();
    }

    @Override
    public void onResponseError(String requestUrl, Object requestBody, VolleyError volleyError) {
        super.onResponseError(requestUrl, requestBody, volleyError);
        // A failed control-sync call goes through onDeviceResult with false so the base class sees
        // it. A network error dialog is then shown for every failed request.
        if ("/service/devices/%s/control-sync".equals(requestUrl)) {
            onDeviceResult(false, null);
        }
        hideLoadingDialog();
        showNetworkErrorDialog(volleyError);
    }

    @Override
    public void onResponseSuccess(String requestUrl, Object requestBody, Object responseBody) {
        super.onResponseSuccess(requestUrl, requestBody, responseBody);
        // Matches the camera lock request from lockCamera by its body. The flag is true only when
        // the snapshot value is the string "true", and onStatusUpdated then reacts to it.
        if ("/service/devices/%s".equals(requestUrl) && "CAMERA_LOCK".equals(requestBody)) {
            DeviceStatusData statusData = (DeviceStatusData) responseBody;
            cameraLocked = "true".equals(statusData.getResult().getSnapshot().getCAMERA_LOCK());
            onStatusUpdated();
            return;
        }

        if ("/service/devices/%s/control-sync".equals(requestUrl)) {
            ControlData result = (ControlData) responseBody;
            // A control-sync reply with any code other than "0000" is reported as a failed result
            // and shown as an error.
            if (!"0000".equals(result.getResultCode())) {
                onDeviceResult(false, null);
                showResultErrorDialog(result.getResultCode());
                hideLoadingDialog();
            }
        }
    }

    /**
     * activity is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RkLog.debug(TAG, "mIsPaused : " + this.paused);
        // After onStop the terms dialog is shown. After a stream stop without onStop, the offline
        // dialog appears. Otherwise the session timeout is re-armed.
        if (this.wasStopped && !AppConfig.getInstance().isDemo) {
            AppUtils.showTermsDialog(this);
        } else if (this.stopped && !AppConfig.getInstance().isDemo) {
            hideLoadingDialog();
            handleOffline();
            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int type, int which, Object object) {
                    SetLocationActivity.this.finish();
                }
            });
        } else {
            // The timeout is scheduled unless the screen was both paused and in demo mode. When a
            // URL is already known it is cancelled right away, and the stream is marked connected.
            if (!this.paused || !AppConfig.getInstance().isDemo) {
                this.racAgent.scheduleTimeout();
            }
            this.paused = false;
            this.wasStopped = false;
            if (videoUrl != null) {
                this.racAgent.cancelTimeout();
                updateStatusText(videoUrl);
                this.connectedVideo = true;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets both connection flags, hides the stream view and stops streaming. Since stopped
        // stays true, the stream does not come back on resume.
        this.wasStopped = true;
        this.connectedVideo = false;
        this.connectingRac = false;
        this.streamView.setVisibility(View.GONE);
        stopStreaming();
    }

    @Override
    public void onDirectionChanged(boolean touched, int direction) {
        RkLog.debug(TAG, "onDirectionChanged() pressed : " + touched + ", direction : " + direction);
        // Direction -1, or a lift of the finger, is handled as a release.
        if (touched && direction != -1) {
            onJoyPressed(direction);
        } else {
            onJoyReleased();
        }
    }

    @Override
    protected void onStatusUpdated() {
        // A locked camera shows the inactive dialog, which finishes the screen, and stops
        // streaming.
        if (cameraLocked) { //Check if Device is lock
            showCameraInactiveDialog(new DialogActionListener() {
                @Override
                public void onDialogAction(int dialogType, int which, Object data) {
                    finish();
                }
            });
            stopStreaming();
        }
    }

    /**
     * @see DeviceControlActivity#onDeviceData(DeviceData)
     */
    @Override
    protected void onDeviceData(DeviceData deviceData) {
        super.onDeviceData(deviceData);
        // While online, updates the state and the help button, and warns if the camera is locked.
        // Offline data shows the offline dialog.
        if (deviceOnline) {
            this.robotState = deviceData.getSnapshot().getROBOT_STATE();
            sendRefreshBroadcast2(deviceData);
            if ("CHARGING".equals(this.robotState)) {
                AppPrefs appPrefs = AppPrefs.getInstance();
                appPrefs.setStateHomeguardPositioning(false);
                actionBar.setEnabledBtnRight(true);
            } else {
                actionBar.setEnabledBtnRight(false);
            }
            if (cameraLocked) { //Check if Device is lock
                showCameraInactiveDialog(new DialogActionListener() {
                    @Override
                    public void onDialogAction(int dialogType, int which, Object data) {
                        finish();
                    }
                });
            }
        } else {
            hideLoadingDialog();
            handleOffline();
            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int type, int which, Object object) {
                    SetLocationActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void showErrorFromCode(String resultCode) {
        // Robot error codes are mapped to message keys before the dialog is shown.
        resultCode = ErrorMessageUtils.mapRobotErrorCode(resultCode);
        showResultCodeDialog(resultCode, new DialogActionListener() {
            @Override
            public void onDialogAction(int type, int which, Object object) {
                SetLocationActivity.this.finish();
            }
        });
        stopStreaming();
    }

    /**
     * Forwards player events to the activity. Errors and timeouts end the screen through a dialog,
     * while PLAYING ends the connecting state.
     */
    private class PlayerCallback implements FfmpegPlayer.Listener {
        @Override
        public void onFps(float v) {
        }

        @Override
        public void onError(StreamerError error) {
            RkLog.debug(TAG, "onActionError : " + error);
            // Remembered so that onPause finishes instead of pausing.
            SetLocationActivity.this.playerError = true;
            SetLocationActivity.this.showResultCodeDialog("error_streaming", new DialogActionListener() {
                @Override
                public void onDialogAction(int type, int which, Object object) {
                    SetLocationActivity.this.finish();
                }
            });
            SetLocationActivity.this.racAgent.cancelTimeout();
            SetLocationActivity.this.stopStreaming();
        }

        @Override
        public void onVideoSize2(int width, int height) {
            RkLog.debug(TAG, "width : " + width);
            RkLog.debug(TAG, "height : " + height);
            RkLog.debug(TAG, "(mVideoSection.getHeight() * width) / height : " + (SetLocationActivity.this.videoSection.getHeight() * height) / width);
            RkLog.debug(TAG, "(mVideoSection.getWidth : " + SetLocationActivity.this.videoSection.getWidth());
            RkLog.debug(TAG, "(mVideoSection.getHeight : " + SetLocationActivity.this.videoSection.getHeight());
            // The reported size replaces the intent's size and rescales the frame.
            SetLocationActivity.this.videoWidth = width;
            SetLocationActivity.this.videoHeight = height;
            updateVideoScale();
        }

        @Override
        public void onStateChanged(StreamerState streamerState) {
            RkLog.debug(TAG, "onStateChanged : " + streamerState);
            switch (streamerState) {
                case PLAYING:
                    // Playback ends the connecting phase and its timeout, hides the loading dialog
                    // and shows the stream view.
                    SetLocationActivity.this.racAgent.cancelTimeout();
                    SetLocationActivity.this.connectingRac = false;
                    SetLocationActivity.this.connectedVideo = true;
                    SetLocationActivity.this.hideLoadingDialog();
                    streamView.setVisibility(View.VISIBLE);
                    if (actionBar != null) {
                        actionBar.requestBarAccessibilityFocus();
                    }
                    break;
                case BUFFERING:
                    // Buffering only shows a toast, and streaming continues.
                    SetLocationActivity.this.showToastText(AppUtils.getLocalizedString(getApplicationContext(), "rk_term_cannot_receive_image_because_network_unstable_ui20_s"));
                    break;
                case TIMEOUT:
                    SetLocationActivity.this.showResultCodeDialog("error_streaming_timeout", new DialogActionListener() {
                        @Override
                        public void onDialogAction(int type, int which, Object object) {
                            SetLocationActivity.this.finish();
                        }
                    });
                    SetLocationActivity.this.stopStreaming();
                    break;
            }
        }
    }

    /**
     * Receives RacSession events. Preview start supplies the stream URL, the session's command
     * model is kept for matching in onDeviceResult, and errors end the screen.
     */
    private class RacCallback implements RacSession.Callback {
        @Override
        public void onStreamingStarted() {
            // Cancelling before scheduling restarts the timeout window from this moment.
            SetLocationActivity.this.racAgent.cancelTimeout();
            SetLocationActivity.this.racAgent.scheduleTimeout();
        }

        @Override
        public void onPreviewStarted(String host, int port, String stringUrl) {
            lockCamera();
            SetLocationActivity.this.videoUrl = String.format("udp://%s:%d", NetworkUtil.getLocalIpAddress(), port);
            updateStatusText(SetLocationActivity.this.videoUrl);
        }

        @Override
        public void onRemoteError(String resultCode) {
            SetLocationActivity.this.racAgent.cancelTimeout();
            SetLocationActivity.this.showResultCodeDialog(resultCode, new DialogActionListener() {
                @Override
                public void onDialogAction(int type, int which, Object object) {
                    SetLocationActivity.this.finish();
                }
            });
            stopStreaming();
        }

        @Override
        public void onSendCommand(int cmd, String dataModel) {
            // Kept so onDeviceResult can recognize the reply to this command by its model.
            pendingErrorCode = dataModel;
        }

        @Override
        public void onCommandAvailable(boolean available) {
        }

        @Override
        public void onNetworkChanged(boolean wifi) {
            if (!wifi) {
                SetLocationActivity.this.showToastText(AppUtils.getLocalizedString(getApplicationContext(), "rk_toast_homeview_data_fee_notice_s"));
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            RkLog.debug(TAG, "RacAgentCallback onFail() errorCode= " + errorCode + " , message =" + errorMsg);
            // Clears both connection flags and the timeout. Code -10 maps to the streaming timeout
            // message and any other code to the general streaming error, and streaming then stops.
            SetLocationActivity.this.connectingRac = false;
            SetLocationActivity.this.connectedVideo = false;
            SetLocationActivity.this.racAgent.cancelTimeout();

            if (errorCode == -10) {
                SetLocationActivity.this.showResultCodeDialog("error_streaming_timeout", new DialogActionListener() {
                    @Override
                    public void onDialogAction(int type, int which, Object object) {
                        SetLocationActivity.this.finish();
                    }
                });
            } else {
                SetLocationActivity.this.showResultCodeDialog("error_streaming", new DialogActionListener() {
                    @Override
                    public void onDialogAction(int type, int which, Object object) {
                        SetLocationActivity.this.finish();
                    }
                });
            }

            stopStreaming();
        }
    }
}
