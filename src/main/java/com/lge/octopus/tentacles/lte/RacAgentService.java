/*
 * Runs a bound Android service that drives one remote-access session and forwards its events to a
 * RacController.RacListener. startAgent resets connection data, creates or reuses the static
 * RacSession, registers a connectivity receiver the first time and asks the session to verify its
 * connection. Session callbacks then either fetch destination session info, retrying once a second
 * on the main-looper handler, or send a create-session request whose success opens the session.
 * The session, running and mobileNetwork are static, so they outlive any one instance. stopAgent
 * tears the session down, and cleanup (from onDestroy) unregisters the receiver and cancels
 * pending retries.
 */
package com.lge.octopus.tentacles.lte;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.lge.octopus.tentacles.lte.rac.ErrorCode;
import com.lge.octopus.tentacles.lte.rac.ErrorCodeParser;
import com.lge.octopus.tentacles.lte.rac.server.SessionRequest;
import com.lge.octopus.tentacles.lte.rac.server.request.BuddySessionRequest;
import com.lge.octopus.tentacles.lte.rac.server.request.CreateSessionRequest;
import com.lge.octopus.tentacles.lte.connection.ConnectionListener;
import com.lge.octopus.tentacles.lte.connection.ConnectionState;
import com.lge.octopus.tentacles.lte.connection.NetworkChangeMonitor;
import com.lge.octopus.tentacles.lte.connection.RacSession;
import com.lge.octopus.tentacles.lte.session.SessionInfo;
import lib.media.common.AppLogger;

public class RacAgentService extends Service {

    private static final String TAG = RacAgentService.class.getSimpleName();
    /**
     * Shared across service instances and cleared only by stopAgent; request callbacks check it
     * for null because stopAgent can clear it while a request is still in flight.
     */
    private static RacSession session;

    private Context context;
    /**
     * Non-null means a create-session request was already issued, which makes allocatePS a no-op;
     * stopAgent and RAC_SERVER_SHUT_DOWN reset it.
     */
    private CreateSessionRequest psAllocator;

    /**
     * Retries left for fetchDestSessionInfo: set to 15, so with running true the fetch is tried at
     * most 16 times before error 55 is reported.
     */
    private int retryCount;
    /**
     * True from startAgent until cleanup; it also decides whether networkReceiver is registered,
     * which keeps registerReceiver and unregisterReceiver paired.
     */
    private static boolean running;
    private static boolean mobileNetwork;
    private RacController.RacListener listener;

    /**
     * Message 0 triggers a fetch; scheduleFetch posts it, and removeCallbacksAndMessages(null) in
     * cleanup and stopAgent cancels any pending retry.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                fetchDestSessionInfo();
            }
        }
    };

    /**
     * Relays connectivity changes to the listener, checking it for null first; it is registered
     * only while running is true.
     */
    private NetworkChangeMonitor.ConnectivityReceiver networkReceiver = new NetworkChangeMonitor.ConnectivityReceiver(new NetworkChangeMonitor.ConnectivityListener() {
        @Override
        public void onDisconnected() {
            if (listener != null) {
                listener.onDisconnect("NETWORK_CHANGED");
            }
        }

        @Override
        public void onConnected(boolean mobile) {
            if(listener != null) {
                listener.onNetworkChanged(mobile);
            }
        }
    });

    /**
     * Builds and runs a request only while psAllocator is null, so repeat calls do nothing until
     * stopAgent or a server shutdown clears it. onSuccess opens the session only if a session still exists and the
     * agent is running.
     */
    private void allocatePS() {
        AppLogger.debug(TAG, "[allocatePS] : " + psAllocator);
        if (psAllocator == null) {
            psAllocator = new CreateSessionRequest(context, new SessionRequest.ResponseListener() {
                @Override
                public void onSuccess() {
                    AppLogger.info(TAG, "[allocatePS]onSuccess()");
                    if (session != null && running) {
                        session.openSession();
                    }
                }

                @Override
                public void onFailure(String reason) {
                    AppLogger.info(TAG, "[allocatePS]onError() : " + reason);
                    ErrorCode errorCode = ErrorCodeParser.parse(reason);
                    // 56: session already exists, 60: any other failure
                    int errCode = ErrorCode.CGS_SESSION_ALREADY_EXIST == errorCode ? 56 : 60;
                    // Failures are reported only while the agent is running, and the listener is
                    // called without a null check.
                    if(running) {
                        listener.onErrorCode(errCode);
                    }
                }
            });
            psAllocator.execute();
        }
    }

    /**
     * Posts through a fresh main-looper Handler rather than the field handler, so cleanup and
     * stopAgent do not cancel this delayed allocatePS.
     */
    private void allocatePSDelayed(long delay) {
        Runnable relayCreator = new Runnable() {
            @Override
            public void run() {
                allocatePS();
            }
        };

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.postDelayed(relayCreator, delay);
    }

    /**
     * Connections are reset on every call. The static session is created only once, until
     * stopAgent sets session back to null; its listener is set again on every call.
     */
    private void initSession() {
        context = getApplicationContext();
        SessionInfo.getInstance(context).resetConnections();
        if (session == null) {
            session = new RacSession(context);
        }
        session.setListener(new ConnectionListener() {
            @Override
            public void onReset() {
                AppLogger.info(TAG, "onStartStreaming");
                listener.onStartStreaming();
            }

            @Override
            public void onSessionReady(String ip, int port, String skey) {
                AppLogger.info(TAG, "onStartPreview :: localBindPort = " + port);
                listener.onStartPreview(ip, port, skey);
            }

            @Override
            public void onError(String errorCode) {
                AppLogger.info(TAG, "[RacAgent]onError() : " + errorCode);
                ErrorCode racErrorCode = ErrorCodeParser.parse(errorCode);
                handleError(racErrorCode);
            }

            @Override
            public void onRacCommand(RacController.SocketInfo info, byte command) {
                AppLogger.info(TAG, "[RacAgent]onSocketRetrieved()");
                listener.onSocketRetrieved(info, command);
            }

            @Override
            public void onMessage(String command) {
                AppLogger.info(TAG, "[RacAgent]onCommandRetrieved()");
                listener.onCommandRetrieved(command);
            }

            @Override
            public void onMobileChanged(boolean isMobile) {
                AppLogger.info(TAG, "[RacAgent]onRSConnected()");
                // True maps to onConnected; false maps to onDisconnect with an empty reason.
                if(isMobile) {
                    listener.onConnected();
                } else {
                    listener.onDisconnect("");
                }
            }

            @Override
            public void onCheckOnlyChanged(boolean isCheckOnly) {
                AppLogger.info(TAG, "[RacAgent]onPSConnected() = " + isCheckOnly + " , sIsMobile : " + mobileNetwork);
                // When isCheckOnly is true, a fetch with 15 retries starts only on a mobile
                // network and nothing happens otherwise; when it is false, a session is allocated
                // instead.
                if (isCheckOnly) {
                    if(mobileNetwork) {
                        retryCount = 15;
                        fetchDestSessionInfo();
                    }
                } else {
                    allocatePS();
                }
            }
        });
    }

    /**
     * Stops the heartbeat but keeps the session. The receiver is unregistered only when running is
     * true, because Android throws IllegalArgumentException for a receiver that is not registered.
     */
    private void cleanup() {
        if (session != null) {
            session.stopHeartBeatTimer();
        }

        if (running) {
            unregisterReceiver(networkReceiver);
        }

        handler.removeCallbacksAndMessages(null);
        running = false;
    }

    /**
     * Does nothing, and schedules no retry, when ConnectionState reports mobile. On success the
     * remote connection starts only if mobileNetwork is set, a session exists and the agent is
     * running.
     */
    private void fetchDestSessionInfo() {
        AppLogger.debug(TAG, "[getDestSessionInfo]");
        ConnectionState state = ConnectionState.getInstance();
        if (!state.isMobile()) {
            BuddySessionRequest buddySessionRequest = new BuddySessionRequest(context, new SessionRequest.ResponseListener() {
                @Override
                public void onSuccess() {
                    AppLogger.info(TAG, "[getDestSessionInfo]onSuccess()");
                    if(mobileNetwork && session != null && running) {
                        session.startRemoteConnection();
                    }
                }

                @Override
                public void onFailure(String reason) {
                    AppLogger.info(TAG, "[getDestSessionInfo]onError() : " + reason);
                    // With retryCount at 15, failures count it down to 0 through 15 rescheduled
                    // attempts, and the next failure reports 55. When not running, the count still
                    // drops but scheduleFetch posts nothing.
                    if (retryCount > 0 || !running) {
                        retryCount--;
                        scheduleFetch();
                    } else {//retry over
                        listener.onErrorCode(55);
                    }
                }
            });
            buddySessionRequest.execute();
        }
    }

    private void handleError(ErrorCode errorCode) {
        // Maps parser results to listener codes. RAC_IP_ADDRESS_CHANGED and RAC_SESSION_NOT_FOUND
        // are ignored, and any code without its own case becomes 60.
        switch (errorCode) {
            case RAC_SERVER_SHUT_DOWN:
                if (session != null) {
                    session.closeSession();
                }
                // Must be cleared, otherwise the delayed allocatePS would see the old request and
                // do nothing.
                psAllocator = null;
                allocatePSDelayed(500);
                break;
            case TCP_HANDSHAKING_TIMEOUT:
                listener.onErrorCode(57);
                break;
            case RAC_IP_ADDRESS_CHANGED:
                break;
            case STREAM_TIMEOUT:
                listener.onErrorCode(59);
                break;
            case RAC_SESSION_NOT_FOUND:
                break;
            default:
                listener.onErrorCode(60);
                break;
        }
    }

    private void startSession() {
        if (session != null) {
            session.verifyConnection();
        }
    }

    private void scheduleFetch() {
        if(running) {
            handler.sendEmptyMessageDelayed(0, 1000L);
        }
    }

    /**
     * initSession runs on every call. The receiver is registered only on the change from not
     * running to running, and running is set after that check so it sees the earlier state.
     */
    public void startAgent() {
        initSession();

        if(!running) {
            registerReceiver(networkReceiver, NetworkChangeMonitor.getFilter());
        }
        running = true;

        startSession();
    }

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service through the binder.
         */
        RacAgentService getService() {
            return RacAgentService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.info(TAG, "[RacAgentService][lifecycle] onBind()");
        return binder;
    }

    @Override
    public void onCreate() {
        AppLogger.info(TAG, "[RacAgentService][lifecycle] onCreate()");
        super.onCreate();
        // Builds the session early; startAgent calls initSession again, which resets connections
        // and replaces the session listener.
        initSession();
    }

    @Override
    public void onDestroy() {
        AppLogger.info(TAG, "[RacAgentService][lifecycle] onDestroy()");
        cleanup();
        super.onDestroy();
    }

    /**
     * Stops only the heartbeat; the session and receiver stay until stopAgent or onDestroy. The
     * default onUnbind returns false.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        AppLogger.info(TAG, "[RacAgentService][lifecycle] onUnbind()");
        if (session != null) {
            session.stopHeartBeatTimer();
        }
        return super.onUnbind(intent);
    }

    /**
     * Drops the static session so pending request callbacks find it null. running and the receiver
     * are left for cleanup, and the listener must be set because onDisconnect is called
     * unconditionally.
     */
    public void stopAgent() {
        if(session != null) {
            session.stopHeartBeatTimer();
            session.disconnect();
            session = null;
        }
        psAllocator = null;

        handler.removeCallbacksAndMessages(null);

        listener.onDisconnect("USER_REQUEST");
    }

    public void setListener(RacController.RacListener listener) {
        this.listener = listener;
    }

    /**
     * Static flag read by onCheckOnlyChanged and by the fetch success callback.
     */
    public void setMobileNetwork(boolean isMobile) {
        mobileNetwork = isMobile;
    }
}
