/*
 * Asks the RAC server for the buddy sessions of the primary session and copies the entry belonging
 * to the remote device into the secondary connection. The URL embeds the primary connection's
 * host, which CreateSessionRequest sets to the created session id, so that request has to succeed
 * first.
 */
package com.lge.octopus.tentacles.lte.rac.server.request;

import android.content.Context;

import lib.media.common.AppLogger;
import com.lge.octopus.tentacles.lte.rac.server.SessionRequest;
import com.lge.octopus.tentacles.lte.session.ConnectionInfo;
import com.lge.octopus.tentacles.lte.session.ServerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuddySessionRequest extends SessionRequest {
    private static final String TAG = "a";

    /**
     * Overriding functions
     */

    public BuddySessionRequest(Context context, ResponseListener responseListener) {
        super(context, responseListener);
    }

    @Override
    protected String getBody() {
        // A null body makes the base class send this as a GET.
        return null;
    }

    @Override
    protected String getUrl() {
        AppLogger.log(TAG, "BuddySession getUrl()...");

        StringBuffer url = new StringBuffer();
        url.append("https://");
        url.append(ServerConfig.getInstance().getRacServerUrl());
        url.append("/rac/v2.0");
        url.append("/session/");
        url.append(sessionManager.getPrimaryConnection().getHost());
        url.append("/buddySessions");

        return url.toString();
    }

    @Override
    protected boolean parseResponse(String response) {
        AppLogger.log(TAG, "[parse]" + response);
        JSONArray buddySessionList;
        try {
            buddySessionList = new JSONArray(response);
            int count = buddySessionList.length();
            for (int i = 0; i < count; i++) {
                JSONObject session = buddySessionList.getJSONObject(i);
                String nickName = session.getString("nickName");
                AppLogger.log(TAG, "[parse]nickName(" + nickName + ")");
                // Only the first entry whose nickName equals the remote device id is used; its
                // sessionId, sessionSts and natType go to the secondary connection.
                if (sessionManager.getRemoteDeviceId().equals(nickName)) {
                    ConnectionInfo mConnection = sessionManager.getSecondaryConnection();
                    mConnection.setHost(session.getString("sessionId"));
                    mConnection.setSessionStatus(session.getString("sessionSts"));
                    mConnection.setNatType(session.getString("natType"));
                    return true;
                }
            }
        } catch (JSONException e) {
            // A missing field in any entry checked before the match aborts the scan, so a later
            // matching entry is never reached; no match also returns false.
            return false;
        }
        return false;
    }

}
