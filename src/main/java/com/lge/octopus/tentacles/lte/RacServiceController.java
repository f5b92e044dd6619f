/*
 * Implements RacController by binding in-process to RacAgentService and calling it directly.
 * initialize binds, and onServiceConnected stores the service, hands it the listener and runs any
 * connect that arrived before binding finished. connect writes the session and device data into
 * SessionInfo before starting the agent with mobileNetwork set. disconnect stops the agent and
 * release unbinds; calls made while no service is bound only log.
 */
package com.lge.octopus.tentacles.lte;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.lge.octopus.tentacles.lte.session.ServerConfig;
import com.lge.octopus.tentacles.lte.session.SessionInfo;
import lib.media.common.AppLogger;

public class RacServiceController implements RacController {

    /**
     * Log tag used by every AppLogger call in this class.
     */
    private static final String TAG = "b";
    private RacAgentService service;
    private RacListener listener;
    private Context context;
    private boolean bound = false;
    /**
     * Holds only the most recent connect made before binding completes; an earlier one is
     * overwritten and never runs.
     */
    private Runnable pendingAction = null;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder malService) {
            try {
                service = ((RacAgentService.LocalBinder) malService).getService();
                service.setListener(listener);
                if(pendingAction != null) {
                    // ServiceConnection callbacks run on the main thread, so this Handler posts
                    // the pending connect to the main looper once the service is set.
                    new Handler().post(pendingAction);
                    pendingAction = null;
                    AppLogger.debug(TAG, "[onServiceConnected] pending action done");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    public RacServiceController(Context context, RacListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void initialize() {
        Intent service = new Intent(context, RacAgentService.class);
        // Stores whether the bind was accepted so release unbinds only in that case.
        bound = context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void disconnect() {
        if (service != null) {
            service.stopAgent();
        } else {
            AppLogger.info(TAG, "[disconnect]mRacAgentService is NULL");
        }
    }

    @Override
    public void connect(final String deviceId, final String deviceAuth, String applicationSessionId, String destDeviceId) {
        SessionInfo.getInstance(context).setUserSession(applicationSessionId);
        SessionInfo.getInstance(context).setRemoteDeviceId(destDeviceId);
        if (service != null) {
            // Set before startAgent so that session callbacks see a mobile network.
            service.setMobileNetwork(true);
            startConnection(deviceId, deviceAuth);
        } else {
            pendingAction = new Runnable() {
                String id = deviceId;
                String auth = deviceAuth;
                @Override
                public void run() {
                    service.setMobileNetwork(true);
                    startConnection(id, auth);
                }
            };
            AppLogger.info(TAG, "[getDeviceList]mRacAgentService is NULL");
        }
    }

    @Override
    public void register(String gcmKey) {
        ServerConfig.getInstance().setAppKey(gcmKey);
        if (service != null) {
            service.setListener(listener);
        } else {
            AppLogger.info(TAG, "[register]mRacAgentService is NULL");
        }
        AppLogger.debug(TAG, "[register]" + gcmKey);
    }

    @Override
    public void release() {
        if (bound) {
            context.unbindService(serviceConnection);
        }
        // Cleared here because onServiceDisconnected is not called after an explicit
        // unbindService.
        service = null;
    }

    /**
     * Stores the device id and auth in SessionInfo even when no service is bound; in that case the
     * agent is not started.
     */
    public void startConnection(String deviceId, String deviceAuth) {
        SessionInfo.getInstance(context).setDeviceId(deviceId);
        SessionInfo.getInstance(context).setDeviceAuth(deviceAuth);

        if (service != null) {
            service.startAgent();
        } else {
            AppLogger.info(TAG, "[connect]mRacAgentService is NULL");
        }
    }

}
