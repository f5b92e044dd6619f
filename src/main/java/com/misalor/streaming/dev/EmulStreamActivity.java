/*
 * A developer screen that plays video in an FfmpegPlayer from one of three sources, chosen by
 * button: a stream negotiated through a RacSession, a local UDP stream that a RelayClient feeds,
 * or a sample RTSP URL read from resources. onCreate builds the layout and player first, then the
 * relay client and session, then the handler that hides the zoom label. Device status and command
 * data are fetched while cmdData is still null, and the alias and cmdData are cached in fields so
 * later presses reuse them. Player state and session callbacks drive the loading dialog, the
 * session timeout and the error dialogs. stopStreaming releases the player and session on back,
 * finish and destroy.
 */
package com.misalor.streaming.dev;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lge.ffplayer.link.StreamerError;
import com.lge.ffplayer.link.StreamerState;
import com.lge.ffplayer.view.GLRenderer;
import com.lge.ffplayer.view.GestureListener;
import com.lge.octopus.tentacles.lte.util.NetworkUtil;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.rac.RacSession;
import com.misalor.streaming.dev.relay.RelayClient;
import com.misalor.streaming.network.cmd.CmdCallback;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.cmd.CmdManager;
import com.misalor.streaming.network.cmd.RkDeviceSpec;
import com.misalor.streaming.network.http.data.DeviceStatusData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.network.ResponseCallback;
import com.misalor.streaming.network.ThinqApiService;
import com.misalor.streaming.ui.base.BaseActivity;
import com.misalor.streaming.ui.homeview.view.TopMenuLayout;

import java.util.ArrayList;
import java.util.List;

import player.presentation.FfmpegPlayer;

public class EmulStreamActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = EmulStreamActivity.class.getSimpleName();

    /**
     * Created in setupPlayer. The lifecycle and click handlers use it without a null check, so
     * setupPlayer must run first in onCreate.
     */
    private FfmpegPlayer player;

    /**
     * Created in initStreaming. The radio group toggles its encryption, the emulator button starts
     * it, and onDestroy stops it.
     */
    private RelayClient decrypter;

    private EditText sourceInput;
    private TextView scaleText;
    private TextView guideText;

    /**
     * Only message code 2 is used. It hides the zoom label 2000 ms after the last pinch update.
     */
    private Handler handler;
    /**
     * Stays null until a device spec lookup succeeds. onClick treats null as "fetch the device
     * status first".
     */
    private CmdData cmdData;

    private RacSession testStreamer;
    /**
     * Set from the device status response and reused for every later stream command.
     */
    private String deviceAlias;

    /**
     * Reads the client id, token and device id from AppPrefs on each call, so values changed since
     * the last call are used.
     */
    private void sendStreamCommand(String alias, CmdData cmdData) {

        String tClientId = AppPrefs.getInstance().getClientId();
        String tAccessToken = AppPrefs.getInstance().getEmpToken();
        String tDeviceId = AppPrefs.getInstance().getDeviceId();

        testStreamer.startSession(true, tClientId, tAccessToken, tDeviceId, alias, cmdData);
    }

    /**
     * Stops the current playback before setting the new source, so switching between buttons never
     * leaves two sources running.
     */
    private void playUrl(String url) {
        player.stopPlayback();
        player.setSource(url);
    }

    private void playTestStream(String url, String session) {
        // Session callbacks can arrive after the activity has begun closing; returning here keeps
        // the player from being restarted then.
        if (isFinishing()) return;
        player.stopPlayback();
        player.setSource(url);
    }

    private void initStreaming() {

        // initViews runs before this method, so any radio group callback that fires earlier sees a
        // null decrypter. That is why the listener checks for null.
        decrypter = new RelayClient();

        testStreamer = new RacSession(this);
        testStreamer.setCallback(new TestStreamListener());
    }

    private void initViews() {
        guideText = findViewById(R.id.tv_test_guide);
        scaleText = findViewById(R.id.tv_test_scale);

        // The field only displays the local address with port 8001 and is disabled so it cannot be
        // edited. The emulator button builds its own URL on port 8002.
        String inputStr = String.format("udp://%s:%s", NetworkUtil.getLocalIpAddress(), "8001");
        sourceInput = findViewById(R.id.et_input_source);
        sourceInput.setText(inputStr);
        sourceInput.setEnabled(false);

        findViewById(R.id.btn_play_rac).setOnClickListener(this);
        findViewById(R.id.btn_play_emul).setOnClickListener(this);
        findViewById(R.id.btn_play_wowza).setOnClickListener(this);
        findViewById(R.id.btn_orientation).setOnClickListener(this);

        // Spinner positions map to FIT_XY (0), FIT (1) and NONE (2). The list order must match the
        // switch below.
        List<String> scaleList = new ArrayList<>();
        scaleList.add("FIT_XY");
        scaleList.add("FIT");
        scaleList.add("NONE");

        Spinner scaleSpinner = findViewById(R.id.sp_scale_type);
        scaleSpinner.setAdapter(new ArrayAdapter(this, R.layout.dev_simple_spinner_item, scaleList));
        scaleSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // NONE is the default, so position 2 needs no case of its own.
                        com.lge.ffplayer.view.GLRenderer.ScaleType type = com.lge.ffplayer.view.GLRenderer.ScaleType.NONE;
                        switch (position) {
                            case 0:
                                type = com.lge.ffplayer.view.GLRenderer.ScaleType.FIT_XY;
                                break;
                            case 1:
                                type =  com.lge.ffplayer.view.GLRenderer.ScaleType.FIT;
                                break;
                        }
                        player.addOverlayItem(type);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        // Position 0 keeps Rotation.NONE and position 1 maps to ROTATE_90. Adding an entry here
        // also needs a case below.
        List<String> angleList = new ArrayList<>();
        angleList.add("0 회전");
        angleList.add("90 회전");
        Spinner angleSpinner = findViewById(R.id.sp_rotation);
        angleSpinner.setAdapter(new ArrayAdapter(this, R.layout.dev_simple_spinner_item, angleList));
        angleSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        com.lge.ffplayer.view.GLRenderer.Rotation rotation = com.lge.ffplayer.view.GLRenderer.Rotation.NONE;
                        switch (position) {
                            case 1:
                                rotation = com.lge.ffplayer.view.GLRenderer.Rotation.ROTATE_90;
                                break;
                        }
                        player.drawOverlay(rotation);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        List<String> gravityList = new ArrayList<>();
        gravityList.add("TOP");
        gravityList.add("CENTER");
        gravityList.add("BOTTOM");
        Spinner gravitySpinner = findViewById(R.id.sp_gravity);
        gravitySpinner.setAdapter(new ArrayAdapter(this, R.layout.dev_simple_spinner_item, gravityList));
        gravitySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Every position from 0 to 2 has a case, so the TOP default matters only
                        // for an unexpected position.
                        com.lge.ffplayer.view.GLRenderer.Alignment gravity = com.lge.ffplayer.view.GLRenderer.Alignment.TOP;
                        switch (position) {
                            case 0:
                                gravity = GLRenderer.Alignment.TOP;
                                break;
                            case 1:
                                gravity = GLRenderer.Alignment.CENTER;
                                break;
                            case 2:
                                gravity = GLRenderer.Alignment.BOTTOM;
                                break;
                        }
                        player.setOverlayListener(gravity);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        // Toggles encryption on the relay client. A change only has an effect when the client
        // exists; otherwise it is dropped.
        RadioGroup rgDecrypt = findViewById(R.id.rg_decrypt);
        rgDecrypt.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int radioButtonId) {
                switch (radioButtonId) {
                    case R.id.def_none:
                        if (EmulStreamActivity.this.decrypter != null) {
                            EmulStreamActivity.this.decrypter.setEncryption(false);
                        }
                        break;
                    case R.id.def_aes128:
                        if (EmulStreamActivity.this.decrypter != null) {
                            EmulStreamActivity.this.decrypter.setEncryption(true);
                        }
                        break;
                }
            }
        });
    }

    private void setupPlayer() {
        // The content view must be set before initViews and the findViewById calls below, or every
        // lookup returns null.
        setContentView(R.layout.activity_emul_stream);
        initViews();

        final TopMenuLayout menuLayout = findViewById(R.id.slide_panel_menu);

        final View videoView = findViewById(R.id.stream_view);

        // The joystick only updates the guide text. It sends nothing to the player or the session.
        WheelView3 joystick = (WheelView3) findViewById(R.id.joystick);
        joystick.setJoystickListener(new JoystickGuideListener());

        // ffmpeg play test
        player = new FfmpegPlayer(this);
        player.attachView(videoView);
        player.setListener(new PlayerListener());
        // A pinch reports a factor, which is shown as a rounded percentage. For example, 1.234
        // becomes Math.round(123.4) = 123, shown as "123%". A single tap opens or closes the top
        // menu.
        player.setGestureListener(new GestureListener() {
            @Override
            public void onScale(float scale) {
                String scaleStr = Math.round(scale * 100) + "%";
                showScaleOverlay(scaleStr);
            }

            @Override
            public void onSingleTap() {
                menuLayout.toggleMenu();
            }
        });
    }

    /**
     * onMove and onDirectionChanged write the same text: the direction name, the angle converted
     * from radians to degrees, and the strength, each with two decimals. For example, an angle of
     * π/2 shows as "90.00".
     */
    private class JoystickGuideListener implements WheelView3.JoystickListener {
        @Override
        public void onMove(WheelView3 joystick, double angle, double strength, int direction) {

            String guide = String.format("방향 : %s\n각도 : %2.2f , 강도 : %2.2f", WheelView3.directionName(direction),
                    Math.toDegrees(angle), strength);
            guideText.setText(guide);
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onEnd() {

        }

        @Override
        public void onDirectionChanged(WheelView3 joystick, double angle, double strength, int direction) {
            String guide = String.format("방향 : %s\n각도 : %2.2f , 강도 : %2.2f", WheelView3.directionName(direction),
                    Math.toDegrees(angle), strength);
            guideText.setText(guide);
        }
    }

    /**
     * Runs on back, on finish and again on destroy, so it can run more than once. The session is
     * released only if it exists; the player is destroyed without a null check.
     */
    private void stopStreaming() {
        player.destroy();

        if (testStreamer != null) {
            testStreamer.release();
        }
    }

    /**
     * Fetches device status, then the control spec for its model name, then sends the stream
     * command. Each failure path ends in showConnectionError.
     */
    private void requestDeviceSpec() {

        String tDeviceId = AppPrefs.getInstance().getDeviceId();

        ResponseCallback requestCallback = new ResponseCallback() {
            @Override
            public void onResponseSuccess(String action, Object token, Object data) {

                // The action is compared with the unformatted path template. A response for any
                // other action is ignored, and the loading dialog stays open.
                if ("/service/devices/%s".equals(action)) {
                    DeviceStatusData deviceStatus = (DeviceStatusData) data;

                    // The alias is stored in the field and in prefs before the result code is
                    // checked, so it is saved even when the code later fails.
                    deviceAlias = deviceStatus.getResult().getAlias();
                    AppPrefs.getInstance().setRemoteNickName(deviceAlias);

                    RkLog.debug(TAG, action + " [" + deviceStatus.getResultCode() + "]");
                    // Only the result code "0000" continues to the spec lookup. Any other code
                    // shows the error dialog.
                    if ("0000".equals(deviceStatus.getResultCode())) {
                        // The spec is looked up by the device's model name. A non-null spec caches
                        // cmdData, so the next button press skips this request. A null spec shows
                        // the error.
                        CmdManager.getInstance().getControlAction(new CmdCallback() {
                            @Override
                            public void onControlAction(RkDeviceSpec spec) {
                                if (spec != null) {
                                    cmdData = spec.getCmdData();
                                    sendStreamCommand(deviceAlias, cmdData);
                                } else {
                                    showConnectionError();
                                }
                            }
                        }, deviceStatus.getResult().getModelName());
                    } else {
                        showConnectionError();
                    }
                }
            }

            @Override
            public void onResponseError(String action, Object token, VolleyError error) {
                // Any transport error from the status request ends in the same dialog as a bad
                // result code.
                showConnectionError();
            }
        };

        ThinqApiService.getInstance().requestDeviceStatus(requestCallback, tDeviceId);
    }

    private void showConnectionError() {
        // Hides the loading dialog before the alert so the alert is not shown under it.
        hideLoadingDialog();
        String subject = "알림";
        String errorMessage = "RAC 연결 오류";
        DialogFactory.createAlertDialog(this, subject, errorMessage).show();
    }

    private void showScaleOverlay(final String info) {
        // Removes any pending hide message before posting the new text, so repeated pinches keep
        // the label visible. For example, updates at 0 ms and 1500 ms hide it at 3500 ms, not at
        // 2000 ms.
        handler.removeMessages(2);
        handler.post(new Runnable() {
            @Override
            public void run() {
                scaleText.setVisibility(View.VISIBLE);
                scaleText.setText(info);
            }
        });
        handler.sendEmptyMessageDelayed(2, 2000);
    }

    @Override
    protected void finishActivity() {
        // Releases the player and session before finishing, so nothing keeps playing while the
        // activity closes.
        stopStreaming();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Streaming stops before the default back handling closes the activity.
        stopStreaming();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        String url = null;
        switch (v.getId()) {
            case R.id.btn_play_rac:
                showLoadingDialog(true);
                // The first press fetches the device spec. Later presses reuse the cached alias
                // and cmdData directly.
                if (cmdData == null) {
                    requestDeviceSpec();
                } else {
                    sendStreamCommand(deviceAlias, cmdData);
                }
                break;
            case R.id.btn_play_emul:
                showLoadingDialog(true);
                // Tells the session to start streaming if it exists, starts the relay client, then
                // plays the local UDP port 8002.
                if (testStreamer != null) {
                    testStreamer.startStreaming();
                }
                decrypter.start();
                url = String.format("udp://%s:%s", NetworkUtil.getLocalIpAddress(), "8002");
                playUrl(url);
                break;
            case R.id.btn_play_wowza:
                showLoadingDialog(true);
                // The RTSP address comes from a string resource. No session or relay is involved.
                url = getString(R.string.url_sample_rtsp);
                playUrl(url);
                break;
            case R.id.btn_orientation:
                int orientation = this.getResources().getConfiguration().orientation;
                // Swaps between portrait and landscape. Any other reported orientation leaves the
                // request unchanged.
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The player and views are built before the session, so session callbacks can use the
        // player. The handler is created last, but pinch updates only arrive after the screen is
        // shown.
        setupPlayer();
        initStreaming();

        // Message code 2 hides the zoom label and is the only code handled. showScaleOverlay
        // schedules it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        scaleText.setVisibility(View.GONE);
                        break;
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        // The player and session are released through stopStreaming, then the decrypter is
        // stopped.
        stopStreaming();
        super.onDestroy();
        // The relay client is stopped only here, so it keeps running through back and finish until
        // the activity is destroyed.
        if (decrypter != null) {
            decrypter.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses and resumes with the activity's visibility through pause2 and resume2.
        player.pause2();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.resume2();
    }

    private class PlayerListener implements FfmpegPlayer.Listener {
        @Override
        public void onStateChanged(StreamerState state) {

            RkLog.debug(TAG, "onStateChanged : " + state);
            // Only TIMEOUT, PLAYING and BUFFERING are acted on. Every state is still logged above.
            switch (state) {
                case TIMEOUT:
                    showResultErrorDialog("error_streaming_timeout");
                    break;
                case PLAYING:
                    // The first frames mean the session no longer needs its timeout, so it is
                    // cancelled and the loading dialog is closed.
                    testStreamer.cancelTimeout();
                    hideLoadingDialog();
                    break;
                case BUFFERING:
                    // Buffering only shows a toast. Playback is not stopped.
                    showToastResource(R.string.rk_term_cannot_receive_image_because_network_unstable_ui20_s);
                    break;
            }
        }

        @Override
        public void onVideoSize2(int width, int height) {
        }

        @Override
        public void onError(StreamerError err) {
            RkLog.debug(TAG, "onActionError : " + err);

            // A dialog is not shown once the activity is finishing, because it would need a window
            // that is closing.
            if (!isFinishing()) {
                DialogFactory.createAlertDialog(EmulStreamActivity.this, "알림", "연결 오류 : " + err).show();
            }
        }

        @Override
        public void onFps(float fps) {
        }
    }

    /**
     * Turns session events into playback, timeout handling and error dialogs.
     */
    private class TestStreamListener implements RacSession.Callback {
        @Override
        public void onPreviewStarted(String ip, int port, String session) {
            RkLog.debug(TAG, "onTESTStreamStart ip = " + ip + " , port =" + port);
            playTestStream(String.format("udp://%s:%d", NetworkUtil.getLocalIpAddress(), port), session);
        }

        @Override
        public void onStreamingStarted() {
            // Cancelling before scheduling restarts the timeout instead of adding a second one.
            testStreamer.cancelTimeout();
            testStreamer.scheduleTimeout();
        }

        @Override
        public void onRemoteError(String payload) {
            // A remote error cancels the timeout, shows the payload as a dialog key and releases
            // the player and session.
            testStreamer.cancelTimeout();
            showResultErrorDialog(payload);
            stopStreaming();
        }

        @Override
        public void onError(int errorType, String errorMessage) {
            // Code -10 maps to the timeout key, code -7513 to its own key, and any other code to
            // the generic streaming key. The timeout is cancelled first in every case.
            testStreamer.cancelTimeout();
            if (errorType == -10) {
                showResultErrorDialog("error_streaming_timeout");
            } else if (errorType == -7513) {
                showResultErrorDialog("error_camerastart_7513");
            } else {
                showResultErrorDialog("error_streaming");
            }
        }

        @Override
        public void onCommandAvailable(boolean valid) {
        }

        @Override
        public void onNetworkChanged(boolean isWifi) {
            // Only a change off Wi-Fi shows the data charge notice. A change to Wi-Fi shows
            // nothing.
            if (!isWifi) {
                showToastText(getString(R.string.rk_toast_homeview_data_fee_notice_s));
            }
        }

        @Override
        public void onSendCommand(int count, String session) {
            // StartCamera is out: the session is requested next, as HomeView does on its answer.
            testStreamer.requestSession();
        }
    }

}
