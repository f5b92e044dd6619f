/*
 * Runs a connection session to a remote device through a RacController and relays its events to a
 * Callback. startSession registers the app key and stores the ids. It then sends the start-camera
 * command (at once in test mode, after 2 s for a local device) or requests authorization and, on
 * success, connects after a close delay. Controller events are repackaged as Messages and handled
 * on messageHandler's thread. startStreaming stops the camera, disconnects and records the close
 * time that spaces out the next connect. release also frees the controller and drops queued
 * messages.
 */
package com.misalor.streaming.rac;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.VolleyError;
import com.lge.octopus.tentacles.lte.RacController;
import com.lge.octopus.tentacles.lte.RacServiceController;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.http.data.ResultData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.network.ApiService;
import com.misalor.streaming.network.ResponseCallback;
import com.misalor.streaming.network.ThinqApiService;

public class RacSession {

    private static final String LOG_TAG = "b";

    /**
     * Holds the start and stop camera commands. When it is null, sendStartCamera and
     * sendStopCamera return early and hasCommand reports false.
     */
    private CmdData command;
    private String session, localDeviceId, remoteDeviceId, remoteDeviceNickName;
    /**
     * started is set by startStreaming and blocks requestSession and connectAfterDelay. stopped is
     * set from outside and blocks startStreaming. startSession resets both.
     */
    private boolean started = false, previewStarted, stopped;
    private RacController racAgent;
    private long racCloseDelay = 0L;
    private Callback callback;
    /**
     * The last result code that was not "0000", from the auth request or the start-camera request.
     * sendStopCamera checks it before sending.
     */
    private String resultCode;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs RacSession, so
     * that thread must have one.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Reports error code -10 through onError unless cancelTimeout removes it first.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onError(-10, null);
            }
        }
    };
    /**
     * Each event is turned into a Message on messageHandler, so Callback methods run on that
     * handler's thread rather than on the thread the controller calls from.
     */
    private RacController.RacListener racListener = new RacController.RacListener() {
        @Override
        public void onSocketRetrieved(RacController.SocketInfo sessionInfo, byte b) {
        }

        @Override
        public void onNetworkChanged(boolean wifi) {
            RkLog.error(LOG_TAG, "onNetworkChanged :: wifi = " + wifi);
            Message message = messageHandler.obtainMessage(MessageHandler.MSG_RAC_NETWORK_CHANGED);
            Bundle bundle = new Bundle();
            bundle.putBoolean("wifi", wifi);
            message.setData(bundle);
            // A delay of 0 queues the message to run as soon as the handler's looper reaches it.
            messageHandler.sendMessageDelayed(message, 0);
        }

        @Override
        public void onConnected() {
            RkLog.debug(LOG_TAG, "onConnected()...");
        }

        @Override
        public void onDisconnect(String errorCode) {
            RkLog.debug(LOG_TAG,"onDisconnected()");

            Message message = messageHandler.obtainMessage(MessageHandler.MSG_RAC_DISCONNECT);
            Bundle bundle = new Bundle();
            bundle.putString("reason", errorCode);
            message.setData(bundle);
            messageHandler.sendMessageDelayed(message, 0);
        }

        @Override
        public void onStartPreview(String localBindIp, int localBindPort, String secretKey) {
            RkLog.error(LOG_TAG, "onStartPreview :: localBindPort = " + localBindPort);
            // Set right away on the listener's thread, before the queued message reaches the
            // callback.
            previewStarted = true;
            Message message = messageHandler.obtainMessage(MessageHandler.MSG_RAC_START_PREVIEW);
            Bundle bundle = new Bundle();
            bundle.putString("localBindIp", localBindIp);
            bundle.putInt("localBindPort", localBindPort);
            bundle.putString("secretKey", secretKey);
            message.setData(bundle);
            messageHandler.sendMessageDelayed(message, 0);
        }

        @Override
        public void onStartStreaming() {
            RkLog.error(LOG_TAG, "onStartStreaming");
            Message message = messageHandler.obtainMessage(MessageHandler.MSG_RAC_START_STREAMING);
            messageHandler.sendMessageDelayed(message, 0);
        }

        @Override
        public void onErrorCode(int i) {
            RkLog.debug(LOG_TAG, "onFail()...");

            Message message = messageHandler.obtainMessage(MessageHandler.MSG_RAC_ERROR);
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", i);
            message.setData(bundle);
            messageHandler.sendMessageDelayed(message, 0);
        }

        @Override
        public void onCommandRetrieved(String s) {
            RkLog.debug(LOG_TAG, "onReceived()...");

            Message message = messageHandler.obtainMessage(MessageHandler.MSG_RAC_RECEIVED);
            Bundle bundle = new Bundle();
            bundle.putString("data", s);
            message.setData(bundle);
            messageHandler.sendMessageDelayed(message, 0);
        }
    };

    class MessageHandler extends Handler {
        static final int MSG_RAC_CONNECTED = 1;
        static final int MSG_RAC_DISCONNECT = 2;
        static final int MSG_RAC_RECEIVED = 3;
        static final int MSG_RAC_ERROR = 7;
        static final int MSG_RAC_START_PREVIEW = 11;
        static final int MSG_RAC_NETWORK_CHANGED = 12;
        static final int MSG_RAC_START_STREAMING = 13;

        public MessageHandler() {
        }

        /**
         * Only the preview, streaming, network-change and error messages reach the Callback.
         * Connected, received and disconnect messages are only logged.
         */
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_RAC_START_PREVIEW:
                    RkLog.error(LOG_TAG, "MSG_RAC_START_PREVIEW onStartPreview() :: is callback = " + (callback != null));
                    Bundle data = message.getData();
                    if (callback != null) {
                        callback.onPreviewStarted(data.getString("localBindIp"),
                                data.getInt("localBindPort"),
                                data.getString("secretKey"));
                    }
                    break;
                case MSG_RAC_START_STREAMING:
                    RkLog.error(LOG_TAG, "MSG_RAC_START_PREVIEW onStartPreview() :: is callback = " + (callback != null));
                    if (callback != null) {
                        callback.onStreamingStarted();
                    }
                    break;
                case MSG_RAC_NETWORK_CHANGED:
                    boolean isWifiNetwork = message.getData().getBoolean("wifi");
                    if (callback != null) {
                        callback.onNetworkChanged(isWifiNetwork);
                    }
                    break;
                case MSG_RAC_CONNECTED:
                    RkLog.debug(LOG_TAG, "Connected to RAC");
                    break;
                case MSG_RAC_RECEIVED:
                    String str = message.getData().getString("data");
                    RkLog.debug(LOG_TAG,"Received data = " + str);
                    break;
                case MSG_RAC_DISCONNECT:
                    str = message.getData().getString("reason");
                    RkLog.debug(LOG_TAG, "Disconnected errorCode = " + str);
                    break;
                case MSG_RAC_ERROR:
                    // The error is first passed to onError through handleError. The controller is
                    // then disconnected for any code except 57.
                    int errorCode = message.getData().getInt("errorCode");
                    handleError(errorCode);
                    RkLog.error(LOG_TAG, "onError = " + errorCode);
                    if (errorCode != 57) {
                        RkLog.debug(LOG_TAG,"RacAgent will be disconnect this session. try again");
                        racAgent.disconnect();
                    }
                    break;
            }
        }

        /**
         * Logs a message for four specific codes, then passes every code, listed or not, unchanged
         * to onError with a null text.
         */
        private void handleError(int errorCode) {
            switch (errorCode) {
                case 56:
                    RkLog.debug(LOG_TAG, "Already exsit session, please try after 30seconds");
                    break;
                case 55:
                    RkLog.debug(LOG_TAG, "There are no buddy. please check device's ready");
                    break;
                case 51:
                    RkLog.debug(LOG_TAG, "No Internet connection. please check your connection");
                    break;
                case 58:
                    RkLog.debug(LOG_TAG, "Login failed, please check your account information");
                    break;
            }
            if (callback != null) {
                callback.onError(errorCode, null);
            }
        }
    }

    /**
     * The listener above refers to messageHandler only when an event arrives, so it is initialized
     * in time even though it is declared later.
     */
    private MessageHandler messageHandler = new MessageHandler();

    /**
     * The controller is given the application context rather than the Activity, and it is
     * initialized right away, before startSession registers a key.
     */
    public RacSession(Activity activity) {
        racAgent = new RacServiceController(activity.getApplicationContext(), racListener);
        racAgent.initialize();
    }

    // Remaining part of the 3 second gap required after the last RAC close; 0 when already elapsed
    private long computeRacCloseDelay() {
        long racCloseTime = AppPrefs.getInstance().getRacCloseTime();
        // Example: a close 1200 ms ago gives 3000 - 1200 = 1800 ms. A close 5000 ms ago gives
        // -2000, which is clamped to 0. A stored time in the future gives more than 3000, which is
        // also clamped to 0.
        racCloseDelay = 3000 - (System.currentTimeMillis() - racCloseTime);

        if (racCloseDelay < 0 || racCloseDelay > 3000) {
            racCloseDelay = 0;
        }

        RkLog.debug(LOG_TAG, "mRacCloseDelay : " + racCloseDelay);
        return racCloseDelay;
    }

    private void connectAfterDelay() {
        if (started) return;
        // started is checked only when the connect is scheduled, not when it runs. The new Handler
        // posts to the calling thread's Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty string is passed as the second argument.
                racAgent.connect(localDeviceId,
                        "",
                        session,
                        remoteDeviceNickName);
            }
        }, computeRacCloseDelay());
    }

    public void startSession(boolean isLocalDevice,
                             String localDeviceId,
                             String session,
                             String remoteDeviceId,
                             String remoteDeviceNickName,
                             CmdData command) {
        // The service phase read from preferences picks which of the two app key strings is
        // registered.
        String racAppKey = AppPrefs.getInstance().getServicePhase().equals("OP")
                ? "YOUR_OP_RAC_APP_KEY"
                : "YOUR_RAC_APP_KEY";
        // The app key is masked as "****" in the log, while the other values are logged as given.
        RkLog.debug(LOG_TAG, String.format("\nlocalDeviceId = %s\n" +
                "appkey = %s\n" +
                "session = %s\n" +
                "remoteDeviceId = %s\n" +
                "remoteDeviceNickName = %s",
                localDeviceId, "****", session, remoteDeviceId, remoteDeviceNickName));


        // Clears the flags from any earlier session, so startStreaming and requestSession work
        // again.
        started = false;
        stopped = false;

        racAgent.register(racAppKey);
        this.localDeviceId = localDeviceId;
        this.session = session;
        this.remoteDeviceId = remoteDeviceId;
        this.remoteDeviceNickName = remoteDeviceNickName;
        this.command = command;
        // Tells a Callback that is already set whether a command is available. setCallback does
        // the same for one set later.
        if (callback != null) {
            callback.onCommandAvailable(command != null);
        }

        // Test mode sends the command immediately. A local device waits 2000 ms before sending it.
        // Otherwise authorization is requested, and a connect follows when it succeeds.
        if (AppConfig.getInstance().requestSessionTest) {
            sendStartCamera();
        } else if (isLocalDevice) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStartCamera();
                }
            }, 2000);
        } else {
            requestSession();
        }
    }

    /**
     * Order: cancel the timeout, stop the camera (possibly skipped), disconnect, record the close
     * time, and mark the session started so later connect and auth calls return early.
     */
    public void startStreaming() {
        if (stopped) return;

        cancelTimeout();
        sendStopCamera();
        racAgent.disconnect();
        // computeRacCloseDelay reads this timestamp to make the next connect wait until 3 s after
        // this close.
        AppPrefs.getInstance().setRacCloseTime(System.currentTimeMillis());
        started = true;
    }

    /**
     * If the session is not stopped, startStreaming stops the camera and records the close time.
     * The timeout is cancelled again in case stopped made startStreaming return early. Clearing
     * messageHandler drops queued events so none reach the Callback after release.
     */
    public void release() {
        startStreaming();
        cancelTimeout();
        racAgent.release();
        messageHandler.removeCallbacksAndMessages(null);
    }

    public interface Callback {
        void onRemoteError(String errorType);

        void onNetworkChanged(boolean wifiNetwork);

        void onPreviewStarted(String localBindIp, int localBindPort, String secretKey);

        void onStreamingStarted();

        void onError(int errorCode, String s);

        void onCommandAvailable(boolean available);

        void onSendCommand(int requestId, String url);
    }

    public boolean hasCommand() {
        return command != null;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Reports command availability at once, so a callback set after startSession still learns the
     * current state.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
        if (this.callback != null) {
            this.callback.onCommandAvailable(command != null);
        }
    }

    public void requestSession() {
        if (started) return;

        // "0000" leads to a delayed connect. The literal "error_camerastart_7513" or any code
        // starting with "75" goes to onRemoteError; any other code, or a network failure, gives
        // onError(-1).
        ThinqApiService.getInstance().requestRacAuth(new ResponseCallback() {
            @Override
            public void onResponseSuccess(String s, Object list, Object object) {
                ResultData resultData = (ResultData) object;
                if ("0000".equals(resultData.getResultCode())) {
                    connectAfterDelay();
                } else {
                    resultCode = resultData.getResultCode();
                    if ("error_camerastart_7513".equals(resultCode)
                            || resultData.getResultCode().startsWith("75")) {
                        if (callback != null) {
                            callback.onRemoteError(resultCode);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(-1, null);
                        }
                    }
                }
            }

            @Override
            public void onResponseError(String s, Object list, VolleyError volleyError) {
                if (callback != null) {
                    callback.onError(-1, null);
                }
            }
        });
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Does nothing without a command. The request id passed to onSendCommand is
     * always 1111.
     */
    public void sendStartCamera() {
        if (command == null)
            return;
        String racId = AppPrefs.getInstance().getThinqRacUri();
        ApiService apiService = ThinqApiService.getInstance();
        // The returned uri is handed to onSendCommand right after the request is built, while its
        // result arrives later through this ResponseCallback.
        String uri = apiService.buildControlRequest(new ResponseCallback() {
                    @Override
                    public void onResponseSuccess(String s, Object list, Object object) {
                        ResultData resultData = (ResultData) object;
                        if ("0000".equals(resultData.getResultCode())) {
                            return;
                        }

                        resultCode = resultData.getResultCode();
                        if (resultCode.startsWith("75")) {
                            if (callback != null) {
                                // "7513" is passed on as "error_camerastart_7513", the same form
                                // requestSession forwards; other codes starting with "75" are
                                // passed unchanged.
                                callback.onRemoteError("7513".equals(resultCode) ? ("error_camerastart_7513") : (resultCode));
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(-1, null);
                            }
                        }
                    }

                    @Override
                    public void onResponseError(String s, Object list, VolleyError volleyError) {
                        if (callback != null) {
                            callback.onError(-1, null);
                        }
                    }
                }, remoteDeviceId,
                command.StartCamera.ctrlKey,
                command.StartCamera.command, racId, null);
        if (callback != null) {
            callback.onSendCommand(1111, uri);
        }

    }

    public void scheduleTimeout() {
        // Example: with 1800 ms of close delay left, the timeout fires after 31800 ms. Calling
        // this again without cancelTimeout queues a second run.
        mainHandler.postDelayed(timeoutTask, computeRacCloseDelay() + 30_000);
    }

    public void sendStopCamera() {
        if (command == null)
            return;

        // The stop command is skipped when the last result code is 7513, in either its bare or its
        // prefixed form.
        if ((resultCode != null && "error_camerastart_7513".equals(resultCode))
                || "7513".equals(resultCode)) {
            return;
        }

        // No response callback is given, so the result of the stop request is not looked at here.
        ThinqApiService.getInstance().buildControlRequest(null, remoteDeviceId,
                command.StopCamera.ctrlKey, command.StopCamera.command, null, null);
    }

    public void cancelTimeout() {
        // Removes every pending post of timeoutTask from mainHandler, so calling it with nothing
        // scheduled does nothing.
        mainHandler.removeCallbacks(timeoutTask);
    }
}
