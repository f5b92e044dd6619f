/*
 * Creates a RAC session by POSTing the device id, plus the login session when one exists, to the
 * session endpoint. On a good reply it stores psIp and psPort in SessionInfo, the session id as
 * the primary connection's host and the secret key as its token.
 */
package com.lge.octopus.tentacles.lte.rac.server.request;

import android.content.Context;
import android.text.TextUtils;

import lib.media.common.AppLogger;
import com.lge.octopus.tentacles.lte.rac.server.SessionRequest;
import com.lge.octopus.tentacles.lte.session.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateSessionRequest extends SessionRequest {
    private static final String TAG = "b";

    /**
     * Overriding functions
     */
    public CreateSessionRequest(Context context, ResponseListener responseListener) {
        super(context, responseListener);
    }

    @Override
    protected String getBody() {
        JSONObject jBody = new JSONObject();
        try {
            String deviceId = sessionManager.getDeviceId();
            jBody.put("deviceId", deviceId);
            String userSession = sessionManager.getUserSession();
            // An empty or null user session omits loginSession, so the body then carries deviceId
            // alone.
            if (!TextUtils.isEmpty(userSession)) {
                jBody.put("loginSession", userSession);
            }
        } catch (JSONException jsonException) {
            // A null body makes getMethod() choose GET, so this request is then sent without a
            // body.
            return null;
        }

        AppLogger.log(TAG, "[compose]" + jBody.names());
        return jBody.toString();
    }

    @Override
    protected String getUrl() {
        AppLogger.log(TAG, "Session getUrl()...");

        StringBuffer url = new StringBuffer();
        url.append("https://");
        url.append(ServerConfig.getInstance().getRacServerUrl());
        url.append("/rac/v2.0");
        url.append("/session");

        return url.toString();
    }

    @Override
    protected boolean parseResponse(String response) {
        AppLogger.log(TAG, "[parse]" + redact(response));
        JSONObject session;
        try {
            session = new JSONObject(response);
            // All four fields are read before anything is stored, so a reply missing one leaves
            // SessionInfo unchanged and returns false.
            String psIp = session.getString("psIp");
            int psPort = session.getInt("psPort");
            String sessionId = session.getString("sessionId");
            String secretKeyString = session.getString("secretKey");
            sessionManager.setPsIp(psIp);
            sessionManager.setPsPort(psPort);
            sessionManager.getPrimaryConnection().setHost(sessionId);
            sessionManager.getPrimaryConnection().setToken(secretKeyString);
            // Each of the four values is also passed to its matching backup method.
            sessionManager.backupPsIp(psIp);
            sessionManager.backupPsPort(psPort);
            sessionManager.backupSessionKey(sessionId);
            sessionManager.backupSecretKey(secretKeyString);
            return true;

        } catch (JSONException e) {
            return false;
        }
    }

}
