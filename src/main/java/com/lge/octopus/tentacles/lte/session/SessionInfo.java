/*
 * Keeps one shared in-memory record of the current session: device and user identifiers, the
 * presence server address, TCP and UDP relay endpoints, an error code, a return-data buffer and
 * two ConnectionInfo objects. Setters store and log their values, getters log and return them, and
 * the presence and relay alias getters delegate to those getters. A few values can also be written
 * to the private "session_info" preferences file so they outlive the process, and of these only
 * the secret key has a restore method. The first getInstance call fixes the Context used for
 * preferences.
 */
package com.lge.octopus.tentacles.lte.session;

import android.content.Context;
import android.content.SharedPreferences;

import lib.media.common.AppLogger;

public class SessionInfo {
    private static final String TAG = "c";

    public enum ConnectionMode {
        NONE,
        DIRECT,
        RELAY
    }

    private static SessionInfo instance = null;

    /**
     * getRelayInfo also returns the primary connection and getPeerInfo the secondary. Both objects
     * are created once and are only reset in place, never replaced, so callers holding a reference
     * see later updates.
     */
    private ConnectionInfo primaryConnection;
    private ConnectionInfo secondaryConnection;

    private String deviceId;
    private String deviceAuth;
    private String userSession;
    private String remoteDeviceId;

    /**
     * Starts as a 20-byte array, so getReturnData has a buffer to copy before any data arrives.
     */
    private byte[] returnData;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private String psIp;
    private int psPort;

    private int tcpRelayId;
    private String tcpRsIp;
    private int tcpRsPort;

    private int udpRelayId;
    private String udpRsIp;
    private int udpRsPort;

    private int errorCode;

    /**
     * The Context is used only here, to open the preferences and create the single editor that
     * every backup write reuses.
     */
    private SessionInfo(Context context) {
        if (this.prefs == null) {
            this.prefs = context.getSharedPreferences("session_info", Context.MODE_PRIVATE);
            this.prefsEditor = this.prefs.edit();
        }

        this.primaryConnection = new ConnectionInfo();
        this.secondaryConnection = new ConnectionInfo();

        ConnectionMode.NONE.toString();

        this.returnData = new byte[20];
    }

    /**
     * Only the first call builds the instance, so the Context passed on later calls is ignored.
     */
    public static SessionInfo getInstance(Context context) {
        if (instance == null) {
            instance = new SessionInfo(context);
        }
        return instance;
    }

    public void setPsPort(int psPort) {
        this.psPort = psPort;
        AppLogger.debug(TAG, "[setPsPort]" + this.psPort);
    }

    public void setRemoteDeviceId(String remoteDeviceId) {
        this.remoteDeviceId = remoteDeviceId;
        AppLogger.debug(TAG, "[setRemoteDeviceId] " + this.remoteDeviceId);
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach this buffer; a null
     * argument leaves the previous buffer in place.
     */
    public void setReturnData(byte[] returnData) {
        if (returnData != null) {
            AppLogger.debug(TAG, "[setReturnData]" + returnData[0] + ", " + returnData[1]);
            this.returnData = new byte[returnData.length];
            System.arraycopy(returnData, 0, this.returnData, 0, returnData.length);
        }
    }

    /**
     * TCP and UDP relay endpoints are held in separate fields, so setting one never changes the
     * other.
     */
    public void setTcpRelayId(int tcpRelayId) {
        this.tcpRelayId = tcpRelayId;
        AppLogger.debug(TAG, "[setTcpRelayId]" + this.tcpRelayId);
    }

    public void setTcpRsIp(String tcpRsIp) {
        this.tcpRsIp = tcpRsIp;
        AppLogger.debug(TAG, "[setTcpRsIp]" + this.tcpRsIp);
    }

    public void setTcpRsPort(int tcpRsPort) {
        this.tcpRsPort = tcpRsPort;
        AppLogger.debug(TAG, "[setTcpRsPort]" + this.tcpRsPort);
    }

    public void setUdpRelayId(int udpRelayId) {
        this.udpRelayId = udpRelayId;
        AppLogger.debug(TAG, "[setUdpRelayId]" + this.udpRelayId);
    }

    public void setUdpRsIp(String udpRsIp) {
        this.udpRsIp = udpRsIp;
        AppLogger.debug(TAG, "[setUdpRsIp]" + this.udpRsIp);
    }

    public void setUdpRsPort(int udpRsPort) {
        this.udpRsPort = udpRsPort;
        AppLogger.debug(TAG, "[setUdpRsPort]" + this.udpRsPort);
    }

    public void setUserSession(String userSession) {
        // The literal string "NULL" counts as no value and keeps the previous session.
        if (!userSession.equals("NULL")) {
            this.userSession = userSession;
        }
        AppLogger.debug(TAG, "[setUserSession] " + this.userSession);
    }

    public void backupPsIp(String psIp) {
        AppLogger.debug(TAG, "[backupPsIp]" + psIp);
        // commit() writes synchronously on the calling thread, so each backup call finishes its
        // disk write before it returns.
        this.prefsEditor.putString("ps_ip", psIp).commit();
    }

    public void backupPsPort(int psPort) {
        AppLogger.debug(TAG, "[backupPsPort]" + psPort);
        this.prefsEditor.putInt("ps_port", psPort).commit();
    }

    /**
     * The key itself is kept out of the log, unlike the presence address and port backups.
     */
    public void backupSecretKey(String secretKey) {
        AppLogger.debug(TAG, "[backupSecretKey]");
        this.prefsEditor.putString("secret_key", secretKey).commit();
    }

    public void backupSessionKey(String sessionKey) {
        AppLogger.debug(TAG, "[backupSessionKey]");
        this.prefsEditor.putString("session_key", sessionKey).commit();
    }

    /**
     * Puts both connections into ConnectionInfo's sentinel state instead of creating new objects,
     * so references handed out earlier stay valid.
     */
    public void resetConnections() {
        this.primaryConnection.reset();
        this.secondaryConnection.reset();
    }

    public ConnectionInfo getSecondaryConnection() {
        return this.secondaryConnection;
    }

    public String getDeviceId() {
        AppLogger.debug(TAG, "[getDeviceId] " + this.deviceId);
        return this.deviceId;
    }

    public int getErrorCode() {
        AppLogger.debug(TAG, "[getErrorCode]" + this.errorCode);
        return this.errorCode;
    }

    public String getPsIp() {
        AppLogger.debug(TAG, "[getPsIp]" + this.psIp);
        return this.psIp;
    }

    public int getPsPort() {
        AppLogger.debug(TAG, "[getPsPort]" + this.psPort);
        return this.psPort;
    }

    public String getRemoteDeviceId() {
        AppLogger.debug(TAG, "[getRemoteDeviceId] " + this.remoteDeviceId);
        return this.remoteDeviceId;
    }

    /**
     * Returns a copy, so callers cannot change the stored buffer through the result.
     */
    public byte[] getReturnData() {
        AppLogger.debug(TAG, "[getReturnData]" + this.returnData[0] + ", " + this.returnData[1]);
        byte[] ret = null;
        if (this.returnData != null) {
            ret = new byte[this.returnData.length];
            System.arraycopy(this.returnData, 0, ret, 0, this.returnData.length);
        }
        return ret;
    }

    public ConnectionInfo getPrimaryConnection() {
        return this.primaryConnection;
    }

    public int getTcpRelayId() {
        AppLogger.debug(TAG, "[getTcpRelayId]" + this.tcpRelayId);
        return this.tcpRelayId;
    }

    public String getTcpRsIp() {
        AppLogger.debug(TAG, "[getTcpRsIp]" + this.tcpRsIp);
        return this.tcpRsIp;
    }

    public int getTcpRsPort() {
        AppLogger.debug(TAG, "[getTcpRsPort]" + this.tcpRsPort);
        return this.tcpRsPort;
    }

    public int getUdpRelayId() {
        AppLogger.debug(TAG, "[getUdpRelayId]" + this.udpRelayId);
        return this.udpRelayId;
    }

    public String getUdpRsIp() {
        AppLogger.debug(TAG, "[getUdpRsIp]" + this.udpRsIp);
        return this.udpRsIp;
    }

    public int getUdpRsPort() {
        AppLogger.debug(TAG, "[getUdpRsPort]" + this.udpRsPort);
        return this.udpRsPort;
    }

    public String getUserSession() {
        AppLogger.debug(TAG, "[getUserSession] " + this.userSession);
        return this.userSession;
    }

    /**
     * Reads the value committed by backupSecretKey from preferences, so it survives a process
     * restart; if nothing was stored, the default given here is returned.
     */
    public String restoreSecretKey() {
        String retKey = this.prefs.getString("secret_key", "");
        AppLogger.debug(TAG, "[restoreSecretKey] ");
        return retKey;
    }

    /**
     * The auth value is stored but not logged.
     */
    public void setDeviceAuth(String deviceAuth) {
        this.deviceAuth = deviceAuth;
        AppLogger.debug(TAG, "[setDeviceAuth] ");
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        AppLogger.debug(TAG, "[setDeviceId] " + this.deviceId);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        AppLogger.debug(TAG, "[setErrorCode]" + this.errorCode);
    }

    public void setPsIp(String psIp) {
        this.psIp = psIp;
        AppLogger.debug(TAG, "[setPsIp]" + this.psIp);
    }

    /**
     * The presence and relay getters below are alternative names that delegate to the Ps and Rs
     * getters, so they log the same way.
     */
    public String getPresenceIp() {
        return getPsIp();
    }

    public int getPresencePort() {
        return getPsPort();
    }

    public ConnectionInfo getPeerInfo() {
        return this.secondaryConnection;
    }

    public ConnectionInfo getRelayInfo() {
        return this.primaryConnection;
    }

    public String getTcpRelayIp() {
        return getTcpRsIp();
    }

    public int getTcpRelayPort() {
        return getTcpRsPort();
    }

    public String getUdpRelayIp() {
        return getUdpRsIp();
    }

    public int getUdpRelayPort() {
        return getUdpRsPort();
    }

    // The received header's return data names the service ("PREVIEW", "DOWNLOAD" or "NONE").
    public byte[] getServiceName() {
        return getReturnData();
    }
}
