/*
 * Runs a live robot camera view with remote controls. A command agent carries the robot's status
 * messages, while a session object sets up a video stream that the player reads from a local UDP
 * address. Controls start disabled behind a loading dialog, and showReadyState turns them on once
 * both the status connection and a PLAYING state are reported; after that, status messages drive
 * the state text, TalkBack announcements, battery indicator and which buttons and popup sections
 * are enabled. Each user command first disables its controls through applyControlState, and they
 * come back when the command fails, is rejected or its confirmation dialog is cancelled. Error
 * paths show a dialog that finishes the activity and call releaseResources, which tears down the
 * player, agent and session only once.
 */
package com.misalor.streaming.ui.homeview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.android.volley.VolleyError;
import com.lge.ffplayer.link.StreamerError;
import com.lge.ffplayer.link.StreamerState;
import com.lge.ffplayer.view.GestureListener;
import com.lge.octopus.tentacles.lte.util.NetworkUtil;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.binding.HomeViewBinding;
import com.misalor.streaming.dialog.DelayedLoadingDialog;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.rac.RacSession;
import com.misalor.streaming.rac.RkCmdAgent;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.mqtt.MqttListener;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.cmd.RkDeviceSpec;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.base.BaseActivity;
import com.misalor.streaming.ui.base.UpdateChecker;
import com.misalor.streaming.ui.homeguard.location.SetLocationActivity;
import com.misalor.streaming.ui.homeview.view.BasePopupWindow;
import com.misalor.streaming.ui.homeview.view.CleanModePopupView;
import com.misalor.streaming.ui.homeview.view.TopButtonView;
import com.misalor.streaming.ui.homeview.view.TopIndicatorLayout;
import com.misalor.streaming.ui.homeview.view.TopMenuLayout;
import com.misalor.streaming.ui.view.JoystickView;
import com.misalor.streaming.util.AppUtils;

import player.presentation.FfmpegPlayer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Callbacks reach this activity through three inner listeners: ConnectionListener for the command
 * agent, PlayerListener for the decoder and RacListener for the stream session. All three read and
 * write the connection flags below, so a new path that changes a flag should keep showReadyState
 * and reconnectRac consistent.
 */
public class HomeViewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = HomeViewActivity.class.getSimpleName();
    private TopIndicatorLayout topIndicator;
    private TopButtonView homeguardButton;
    private TopButtonView cleaningButton;
    private TopButtonView homingButton;
    private TopButtonView modeButton;
    private View dummyView;
    /**
     * Width of the hidden measuring layout, read after its first layout pass in initViews;
     * showModePopup reads the view's measured width directly rather than this field.
     */
    private int dummyViewWidth;
    private View dummyControlPaddingTop;
    private TextView dummyCleanModeDesc;
    private JoystickView joystick;
    private FfmpegPlayer streamPlayer;

    private RkCmdAgent remoteController;
    private RacSession racAgent;
    /**
     * Set in onRemoteConnected and cleared on a Fail or ConnectionLost status; showReadyState
     * needs it together with isVideoConnected.
     */
    private boolean isRemoteConnected;
    /**
     * True only after the player reports PLAYING; disconnectRac and RacListener.onError clear it.
     */
    private boolean isVideoConnected;
    /**
     * True from startStream until PLAYING, a session error or disconnectRac; while it is set,
     * reconnectRac does not start another session.
     */
    private boolean isConnectingRac;

    private View backButton;
    private TopMenuLayout topMenu;
    private View menuBackground;
    private CleanModePopupView modePopup;
    private View mainView;
    /**
     * Measured in the topMenu post callback and replaced by the shrunken width when the four
     * buttons do not fit; showModePopup passes it to the popup to place its arrow.
     */
    private int modeButtonWidth;
    /**
     * Measured height of the mode button, used in showModePopup both to limit the popup's height
     * and as part of its vertical offset.
     */
    private int modeButtonHeight;
    /**
     * Serves as the popup's anchor view; when accessibility is on, tapping it closes an open mode
     * popup.
     */
    private View preventTouchPanel;
    /**
     * Route from the last RacListener.onSendCommand; onMessage compares it with a flagged
     * message's model field and clears it on the first match.
     */
    private String pendingRequestId;
    private DelayedLoadingDialog loadingDialog;
    /**
     * True when the launching intent's key_start_type extra is "PP"; finish then skips the
     * AppUtils.finishAffinity call.
     */
    private boolean isPpStartType;
    /**
     * Set by PlayerListener.onError; if the activity is later paused without finishing, onPause
     * releases resources and finishes.
     */
    private boolean hasStreamError = false;
    /**
     * Set just before the stream is handed to SetLocationActivity; onPause, onStop and onDestroy
     * check it so the player and session are not released.
     */
    private boolean isOpeningSetLocation = false;
    /**
     * This URL and the size below are copied into the SetLocationActivity intent; width and height
     * come from onVideoSize2 and stay 0 until it is called.
     */
    private String videoUdpUrl;
    private int videoWidth;
    private int videoHeight;
    /**
     * Elapsed-realtime stamp and text of the last toast shown, used by showToastText to drop
     * repeats.
     */
    private long lastToastTime = 0;
    private String lastToastMessage;
    /**
     * Read from the camera-start preference on each onResume and passed by startStream to
     * RacSession.startSession.
     */
    private boolean isAudioEnabled;
    /**
     * Makes releaseResources run its teardown once, since error callbacks, dialogs, back presses,
     * finishActivity and onDestroy can each call it.
     */
    private boolean isReleased = false;
    /**
     * Timestamp of the newest status message handled; 0 means none has been recorded yet.
     */
    private long lastStatusTimestamp;
    /**
     * Set in onStop; only the first branch of onResume clears it, and that branch requires it to
     * be false, so after any stop every later resume takes the terms-dialog branch.
     */
    private boolean wasStopped;
    // 중복 상태메세지 안내 방지
    private String lastAnnouncedState = "";

    /**
     * Called from both onRemoteConnected and the PLAYING state, so whichever of the two arrives
     * second passes the check and enables the controls. The loading dialog is dismissed through
     * cancelRacConnect, which acts only when racAgent.hasCommand() is true.
     */
    private void showReadyState() {
        if (isRemoteConnected && isVideoConnected) {
            cancelRacConnect();
            updateControlState(true);
            if(backButton != null) backButton.requestFocus();
        }
    }

    /**
     * Used by onCreate, by reconnectRac when the agent lacks a server address or command data, and
     * by onMessage when an older timestamp arrives.
     */
    private void refreshRemoteStatus() {
        remoteController.unsubscribe();
    }

    private void startStream(String serverIp, CmdData cmd) {
        // Marked before the session starts so a later onRemoteConnected returns early in
        // reconnectRac instead of starting a second session.
        isConnectingRac = true;

        // Client id, token and device id are read from stored preferences at call time; the audio
        // flag is the one captured in the last onResume.
        final String clientId = AppPrefs.getInstance().getClientId();
        final String empToken = AppPrefs.getInstance().getEmpToken();
        final String clientKey = AppPrefs.getInstance().getDeviceId();
        final boolean isAudioEnabled = this.isAudioEnabled;

        racAgent.startSession(isAudioEnabled, clientId, empToken, clientKey, serverIp, cmd);
    }

    private void playStreamUrl(String videoUdp) {
        // A preview that starts after finishing has begun is not handed to the player.
        if (isFinishing()) return;

        streamPlayer.setSource(videoUdp);
    }

    private void disconnectRac() {
        RkLog.error(TAG, "====>   disconnectRac() : mConnectingRAC = " + isConnectingRac + " , mConnectedVideo = " + isVideoConnected);

        // Clearing both flags after playback stops lets the next reconnectRac start a new session
        // instead of returning early.
        streamPlayer.stopPlayback();
        isVideoConnected = false;
        isConnectingRac = false;

        racAgent.startStreaming();
    }

    private void cancelRacConnect() {
        // The null check matters because initControllers shows the loading dialog before racAgent
        // exists; in that call nothing is dismissed.
        if (racAgent != null && racAgent.hasCommand()) {
            dismissLoading(20, false);
        }
    }

    private void dismissLoading(final int code, final boolean isShowToast) {
        // Passes the code and toast choice to the dialog before dismissing it, then drops the
        // reference so showLoadingDialog builds a fresh one next time; while finishing, nothing is
        // changed.
        if (isFinishing()) return;

        if (loadingDialog != null) {
            loadingDialog.configure(code, isShowToast);
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void initControllers() {
        // The loading dialog is shown before either agent exists; onCreate calls showLoadingDialog
        // again, which returns early if this one is still showing.
        showLoadingDialog(true);
        remoteController = new RkCmdAgent(this, AppPrefs.getInstance().getDeviceId());
        // ConnectionListener receives status, errors and control failures from the agent, and
        // RacListener receives the stream session's events.
        remoteController.setListener(new ConnectionListener());

        racAgent = new RacSession(this);
        racAgent.setCallback(new RacListener());
    }

    private void initViews() {
        // Binds the layout and hands this activity to the binding before any findViewById call,
        // since every lookup below reads from that layout.
        HomeViewBinding homeViewBinding = (HomeViewBinding) DataBindingUtil.setContentView(this, R.layout.activity_home_view);
        homeViewBinding.setActivity(this);
        setTitle(AppUtils.getLocalizedString(this, "rk_title_homeview_w"));

        View panel = findViewById(R.id.stream_view);
        mainView = findViewById(R.id.main_view);

        topIndicator = findViewById(R.id.tiv_panel);
        // topbar views
        homeguardButton = findViewById(R.id.btn_setting_homeguard);
        cleaningButton = findViewById(R.id.btn_setting_cleaning);
        homingButton = findViewById(R.id.btn_setting_homing);
        modeButton = findViewById(R.id.btn_setting_mode);

        preventTouchPanel = findViewById(R.id.panel_prevent_touch);

        preventTouchPanel.setContentDescription(
                AppUtils.getLocalizedString(getApplicationContext(), "RK_ACCESSIBILITY_DRAW_CLOSER") + ", "
                        + AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_button"));

        preventTouchPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With accessibility services on, the full-screen panel behind the popup acts as
                // its close button; without them, taps on it do nothing here.
                AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (am.isEnabled() && modePopup != null && modePopup.isShowing()) {
                    modePopup.dismiss();
                }
            }
        });

        // add dummy view for control button popup list view width
        dummyView = findViewById(R.id.dummyView);
        // Posted so the measured width exists. If the measuring layout is at least as wide as the
        // screen minus 48dp, its inner panel is capped at that width. Example at density 3 on a
        // 1080 px screen: the padding is 144 px and the limit 936 px, so a 1000 px layout has its
        // inner panel set to 936.
        dummyView.post(new Runnable() {
            @Override
            public void run() {
                dummyViewWidth = dummyView.getMeasuredWidth();

                int displayWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
                final int modePaddingSize = AppUtils.dpToPx(getApplicationContext(), 48f); // 20dp 좌우패딩 + 8dp 모드 좌우패딩

                RkLog.debug(TAG, "mDummyView getMeasuredHeight : " + dummyView.getMeasuredHeight());
                RkLog.debug(TAG, "mDummyView getMeasuredWidth : " + dummyView.getMeasuredWidth());

                RkLog.debug(TAG, "displayWidth : " + displayWidth);
                RkLog.debug(TAG, "modePaddingSize : " + modePaddingSize);

                View dummyMainPannel = dummyView.findViewById(R.id.dummy_main_panel);
                if (dummyViewWidth >= displayWidth - modePaddingSize) {
                    dummyMainPannel.getLayoutParams().width = displayWidth - modePaddingSize;
                    dummyMainPannel.requestLayout();
                }
            }
        });

        // Message and top spacer inside the measuring layout; updateDummyCleanModeMessage toggles
        // them so its measured size follows what the popup will show.
        dummyCleanModeDesc =  dummyView.findViewById(R.id.dummyCleanModeDesc);
        dummyControlPaddingTop = dummyView.findViewById(R.id.dummy_control_button_area_padding_top);
        // global menu views
        menuBackground = findViewById(R.id.global_menu_bg);
        topMenu = findViewById(R.id.slide_panel_menu);
        // After layout, stretches the menu background to the menu's height. When 258dp of buttons
        // do not fit in the screen width minus 60dp, each of the four buttons gets a quarter of
        // that width less another 24dp. Example at density 3 on a 720 px screen: 720 - 180 = 540
        // is below 774, so each width becomes (540 - 72) / 4 = 117 px.
        topMenu.post(new Runnable() {
            @Override
            public void run() {
                modeButtonWidth = modeButton.getMeasuredWidth();
                modeButtonHeight = modeButton.getMeasuredHeight();

                int displayWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
                int buttonContentsSize = displayWidth - AppUtils.dpToPx(getApplicationContext(), 60f); // sidepanel margin 30 + button 좌우패딩 6*5
                int allButtonsSize = AppUtils.dpToPx(getApplicationContext(), 258f);

                RkLog.debug(TAG, "displayWidth : " + displayWidth
                        + ", buttonContentsSize : " + buttonContentsSize
                                + ", allButtonsSize : " + allButtonsSize);

                RkLog.debug(TAG, "buttonWidth : " + modeButtonWidth);

                    // adjust bg height
                    menuBackground.getLayoutParams().height = topMenu.getMeasuredHeight();
                    menuBackground.requestLayout();

                    if(buttonContentsSize < allButtonsSize) {
                    // resize
                    modeButtonWidth = (buttonContentsSize - AppUtils.dpToPx(getApplicationContext(), 24f))/4;

                    RkLog.debug(TAG, "resizeButtonWidth : " + modeButtonWidth);

                    homeguardButton.getLayoutParams().width = modeButtonWidth;
                    cleaningButton.getLayoutParams().width = modeButtonWidth;
                    homingButton.getLayoutParams().width = modeButtonWidth;
                    modeButton.getLayoutParams().width = modeButtonWidth;
                    modeButton.requestLayout();
                }

            }
        });

        // action listeners
        backButton = findViewById(R.id.btn_back);

        String hintBack = AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_back") + ", "
                + AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_button");

        backButton.setContentDescription(hintBack);
        backButton.setOnClickListener(this);
        homeguardButton.setOnClickListener(this);
        cleaningButton.setOnClickListener(this);
        homingButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);

        joystick = findViewById(R.id.joy_wheel);
        // While the robot state is CHARGING, pressing in any direction calls sendBackMoving and
        // releasing sends nothing; otherwise every change goes to sendJoystick.
        joystick.setListener(new JoystickView.JoystickListener() {
            @Override
            public void onDirectionChanged(boolean showing, int direction) {
                if ("CHARGING".equals(remoteController.getRobotState())) {
                    if (showing) {
                        remoteController.sendBackMoving();
                    }
                    return;
                }

                // 조이스틱 방향을 명령 값으로 변환
                int command;
                // Directions -1, 0, 1 and 2 become commands 0, 16, 256 and 1, and any other
                // direction sends -1; the showing flag is passed on unchanged.
                switch (direction) {
                    case -1:
                        command = 0;
                        break;
                    case 0:
                        command = 16;
                        break;
                    case 1:
                        command = 256;
                        break;
                    case 2:
                        command = 1;
                        break;
                    default:
                        command = -1;
                        break;
                }
                remoteController.sendJoystick(command, showing);
            }
        });

        // These are the same values updateControlState sets when the robot is not monitoring,
        // cleaning, paused or homing, and 5 is what the popup's onDismiss puts back on the mode
        // button.
        homeguardButton.setButtonState(6);
        cleaningButton.setButtonState(0);
        homingButton.setButtonState(3);
        modeButton.setButtonState(5);

        // All controls start disabled; showReadyState turns them on through updateControlState
        // once both connections are up.
        setViewEnabled(homeguardButton, false);
        setViewEnabled(cleaningButton, false);
        setViewEnabled(homingButton, false);
        setViewEnabled(modeButton, false);
        joystick.setEnabled(false);

        // The decoder's debug mode follows the app's debug mode (setMuted hands the flag to
        // StreamLinker.setDebug).
        streamPlayer = new FfmpegPlayer(this);
        streamPlayer.setMuted(AppConfig.getInstance().debugMode);
        streamPlayer.attachView(panel);
        streamPlayer.setListener(new PlayerListener());
        // The picture takes its own touches for zoom and pan, so its tap slides the menu.
        streamPlayer.setGestureListener(new GestureListener() {
            @Override
            public void onScale(float scale) {
            }

            @Override
            public void onSingleTap() {
                topMenu.toggleMenu();
            }
        });
    }

    /**
     * Runs on a Connected status or after a successful re-subscribe in ConnectionListener.onError.
     * The flag is set first so showReadyState can pass if video is already playing; reconnectRac
     * then starts a stream if none is running or pending, and the state text, timer and hidden
     * popup message are refreshed from the agent.
     */
    private void onRemoteConnected() {
        isRemoteConnected = true;
        showReadyState();
        reconnectRac();
        updateStateView(remoteController.getRobotState());
        remoteController.updateTimerState();
        updateDummyCleanModeMessage();
    }

    /**
     * Returns false without starting anything while a session is pending or video is playing, and
     * in the playing case also dismisses the loading dialog. Returns true when it either starts a
     * stream or, lacking a server address or command data, falls back to refreshRemoteStatus.
     */
    private boolean reconnectRac() {
        RkLog.error(TAG, "====>   reconnectRac() : mConnectingRAC = " + isConnectingRac + " , mConnectedVideo = " + isVideoConnected);

        if (isConnectingRac || isVideoConnected) {
            if (isVideoConnected) {
                cancelRacConnect();
            }

            return false;
        }

        String serverIp = remoteController.getAlias2();
        CmdData cmd = remoteController.getCmdData();
        if (TextUtils.isEmpty(serverIp) || cmd == null) {
            refreshRemoteStatus();
        } else {
            startStream(serverIp, cmd);
        }

        return true;
    }

    /**
     * For either argument, the battery, the open popup and the three action buttons are refreshed.
     * Only with connected true are the button icons, mode button and joystick set, so callers pass
     * false to restore the buttons after a failed or rejected command without touching the icons.
     */
    private void updateControlState(boolean connected) {
        remoteController.logState();

        final String state = remoteController.getRobotState();
        topIndicator.updateBattery(state, remoteController.getBattery());
        updateModePopup(false);
        updateHomeguardButton(true);
        updateCleanButton(true);
        updateHomingButton(true);

        if (!connected) return;

        // disable for special state
        if ("SETDATE".equals(remoteController.getRobotState())
                || "MACROSECTOR".equals(remoteController.getRobotState())
                || "RESERVATION".equals(remoteController.getRobotState())) {
            updateHomeguardButton(false);
            updateCleanButton(false);
            updateHomingButton(false);
            setViewEnabled(modeButton, false);
            joystick.setEnabled(false);
            return;
        }

        // update indicator
        homeguardButton.setButtonState(remoteController.isMonitoring() ? 7 : 6);
        // Cleaning is checked before paused, so a robot reporting both gets state 2.
        if (remoteController.isCleaning())
            cleaningButton.setButtonState(2);
        else if (remoteController.isPaused())
            cleaningButton.setButtonState(1);
        else
            cleaningButton.setButtonState(0);

        homingButton.setButtonState(remoteController.isHoming() ? 4 : 3);
        setViewEnabled(modeButton, remoteController.isBusy());

        // enable joystick
        joystick.setEnabled(remoteController.isCharging());
    }

    /**
     * Does nothing unless the popup is showing. Enabled states and the message are always
     * refreshed, but selections are copied from the agent only when removed is true or command
     * 1044720 is not pending, so a choice the user just made stays on screen while it is
     * outstanding. Callers pass true after a failure or rejected route to put the robot's values
     * back.
     */
    private void updateModePopup(boolean removed) {
        if (modePopup == null || !modePopup.isShowing()) {
            return;
        }

        updateModePopupCleanState(true);
        updateModePopupSetting(true);
        updateModePopupLevel(true);
        updateModePopupMessage();

        if (removed || !remoteController.isCommandPending(1044720)) {
            modePopup.selectCleanMode(remoteController.getMode());
            modePopup.setOptionStates(remoteController.isRepeat(),
                    remoteController.isTurbo(),
                    remoteController.isSmartTurbo(),
                    remoteController.isLight());
            modePopup.selectWaterSupplyLevel(remoteController.getWaterSupplyLevelValue());
        }
    }

    /**
     * Guarded by isReleased so repeated calls do nothing; the player is destroyed first, then the
     * agent is disconnected and the stream session released.
     */
    private void releaseResources() {
        if(!isReleased) {
            isReleased = true;
            streamPlayer.destroy();
            remoteController.disconnect();

            racAgent.release();
        }
    }

    /**
     * Charging is checked first: a CHARGING state shows only the charging text, even if isCleaning
     * or another busy check is also true.
     */
    private void updateModePopupMessage() {
        if (modePopup == null || !modePopup.isShowing()) {
            return;
        }

        if ("CHARGING".equals(remoteController.getRobotState())) {
            modePopup.setMessage(AppUtils.getLocalizedString(this, "RK_UX30_SLEEP_MODE_CANNOT_START_DURING_CHARGING"));
            modePopup.setMessageVisible(true);
        } else if (remoteController.isCleaning() || remoteController.isMonitoring() || remoteController.isHoming()) {
            modePopup.setMessage(AppUtils.getLocalizedString(this, "RK_INDIC_CLEANMODE_NOTICE_STOP_FOR_CHANGE_S"));
            modePopup.setMessageVisible(true);
        } else {
            modePopup.setMessageVisible(false);
        }
    }

    /**
     * Returns without changes until the agent has a device spec. The spec's Emergency map is
     * looked up by state first; a hit sets the state text and alert colour and announces. The
     * state groups below then set text, timer visibility and a spoken message, but their
     * announcement is dropped after an emergency hit because announceStateMessage has already
     * recorded that state. Groups that set text replace the emergency text, and a state matching
     * no group changes nothing further.
     */
    private void updateStateView(String state) {
        RkLog.debug(TAG, "setControlState() state : " + state + " , rkSpec : " + remoteController.getSpec());

        RkDeviceSpec spec = remoteController.getSpec();
        if (spec == null) return;

        if (null != spec.getValue().Emergency ) {
            String emergencyMsg = spec.getValue().Emergency.option.get(state);
            if (!TextUtils.isEmpty(emergencyMsg)) {
                topIndicator.setStateText(AppUtils.getLocalizedString(this, emergencyMsg));
                topIndicator.updateStateColor(true);
                // 문제상태 발생시 보이스오버 출력
                announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "RK_ACCESSIBILITY_PRODUCT_REQUIRES_ATTENTION"));
            } else {
                topIndicator.updateStateColor(false);
            }
        }

        // 상태 변경될때마다 안내 멘트 출력
        if ("STANDBY".equals(state)) {
            topIndicator.setStateText(AppUtils.getLocalizedString(getApplicationContext(), "rk_state_monitoring_ready_w"));
            topIndicator.setTimeVisible(false);
            announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "rk_state_monitoring_ready_w"),
                    AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_TRY_RUNNING_ROBOT_CLEANER_MESSAGE"));

        } else if ("BACKMOVING_JOY".equals(state)
                || "BACKMOVING_INIT".equals(state)
                || "MONITORING".equals(state)
                || "INITAILIZING".equals(state)
                || "RECOVERY_WORKING".equals(state)) {
            topIndicator.setStateText(AppUtils.getLocalizedString(getApplicationContext(), "rk_state_monitoring_prepare_w"));
            topIndicator.setTimeVisible(false);
            announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_PREPARE_W"),
                    AppUtils.getLocalizedString(getApplicationContext(), "@RK_DASHBOARD_WAIT"));

        } else if ("WORKING".equals(state)
                || "CLEAN_EDGE".equals(state)
                || "CLEAN_SPIRAL".equals(state)
                || "CLEAN_SELECT".equals(state)
                || "CLEAN_ZIGZAG".equals(state)
                || "CLEAN_LEARNING".equals(state)) {
            // The cleaning and pause groups leave the current state text as it is; they only show
            // the timer and announce.
            topIndicator.setTimeVisible(true);
            if ("CLEAN_SELECT".equals(state))
            {
                announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_CLEAN_DESIGNATE_W"));
            }
            else if ("CLEAN_LEARNING".equals(state))
            {
                announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_CLEAN_LEARNING_W"));
            }
            else
            {
                announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_CLEAN_W"));
            }

        } else if ("PAUSE".equals(state)
                || "PAUSE_EDGE".equals(state)
                || "PAUSE_ZIGZAG".equals(state)
                || "PAUSE_SELECT".equals(state)
                || "PAUSE_LEARNING".equals(state)) {
            topIndicator.setTimeVisible(true);
            announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_PAUSECLEAN_W"));

        } else if ("HOMING_PAUSE".equals(state)) {
            topIndicator.setStateText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_PAUSECLEAN_W"));
            topIndicator.setTimeVisible(false);
            announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_PAUSECLEAN_W"),
                    AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_PAUSE_HOMING_MESSAGE"));

        } else if ("MONITORING_POSITIONING".equals(state)) {
            topIndicator.setStateText(AppUtils.getLocalizedString(getApplicationContext(), "rk_state_monitoring_positioning_w"));
            topIndicator.setTimeVisible(false);
            announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_POSITIONING_W"),
                    AppUtils.getLocalizedString(getApplicationContext(), "@RK_DASHBOARD_WAIT"));

        } else if ("DIAGNOSIS".equals(state)) {
            topIndicator.setStateText(AppUtils.getLocalizedString(getApplicationContext(), "rk_state_monitoring_diagnosis_w"));
            topIndicator.setTimeVisible(false);
            announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_DIAGNOSIS_W"),
                    AppUtils.getLocalizedString(getApplicationContext(), "@RK_DASHBOARD_WAIT"));

        } else if ("HOMING".equals(state)
                || "DOCKING".equals(state)
                || "RECOVERY_HOMING".equals(state)
                || "HOMING_LEARNING".equals(state)) {
            topIndicator.setStateText(AppUtils.getLocalizedString(getApplicationContext(), "rk_state_monitoring_moving_w"));
            topIndicator.setTimeVisible(false);
            announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_MOVING_W"),
                    AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_HOMING_MESSAGE"));

        } else if ("CHARGING".equals(state)) {
            // A missing battery value selects the charging text, and a value parsed as 5 or more
            // selects the fully charged text; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            if (remoteController.getBattery() != null && Integer.parseInt(remoteController.getBattery()) >= 5) {
                topIndicator.setStateText(AppUtils.getLocalizedString(getApplicationContext(), "rk_state_monitoring_fully_charged_w"));
                announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_FULLY_CHARGED_W")
                        , AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_BATTERY_CHARGING_COMPLETE"));
            } else {
                topIndicator.setStateText(AppUtils.getLocalizedString(getApplicationContext(), "rk_state_monitoring_charge_w"));
                announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_CHARGE_W")
                        , AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_BATTERY_CHARGING_MESSAGE"));
            }

            topIndicator.setTimeVisible(false);

        } else if ("MONITORING_MOVING".equals(state)) {
            topIndicator.setStateText(AppUtils.getLocalizedString(getApplicationContext(), "rk_state_monitoring_moving_w"));
            topIndicator.setTimeVisible(false);
            announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_MOVING_W")
                    , AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_MOVING_HOMEGUARD_LOCATION"));

        } else if ("MONITORING_DETECTING".equals(state)) {
            topIndicator.setTimeVisible(true);
            announceStateMessage(state, AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_HOMEGUARD_W"));
        }

    }

    /**
     * Mirrors updateModePopupMessage on the hidden measuring layout, swapping the message with the
     * top spacer so that the layout height, which showModePopup compares against the screen,
     * includes the text the popup will show.
     */
    private void updateDummyCleanModeMessage() {
        RkLog.debug(TAG, "setDummyCleanModeMessage : " + remoteController.getRobotState());
        if ("CHARGING".equals(remoteController.getRobotState())) {
            dummyCleanModeDesc.setText(AppUtils.getLocalizedString(this, "RK_UX30_SLEEP_MODE_CANNOT_START_DURING_CHARGING"));
            dummyCleanModeDesc.setVisibility(View.VISIBLE);
            dummyControlPaddingTop.setVisibility(View.GONE);
        } else if (remoteController.isCleaning() || remoteController.isMonitoring() || remoteController.isHoming()) {
            dummyCleanModeDesc.setText(AppUtils.getLocalizedString(this, "RK_INDIC_CLEANMODE_NOTICE_STOP_FOR_CHANGE_S"));
            dummyCleanModeDesc.setVisibility(View.VISIBLE);
            dummyControlPaddingTop.setVisibility(View.GONE);
        } else {
            dummyCleanModeDesc.setVisibility(View.GONE);
            dummyControlPaddingTop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With enabled true, the button is left untouched while command 16773360 is pending, and
     * otherwise enabled when isMonitoring or isHomeguardEnabled is true; false always disables it.
     * The homing and cleaning updaters below follow the same pattern with their own conditions.
     */
    private void updateHomeguardButton(boolean enabled) {
        if (enabled) {
            if (remoteController.isCommandPending(16773360))
                return;

            setViewEnabled(homeguardButton, remoteController.isMonitoring() || remoteController.isHomeguardEnabled());
        } else {
            setViewEnabled(homeguardButton, false);
        }
    }

    private void updateHomingButton(boolean enabled) {
        if (enabled) {
            if (remoteController.isCommandPending(16773360))
                return;

            setViewEnabled(homingButton, remoteController.isHoming() || remoteController.isHomingEnabled());
        } else {
            setViewEnabled(homingButton, false);
        }
    }

    private void updateCleanButton(boolean enabled) {
        if (enabled) {
            if (remoteController.isCommandPending(16773360))
                return;

            setViewEnabled(cleaningButton, remoteController.isCleaning() || remoteController.isCharging());
        } else {
            setViewEnabled(cleaningButton, false);
        }

    }

    /**
     * Disabling always applies, while enabling is skipped as long as command 16773360 is pending.
     */
    private void updateJoystick(boolean enabled) {
        if (enabled && remoteController.isCommandPending(16773360))
            return;

        joystick.setEnabled(enabled);
    }

    /**
     * Does nothing while the popup is hidden. Enabling ties clean modes to isCharging, and only in
     * that case also sets spot mode, which is enabled unless the state string is exactly CHARGING;
     * disabling turns clean modes off and leaves spot mode as it was.
     */
    private void updateModePopupCleanState(boolean enabled) {
        if (modePopup == null || !modePopup.isShowing())
            return;

        if (enabled) {
            modePopup.setCleanModeEnabled(remoteController.isCharging());

            if (remoteController.isCharging()) {
                modePopup.setSpotModeEnabled(!"CHARGING".equals(remoteController.getRobotState()));
            }
        } else {
            modePopup.setCleanModeEnabled(enabled);
        }
    }

    private void updateModePopupSetting(boolean enabled) {
        if (modePopup == null || !modePopup.isShowing())
            return;

        modePopup.setOptionsEnabled(enabled);
    }

    /**
     * Ignores a hidden popup, as the other popup updaters do; a request to enable is dropped while
     * command 15728880 is pending.
     */
    private void updateModePopupLevel(boolean enabled) {
        if (modePopup == null || !modePopup.isShowing())
            return;

        if (enabled && remoteController.isCommandPending(15728880))
            return;

        modePopup.setWaterSupplyEnabled(enabled);
    }

    /**
     * Called with false just before a command is sent, and with true when it fails, is rejected or
     * its confirmation dialog is cancelled. Enabling clears the agent's flags for commandKey and
     * re-enables all three popup sections; disabling asks hasFlag which sections the key belongs
     * to and turns those off. While the popup is showing, the method stops there; otherwise the
     * three buttons and the joystick follow enabled, subject to their own pending-command checks.
     */
    private void applyControlState(boolean enabled, int commandKey) {
        final RkCmdAgent controller = remoteController;
        if (enabled) {
            controller.clearCmdFlags(commandKey);
            updateModePopupCleanState(enabled);
            updateModePopupSetting(enabled);
            updateModePopupLevel(enabled);
        } else {
            if (controller.hasFlag(15728640, commandKey)) {
                updateModePopupCleanState(enabled);
                updateModePopupSetting(enabled);
                updateModePopupLevel(enabled);
            }

            if (remoteController.hasFlag(61440, commandKey))
                updateModePopupCleanState(enabled);

            if (remoteController.hasFlag(983040, commandKey))
                updateModePopupSetting(enabled);

            if (remoteController.hasFlag(240, commandKey))
                updateModePopupLevel(enabled);
        }

        if (modePopup != null && modePopup.isShowing())
            return;

        updateHomeguardButton(enabled);
        updateCleanButton(enabled);
        updateHomingButton(enabled);
        updateJoystick(enabled);
    }

    /**
     * Builds a new CleanModePopupView on every call, from the agent's clean modes and option
     * items. Its width is the measuring layout's width; its height stays WRAP_CONTENT unless that
     * layout is at least as tall as the main view minus the offset, in which case it is that space
     * minus 24dp. Example at density 3 with a 1600 px main view and a 150 px button: the offset is
     * 30 + 150 + 12 = 192 and the room 1408, so a 1450 px layout gives a height of 1336.
     */
    private void showModePopup(View anchor) {

        // Dialog 띄우는 경우 mainView 포커스 제거
        mainView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        ArrayList<String> cleanModes = new ArrayList<>();
        ArrayList<CleanModeOption> settingsList = new ArrayList<>();

        remoteController.addCleanMenu(cleanModes);
        remoteController.addMenuItems(settingsList);

        Context context = getApplicationContext();

        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        int displayHeight = mainView.getMeasuredHeight();
        int modePaddingSize = AppUtils.dpToPx(context, 48f); // 20dp * 좌우 + 8dp 모드 아이템 좌우패딩
        int heightPaddingSize = AppUtils.dpToPx(context, 10f) + modeButtonHeight + AppUtils.dpToPx(context, 4f);

        int dummyPopupWidth = dummyView.getMeasuredWidth();

        RkLog.debug(TAG, "displayHeight : " + displayHeight);
        RkLog.debug(TAG, "modeHeightPadding : " + heightPaddingSize);
        RkLog.debug(TAG, "displayHeight - modeHeightPadding : " + (displayHeight - heightPaddingSize));
        RkLog.debug(TAG, "displayHeight : " + displayHeight);
        RkLog.debug(TAG, "mDummyViewHeight : " + dummyView.getMeasuredHeight());

        int modeHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        if((displayHeight - heightPaddingSize) <= dummyView.getMeasuredHeight()) {
            modeHeight = (displayHeight - heightPaddingSize) - AppUtils.dpToPx(context, 24f);
            RkLog.debug(TAG, "modeHeight : " + modeHeight);
        }

        modePopup = new CleanModePopupView(this, cleanModes,
                remoteController.getMode(),
                settingsList, dummyPopupWidth,
                modeHeight,
                remoteController.hasWaterSupply(),
                remoteController.getWaterSupplyLevelValue());
        modePopup.updateArrowPosition(modeButtonWidth);
        modePopup.setAnchorView(preventTouchPanel);
        // Each popup change first disables its own section through applyControlState, using the
        // key for options, clean mode or water level, and then sends the command; onControlFailed
        // re-enables that key if the command fails.
        modePopup.setListener(new BasePopupWindow.PopupListener() {
            @Override
            public void onOptionChanged(String key, boolean value) {
                applyControlState(false, 983040);
                remoteController.setOption(key, value);
            }

            @Override
            public void onModeSelected(int mode, String value1, String value2) {
                // Selections with any other first value are ignored.
                if ("CLEAN_MODE".equals(value1)) {
                    applyControlState(false, 61440);
                    remoteController.setCleanMode(value2);
                } else if ("WATER_SUPPLY_LEVEL".equals(value1)) {
                    applyControlState(false, 240);
                    remoteController.setWaterSupplyLevel(value2);
                }
            }

            @Override
            public void onDismiss() {
                // Returns the mode button to the value initViews starts with, undoing the 10 set
                // when the popup opened.
                modeButton.setButtonState(5);
                // Dialog 없어질때 mainView 포커스 다시 설정
                mainView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        });

        modeButton.setButtonState(10);

        // The vertical offset is the same 10dp + button height + 4dp used for heightPaddingSize
        // above.
        modePopup.showAtAnchor(getWindow().getDecorView(), anchor, Gravity.NO_GRAVITY,
                AppUtils.dpToPx(getApplicationContext(), 10f) + modeButtonHeight + AppUtils.dpToPx(getApplicationContext(), 4f));

        // reset popup states if any pending command is found
        if (remoteController.isCommandPending(15790080))
            updateModePopupCleanState(false);

        if (remoteController.isCommandPending(16711680))
            updateModePopupSetting(false);

        if (remoteController.isCommandPending(15728880))
            updateModePopupLevel(false);

        // When command 16773360 is not pending, all sections are enabled again, each still subject
        // to its own check, such as the 15728880 test in updateModePopupLevel.
        if (!remoteController.isCommandPending(16773360)) {
            updateModePopupCleanState(true);
            updateModePopupSetting(true);
            updateModePopupLevel(true);
        }

        updateModePopupMessage();
        modePopup.setFocusable(true);
    }

    /**
     * Does nothing while a dialog is already showing; otherwise cancelRacConnect may first dismiss
     * a stale one. The new dialog's listener calls finishActivity only when the action code is 4
     * and racAgent.hasCommand() is true at that moment.
     */
    protected void showLoadingDialog(boolean cancel) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        cancelRacConnect();
        loadingDialog = (DelayedLoadingDialog) DialogFactory.createDelayedLoadingDialog(HomeViewActivity.this, this, new DialogActionListener() {
            @Override
            public void onDialogAction(int actionId, int code, Object data) {
                if (code == 4
                        && racAgent.hasCommand()) {
                    finishActivity();
                }
            }
        }, cancel);
        loadingDialog.show();
    }

    /**
     * Resources are released as soon as the dialog appears; the activity itself finishes only when
     * the user acts on the dialog.
     */
    private void showLockCameraExit() {
        showCameraInactiveDialog(new DialogActionListener() {
            @Override
            public void onDialogAction(int actionId, int code, Object data) {
                finish();
            }
        });
        releaseResources();
    }

    private void showFps(String fpsText) {
        ((EditText) findViewById(R.id.editText)).setVisibility(View.VISIBLE);
        ((EditText) findViewById(R.id.editText)).setText(fpsText + "fps");
    }

    // 상태메세지 TalkBack Announce
    private void announceStateMessage(String robotState, String...messages) {
        // 중복 상태메세지 안내 방지
        if(!TextUtils.isEmpty(lastAnnouncedState) && lastAnnouncedState.equals(robotState))
            return;

        // A repeat of the last announced robot state is dropped even if its messages differ, so
        // each state is spoken once until another state is announced; the messages are joined with
        // a comma and a space into one announcement.
        lastAnnouncedState = robotState;
        String result = TextUtils.join(", ", messages);
        topIndicator.announceForAccessibility(result);
    }

    @Override
    protected void onDialogDismissed() {
        // A dismissal reported by the base activity releases the player, agent and session through
        // the single-run releaseResources.
        releaseResources();
    }

    @Override
    protected void finishActivity() {
        releaseResources();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Launches of type PP skip AppUtils.finishAffinity; every other launch calls it after the
        // normal finish.
        if (!isPpStartType) AppUtils.finishAffinity(this);
    }

    @Override
    protected void showToastText(String text) {
        // Drops a toast only when it repeats the last shown text within 4000 ms; a dropped toast
        // does not move the window. Example: shown at 10000 ms, the same text at 12500 ms is
        // dropped, and at 14500 ms it is shown and restarts the window.
        if (!TextUtils.isEmpty(lastToastMessage) && lastToastTime > 0) {
            if (SystemClock.elapsedRealtime() - lastToastTime < 4000 && lastToastMessage.equals(text)) {
                return;
            }
        }

        lastToastTime = SystemClock.elapsedRealtime();
        lastToastMessage = text;
        super.showToastText(text);
    }

    @Override
    public void onBackPressed() {
        // With the popup open, a back press only closes it; the next one releases resources and
        // leaves.
        if (modePopup != null && modePopup.isShowing()) {
            modePopup.dismiss();
        } else {
            releaseResources();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // The three action buttons first disable their controls through applyControlState with key
        // 15728640; the controls stay off until a status message, failure or cancelled dialog
        // turns them back on.
        switch (view.getId()) {
            case R.id.btn_setting_homeguard:
                applyControlState(false, 15728640);
                // Home guard has four outcomes: stop if monitoring; docked (CHARGING) without a
                // set location asks to open location setup; not docked asks to send the robot
                // home; docked with a location starts home guard.
                if (remoteController.isMonitoring()) {
                    remoteController.stopHomeGuard();
                } else if ("CHARGING".equals(remoteController.getRobotState()) && !remoteController.isAvailable()) {
                    // 도킹상태일 때 미설정일 경우 메세지
                    String message = AppUtils.getLocalizedString(HomeViewActivity.this,"RK_UX30_POP_NOT_SET_HOMEGUARD_POS_DES");
                    String button1 = AppUtils.getLocalizedString(HomeViewActivity.this, "RK_BUTTON_CANCEL_W");
                    String button2 = AppUtils.getLocalizedString(HomeViewActivity.this, "RK_STREAMING_GO_TO_SETTING_W");

                    DialogActionListener listener = new DialogActionListener() {
                        @Override
                        public void onDialogAction(int actionId, int code, Object data) {
                            // Code 3 hands over to SetLocationActivity; any other code restores
                            // the controls disabled above.
                            if (code == 3) {
                                // Set before startActivity so the pause, stop and destroy that
                                // follow skip releasing the stream; the new-task and clear-task
                                // flags clear this task before the new screen starts.
                                isOpeningSetLocation = true;
                                Intent intent = new Intent(HomeViewActivity.this, SetLocationActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("key_video_data", videoUdpUrl);
                                intent.putExtra("key_video_width", videoWidth);
                                intent.putExtra("key_video_height", videoHeight);
                                startActivity(intent);
                                finish();
                            } else {
                                updateControlState(false);
                                updateModePopup(true);
                                applyControlState(true, 15728640);
                            }
                        }
                    };

                    Dialog dialog = DialogFactory.createCustomButtonDialog(HomeViewActivity.this, "",
                            message, button1, button2, listener, true);

                    dialog.show();
                } else if (!"CHARGING".equals(remoteController.getRobotState())) {

                    String message = AppUtils.getLocalizedString(HomeViewActivity.this,"RK_UX30_POP_MOVE_HOME_AND_RETRY");
                    String button1 = AppUtils.getLocalizedString(HomeViewActivity.this,"RK_BUTTON_CANCEL_W");
                    String button2 = AppUtils.getLocalizedString(HomeViewActivity.this,"RK_UX30_POP_MOVE_CHARGE");

                    DialogActionListener listener = new DialogActionListener() {
                        @Override
                        public void onDialogAction(int actionId, int code, Object data) {
                            // Code 3 sends the robot home and leaves the controls disabled; other
                            // codes restore them as in the dialog above.
                            if (code == 3) {
                                remoteController.setHoming();
                            } else {
                                updateControlState(false);
                                updateModePopup(true);
                                applyControlState(true, 15728640);
                            }
                        }
                    };

                    Dialog dialog = DialogFactory.createCustomButtonDialog(HomeViewActivity.this, "",
                            message, button1, button2, listener, true);

                    dialog.show();
                } else {
                    remoteController.startHomeGuard();
                }
                break;
            case R.id.btn_setting_cleaning:
                applyControlState(false, 15728640);
                // A press while cleaning pauses, and otherwise starts cleaning; the homing button
                // below works the same way.
                if (remoteController.isCleaning()) {
                    remoteController.setPause();
                } else {
                    remoteController.startClean();
                }
                break;
            case R.id.btn_setting_homing:
                applyControlState(false, 15728640);
                if (remoteController.isHoming()) {
                    remoteController.setPause();
                } else {
                    remoteController.setHoming();
                }
                break;
            case R.id.btn_setting_mode:
                showModePopup(modeButton.getTextView());
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs first, so the player and views used by the agent callbacks and
        // releaseResources exist before initControllers creates the agents. The showLoadingDialog
        // call below returns early while the dialog from initControllers is still showing, and the
        // announcement then goes to that dialog's window.
        super.onCreate(savedInstanceState);
        initViews();
        initControllers();

        Intent intent = getIntent();
        isPpStartType = intent != null && "PP".equals(intent.getStringExtra("key_start_type"));

        showLoadingDialog(true);

        // LoadingDialog 보이스오버 출력
        if (loadingDialog != null) {
            View v = loadingDialog.getWindow().getDecorView();
            v.announceForAccessibility(AppUtils.getLocalizedString(getApplicationContext(), "RK_ACCESSIBILITY_LOADING"));
        }

        refreshRemoteStatus();

        UpdateChecker.getInstance().setActivity(this);
        UpdateChecker.getInstance().requestLatestVersion();
    }

    @Override
    protected void onDestroy() {
        // The stream handed to SetLocation keeps running.
        if (!isOpeningSetLocation) {
            releaseResources();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // A pause after a stream error releases resources and finishes; a plain pause only marks
        // isPaused, which onResume reads before calling super. The camera-start preference is
        // cleared on every pause and read back into isAudioEnabled on resume.
        super.onPause();

        if (!isFinishing()) {
            if (hasStreamError) {
                releaseResources();
                finish();
            } else {
                isPaused = true;
            }
        }
        AppPrefs.getInstance().setCameraStart(false);

        // When leaving for SetLocationActivity, the callbacks are detached and the agent
        // disconnected, but the player and session are not released.
        if (isOpeningSetLocation) {
            // 각종 리소스 해제만 해준다.
            racAgent.setCallback(null);
            streamPlayer.setListener(null);
            racAgent.cancelTimeout();
            remoteController.disconnect();
        }
    }

    @Override
    protected void onResume() {
        // isPaused is captured before super.onResume. The first resume schedules the session
        // timeout and a resume after a plain pause skips it; both clear the flags. If the activity
        // was stopped or the session has started, the terms dialog is shown instead.
        boolean wasPaused = isPaused;
        super.onResume();

        isAudioEnabled = AppPrefs.getInstance().isCameraStart();
        if (!wasStopped && !racAgent.isStarted()) {
            if (!wasPaused) {
                racAgent.scheduleTimeout();
            }
            isPaused = false;
            wasStopped = false;
        } else {
            AppUtils.showTermsDialog(this);
        }
    }

    @Override
    protected void onStop() {
        // Unless leaving for SetLocationActivity, the session and player callbacks are detached
        // first and then playback stops through disconnectRac; wasStopped sends every later resume
        // to the terms-dialog branch.
        super.onStop();

        wasStopped = true;

        if (!isOpeningSetLocation) {
            racAgent.setCallback(null);
            streamPlayer.setListener(null);
            racAgent.cancelTimeout();
            remoteController.disconnect();
            disconnectRac();
        }
    }

    /**
     * Every callback here except onMessage and onTimeChanged returns early once the activity is
     * finishing; onMessage makes that check only after recording the timestamp.
     */
    private class ConnectionListener implements RkCmdAgent.AgentListener {
        @Override
        public void onStatusUpdate(MqttListener.MqttConnectionState state, String topic) {
            if (isFinishing()) return;

            // Fail and ConnectionLost are handled the same way: the session timeout is cancelled,
            // the flag cleared, the loading dialog dismissed and an offline error shown. Other
            // states are ignored.
            if (state == MqttListener.MqttConnectionState.Connected) {
                onRemoteConnected();
            } else if (state == MqttListener.MqttConnectionState.Fail) {
                racAgent.cancelTimeout();
                isRemoteConnected = false;
                cancelRacConnect();
                showResultErrorDialog("offline");
            } else if (state == MqttListener.MqttConnectionState.ConnectionLost) {
                racAgent.cancelTimeout();
                isRemoteConnected = false;
                cancelRacConnect();
                showResultErrorDialog("offline");
            }
        }

        @Override
        public void onError(String code, VolleyError error) {
            if (isFinishing()) return;

            // Code 0000 triggers connectAndSubscribe, and onRemoteConnected runs only if that
            // returns true. Other codes stop the session timeout and choose a dialog: error_volley
            // shows the network error, lock_camera exits, and anything else shows the code.
            if ("0000".equals(code)) {
                if (remoteController.connectAndSubscribe()) {
                    onRemoteConnected();
                }
            } else {
                racAgent.cancelTimeout();
                cancelRacConnect();

                if ("error_volley".equals(code)) {
                    showNetworkErrorDialog(error);
                } else if ("lock_camera".equals(code)) {
                    showLockCameraExit();
                } else {
                    showResultErrorDialog(code);
                }
            }
        }

        @Override
        public void onControlFailed(String code, int cmdKey, VolleyError error) {
            if (isFinishing()) return;

            // Code 0000 here only clears the command flags for cmdKey; any other code restores the
            // buttons, popup values and the sections for that key before showing the error.
            if ("0000".equals(code)) {
                cancelRacConnect();
                remoteController.clearCmdFlags(cmdKey);
            } else {
                cancelRacConnect();
                updateControlState(false);
                updateModePopup(true);
                applyControlState(true, cmdKey);

                if ("error_volley".equals(code)) {
                    showNetworkErrorDialog(error);
                } else {
                    showResultErrorDialog(code);
                }
            }
        }

        @Override
        public void onMessage(String model, MqttMsgData msgData) {
            // 최신 데이터만 처리하도록..
            if (!TextUtils.isEmpty(msgData.getTimestamp())) {
                // An older timestamp than the last one handled triggers refreshRemoteStatus, the
                // message is dropped, and the stored stamp is set to the older value. Example:
                // after 200, a message stamped 150 is dropped and the next comparison is against
                // 150. A non-numeric stamp makes Long.parseLong throw.
                long timestamp = Long.parseLong(msgData.getTimestamp());
                if (lastStatusTimestamp != 0) {
                    if (lastStatusTimestamp > timestamp) {
                        lastStatusTimestamp = timestamp;
                        refreshRemoteStatus();
                        return;
                    }
                }

                lastStatusTimestamp = timestamp;
            }

            if (isFinishing()) return;

            // The hidden popup message is refreshed for every message that gets this far, before
            // the flagged and status branches.
            updateDummyCleanModeMessage();

            if (msgData.isFlag()) {
                String route = msgData.getRoute();

                // A flagged message whose model equals the route saved by onSendCommand answers
                // that request and is matched only once. On 0000 the session continues with
                // requestSession; on 7513 the session is stopped and the activity exits; other
                // routes fall through to the error handling below.
                if (!TextUtils.isEmpty(msgData.getModel()) && msgData.getModel().equals(pendingRequestId)) {
                    pendingRequestId = null;

                    if ("0000".equals(route)) {
                        racAgent.requestSession();
                    } else {
                        racAgent.cancelTimeout();
                        if ("7513".equals(route)) {
                            racAgent.setStopped(true);
                            showResultCodeDialog("error_camerastart_7513", new DialogActionListener() {
                                @Override
                                public void onDialogAction(int actionId, int code, Object data) {
                                    finish();
                                }
                            });
                            releaseResources();
                            return;
                        }
                    }
                }

                // Any flagged message with a non-0000 route, matched or not, clears the agent's
                // command state and restores the controls and popup values before showing the
                // route as an error.
                if (!"0000".equals(route)) {
                    racAgent.cancelTimeout();
                    remoteController.resetCmdState();
                    updateControlState(false);
                    updateModePopup(true);
                    showResultErrorDialog(route);
                }
            } else {
                // A humidity value of the string true is handled like the lock_camera error and
                // exits.
                if ("true".equals(msgData.getHumidity())) {
                    showLockCameraExit();
                    return;
                }

                // An emergency state shows its mapped error, updates the state text through the
                // spec's Emergency table and refreshes the controls without setting the icons; a
                // robot state in the same message then refreshes them fully.
                if (!TextUtils.isEmpty(msgData.getEmergencyState())) {
                    showResultErrorDialog(ErrorMessageUtils.mapRobotErrorCode(msgData.getEmergencyState()));

                    updateStateView(msgData.getEmergencyState());
                    updateControlState(false);
                }

                if (!TextUtils.isEmpty(msgData.getRobotState())) {
                    updateStateView(msgData.getRobotState());
                    updateControlState(true);
                } else {
                    // Without a robot state, only the open popup is refreshed.
                    updateModePopup(false);
                }
            }
        }

        @Override
        public void onTimeChanged(String text) {
            topIndicator.setTimeText(text);
        }
    }

    private class PlayerListener implements FfmpegPlayer.Listener {
        @Override
        public void onError(StreamerError playbackError) {
            RkLog.debug(TAG, "onActionError : " + playbackError);

            // The flag lets onPause finish the activity if it is paused before the user answers
            // the dialog.
            hasStreamError = true;

            // The dialog finishes the activity on any action, while the player, agent and session
            // are released right away; the timeout, onRemoteError and session error paths follow
            // the same pattern.
            showResultCodeDialog("error_streaming", new DialogActionListener() {
                @Override
                public void onDialogAction(int actionId, int code, Object data) {
                    finish();
                }
            });
            racAgent.cancelTimeout();
            releaseResources();
        }

        @Override
        public void onVideoSize2(int width, int height) {
            // Kept only for the SetLocationActivity intent.
            videoWidth = width;
            videoHeight = height;
        }

        @Override
        public void onStateChanged(StreamerState state) {
            RkLog.debug(TAG, "onStateChanged : " + state);

            switch (state) {
                case BUFFERING:
                    // The toast goes through showToastText, so the same message within 4 seconds
                    // is dropped.
                    showToastText(AppUtils.getLocalizedString(getApplicationContext(), "rk_term_cannot_receive_image_because_network_unstable_ui20_s"));
                    break;
                case PLAYING:
                    // PLAYING ends the connect phase: the timeout stops, the pending flag clears
                    // and showReadyState enables the controls if the status connection is also up.
                    racAgent.cancelTimeout();
                    isConnectingRac = false;
                    isVideoConnected = true;
                    showReadyState();
                    break;
                case TIMEOUT:
                    showResultCodeDialog("error_streaming_timeout", new DialogActionListener() {
                        @Override
                        public void onDialogAction(int actionId, int code, Object data) {
                            finish();
                        }
                    });
                    releaseResources();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFps(float fps) {
            // Shown only when the showFps config is on; %.1f rounds to one decimal, so 29.97
            // appears as 30.0fps.
            if (!AppConfig.getInstance().showFps) return;

            // show frame fps
            String text = String.format(Locale.KOREA, "%.1f", fps);
            showFps(text);

        }
    }

    private class RacListener implements RacSession.Callback {
        @Override
        public void onPreviewStarted(String clientId, int udpPort, String videoFormat) {
            remoteController.lockCamera();
            // get the URL to pass into the player
            String videoUdp = String.format("udp://%s:%d", NetworkUtil.getLocalIpAddress(), udpPort);
            videoUdpUrl = videoUdp;

            playStreamUrl(videoUdp);
        }

        @Override
        public void onCommandAvailable(boolean available) {
            // The loading dialog can be cancelled only while the session reports a command as
            // available; the null check covers a dialog that has already been dismissed.
            if (loadingDialog != null) {
                loadingDialog.setCancelable(available);
            }
        }

        @Override
        public void onSendCommand(int streamId, String route) {
            // Saved so onMessage can match the reply by its model field.
            pendingRequestId = route;
        }

        @Override
        public void onRemoteError(String code) {
            // The session's code is shown as it is, and resources are released before the user
            // answers.
            racAgent.cancelTimeout();
            showResultCodeDialog(code, new DialogActionListener() {
                @Override
                public void onDialogAction(int actionId, int code, Object data) {
                    finish();
                }
            });
            releaseResources();
        }

        @Override
        public void onStreamingStarted() {
            // Cancelling before scheduling restarts the session timeout from the moment streaming
            // starts.
            racAgent.cancelTimeout();
            racAgent.scheduleTimeout();
        }

        @Override
        public void onNetworkChanged(boolean wifi) {
            // show toast text according to the changed network type
            if (!wifi) {
                // Switching to wifi shows nothing; any other network shows the data-fee toast,
                // which showToastText throttles.
                showToastText(AppUtils.getLocalizedString(getApplicationContext(), "rk_toast_homeview_data_fee_notice_s"));
            }
        }

        @Override
        public void onError(int errorId, String errorMsg) {
            RkLog.debug(TAG, "RacAgentCallback onFail() errorCode= " + errorId + " , message =" + errorMsg);

            // Both connection flags are cleared, so a later reconnectRac is no longer blocked.
            // Error -10 selects the timeout message and every other id the general streaming
            // message, and each dialog finishes the activity on any action.
            isConnectingRac = false;
            isVideoConnected = false;

            cancelRacConnect();
            racAgent.cancelTimeout();

            if (errorId == -10) {
                showResultCodeDialog("error_streaming_timeout", new DialogActionListener() {
                    @Override
                    public void onDialogAction(int actionId, int code, Object data) {
                        finish();
                    }
                });
            } else {
                showResultCodeDialog("error_streaming", new DialogActionListener() {
                    @Override
                    public void onDialogAction(int actionId, int code, Object data) {
                        finish();
                    }
                });
            }
            releaseResources();
        }
    }
}
