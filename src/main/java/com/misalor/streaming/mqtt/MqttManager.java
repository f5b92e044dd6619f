/*
 * Runs the MQTT setup as a chain of steps: register the client, build a CSR (certificate signing
 * request) in the background, request and save a client certificate, fetch the server route, then
 * connect and subscribe. Each HTTP success arrives in onResponseSuccess, which checks the result
 * code and calls runStep for the next step. Connection events and the manager's own failures both
 * go through onStateChanged. That method clears the connecting flag and passes the event to every
 * registered listener. setContext must be called before connect, and stop sets a flag that makes
 * runStep ignore later steps until connect is called again.
 */
package com.misalor.streaming.mqtt;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.network.http.data.ClientCertificateData;
import com.misalor.streaming.network.http.data.MqttRouteData;
import com.misalor.streaming.network.http.data.ResultData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.network.ResponseCallback;
import com.misalor.streaming.network.ThinqApiService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as the HTTP callback for every request it sends and as the listener handed to the
 * MqttConnection it creates, so both kinds of event end up here.
 */
public class MqttManager implements ResponseCallback, MqttListener {
    private static final String TAG = "d";
    private static MqttManager instance;
    private static final Object lock = new Object();

    private MqttConnection connection;
    private Context context;
    /**
     * Set by stop and cleared by connect; while it is true, runStep drops every step, so late HTTP
     * responses cannot restart the chain.
     */
    private boolean stopped;
    /**
     * Comes from prefs in connect, or from the certificate response; it is used both to subscribe
     * and to unsubscribe.
     */
    private String subscription;
    /**
     * Filled in by connect and passed to CertificateHelper and to MqttConnection.connect, so the
     * steps must see the same values connect read.
     */
    private String filesDir, csrKey;
    /**
     * Set from the route response just before the CONNECT step reads it.
     */
    private String mqttServer;
    /**
     * CopyOnWriteArrayList lets a listener add or remove listeners while a notification loop is
     * iterating, without a ConcurrentModificationException.
     */
    private List<MqttListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * True from connect until onStateChanged receives Fail, Disconnect or Connected; disconnect
     * also clears it.
     */
    private boolean connecting ;

    private MqttManager() {
    }

    public enum MqttStep {
        REGIST_CLIENT,
        SAVE_CERT_PEM,
        GET_SERVER_ROUTE,
        CONNECT,
        DISCONNECT
    }

    /**
     * Takes the lock on every call, not only when the instance is first created.
     */
    public static MqttManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new MqttManager();
            }
        }

        return instance;
    }

    public void addListener(MqttListener listener) {
        // The contains check keeps duplicates out, so a listener added twice is still notified
        // once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MqttListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void disconnect() {
        RkLog.info(TAG, "MQTT disconnect");

        // Cleared before the DISCONNECT step so that a later connect is not skipped, even if no
        // Disconnect state ever arrives.
        connecting = false;

        runStep(MqttStep.DISCONNECT);
    }

    public void connect(boolean isRegister) {
        RkLog.info(TAG, "MQTT Connect : " + isRegister);

        // Clearing stopped first lets runStep run again after an earlier stop.
        stopped = false;

        // When a handshake is already running or the connection is ready, the call does nothing
        // and isRegister is ignored.
        if (isConnecting() || isConnected()) {
            // nothing to do
        } else {
            connecting = true;

            // Reads context, so setContext must already have been called; a null context throws a
            // NullPointerException here.
            filesDir = context.getFilesDir().getPath();
            csrKey = CertificateHelper.readKeystoreProperty(context);
            subscription = AppPrefs.getInstance().getMqttSubscription();
            // Registers from scratch when forced, when no subscription is stored, or when there is
            // no keystore. For example, isRegister false with a stored subscription and an
            // existing keystore goes straight to GET_SERVER_ROUTE and reuses the saved
            // certificate.
            if (isRegister || TextUtils.isEmpty(subscription)
                    || CertificateHelper.hasKeystore(filesDir, csrKey) == false) {
                runStep(MqttStep.REGIST_CLIENT);
            } else {
                runStep(MqttStep.GET_SERVER_ROUTE);
            }
        }
    }

    public void connectWithSettings() {
        // Forces registration when the re-login pref is "Y" or the reset flag is set. The reset
        // flag defaults to true, so a first run always registers.
        connect("Y".equals(AppPrefs.getInstance().getThinqReLogin())
                || AppPrefs.getInstance().isMqttReset());
    }

    /**
     * The order matters: disconnect runs its DISCONNECT step while stopped is still false, and
     * setting stopped first would make runStep skip it.
     */
    public void stop() {
        disconnect();
        stopped = true;
    }

    public boolean isConnected() {
        return connection != null && connection.isReady();
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStateChanged(MqttConnectionState state, String message) {
        // Debug and any other state leave connecting unchanged. Connected also clears the re-login
        // and reset prefs, so the next connectWithSettings reuses the saved certificate.
        switch (state) {
            case Fail:
            case Disconnect:
                connecting = false;
                break;
            case Connected:
                connecting = false;
                AppPrefs.getInstance().setThinqReLogin("N");
                AppPrefs.getInstance().setMqttReset(false);
                break;
        }

        // Every listener receives every state, including the Debug events sent for each HTTP
        // success.
        for (MqttListener l : listeners) {
            notifyState(l, state, message);
        }
    }

    @Override
    public void onMessage(String topic, MqttMsgData msg) {
        for (MqttListener l : listeners) {
            notifyMessage(l, topic, msg);
        }
    }

    private void notifyState(final MqttListener listener,
                             final MqttConnectionState state,
                             final String message) {
        if (listener == null) {
            return;
        }

        // Activity listeners get the callback posted to their UI thread, and a finishing Activity
        // is skipped. Any other listener is called on the current thread.
        if (listener instanceof Activity) {
            Activity activity = (Activity) listener;
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStateChanged(state, message);
                    }
                });
            }
        } else {
            listener.onStateChanged(state, message);
        }
    }

    private void notifyMessage(final MqttListener listener, final String topic, final MqttMsgData msg) {
        if(listener == null) {
            return;
        }

        // An empty stored device id drops every message, and otherwise only messages whose device
        // id matches exactly are delivered.
        String strDeviceId = AppPrefs.getInstance().getDeviceId();
        // only deliver messages that belong to the current device
        if(TextUtils.isEmpty(strDeviceId) || !strDeviceId.equals(msg.getDeviceId())) {
            return;
        }

        if(listener instanceof Activity) {
            Activity activity = (Activity)listener;
            if(!activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(topic, msg);
                    }
                });
            }
        } else {
            listener.onMessage(topic, msg);
        }
    }

    @Override
    public void onResponseError(String path, Object tag, VolleyError error) {
        // Any HTTP error ends the chain as Fail, which also clears connecting.
        onStateChanged(MqttConnectionState.Fail, ErrorMessageUtils.describeError(path, error));
    }

    @Override
    public void onResponseSuccess(String path, Object tag, Object data) {
        // A Debug state carrying the path goes out before the path is checked, so listeners see
        // every response.
        onStateChanged(MqttConnectionState.Debug, path);

        // Each branch casts data to the response type for its path. Only the result code "0000"
        // moves to the next step; any other code is reported as Fail, formatted as the path
        // followed by the code in brackets.
        if ("/service/users/client".equals(path)) {
            ResultData result = (ResultData) data;

            if ("0000".equals(result.getResultCode())) {
                runStep(MqttStep.SAVE_CERT_PEM);
            } else {
                onStateChanged(MqttConnectionState.Fail, path + " [" + result.getResultCode() + "]");
            }

        } else if ("/service/users/client/certificate".equals(path)) {
            ClientCertificateData result = (ClientCertificateData) data;
            if ("0000".equals(result.getResultCode())) {
                // The first subscription is kept in memory and in prefs, so a later connect can
                // skip registration.
                subscription = result.getResult().getSubscriptions()[0];
                AppPrefs.getInstance().setMqttSubscription(subscription);

                // The route is requested only if the certificate was saved; otherwise saveCertPem
                // has already reported Fail and the chain stops.
                if (saveCertPem(result.getResult().getCertificatePem())) {
                    runStep(MqttStep.GET_SERVER_ROUTE);
                }
            } else {
                onStateChanged(MqttConnectionState.Fail, path + " [" + result.getResultCode() + "]");
            }

        } else if ("/route".equals(path)) {
            MqttRouteData result = (MqttRouteData) data;
            RkLog.debug(TAG, "MqttRouteData result : " + result);
            if ("0000".equals(result.getResultCode())) {
                mqttServer = result.getResult().getMqttServer();
                runStep(MqttStep.CONNECT);
            } else {
                onStateChanged(MqttConnectionState.Fail, path + " [" + result.getResultCode() + "]");
            }
        }
    }

    /**
     * Maps each step to one action. REGIST_CLIENT, GET_SERVER_ROUTE and SAVE_CERT_PEM finish later
     * through an HTTP or task callback, while CONNECT and DISCONNECT act on the connection
     * directly.
     */
    private void runStep(MqttStep step) {
        if (stopped) {
            return;
        }

        switch (step) {
            case REGIST_CLIENT:
                registerClient();
                break;
            case SAVE_CERT_PEM:
                // The CSR is built on the thread pool, and CsrTask sends it once it is ready.
                new CsrTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case GET_SERVER_ROUTE:
                requestServerRoute();
                break;
            case CONNECT:
                connectMqtt(mqttServer, subscription);
                break;
            case DISCONNECT:
                disconnectMqtt(subscription);
                break;
        }
    }

    /**
     * The existing connection is reused. If it is already connected it only subscribes; otherwise
     * it connects with the certificate files read in connect.
     */
    private void connectMqtt(String mqttServer, String subscription) {
        if (connection == null) {
            connection = new MqttConnection(this);
        }

        connection.setEndpoint(mqttServer);
        if (connection.isConnected()) {
            connection.subscribe(subscription);
        } else {
            connection.connect(subscription, filesDir, csrKey);
        }
    }

    /**
     * Unsubscribes only while connected, then disconnects. When there is no connection it sends a
     * Disconnect itself so listeners and connecting still update. Setting connection to null makes
     * the next connectMqtt create a new one.
     */
    private void disconnectMqtt(String subscription) {
        if (connection != null) {
            if (connection.isConnected()) {
                connection.unsubscribe(subscription);
            }

            connection.disconnect();
        } else {
            onStateChanged(MqttConnectionState.Disconnect, "mqtt manager is already disconnected");
        }

        connection = null;
    }

    private void requestServerRoute() {
        ThinqApiService.getInstance().getMqttRoute(this);
    }

    private void registerClient() {
        ThinqApiService.getInstance().getClientInfo(this);
    }

    /**
     * Returns false and sends Fail when the certificate cannot be written under filesDir with
     * csrKey.
     */
    public boolean saveCertPem(String certPem) {
        boolean result = CertificateHelper.saveCertificate(certPem, filesDir, csrKey);

        if (!result) {
            onStateChanged(MqttConnectionState.Fail, "not save cert pem");
        }

        return result;
    }

    /**
     * Inner class holding the manager. onPostExecute runs on the main thread, so the request and
     * any Fail event start there; a null or empty CSR ends the chain as Fail.
     */
    class CsrTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            return CertificateHelper.createCsr();
        }

        @Override
        protected void onPostExecute(String csrPem) {
            super.onPostExecute(csrPem);

            if (!TextUtils.isEmpty(csrPem)) {
                sendCsr(csrPem);
            } else {
                onStateChanged(MqttConnectionState.Fail, "csr create failed");
            }
        }

        /**
         * The reply comes back through onResponseSuccess under the certificate path.
         */
        private void sendCsr(String csrPem) {
            // request client certificate
            ThinqApiService.getInstance().requestClientCertificate(MqttManager.this, csrPem);
        }
    }
}
