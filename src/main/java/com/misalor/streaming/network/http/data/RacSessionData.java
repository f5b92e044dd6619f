/*
 * Plain holder for a session id, a secret key, and an IP and port, all kept as strings. Each field
 * starts empty and changes only through its setter, which stores whatever it is given, null
 * included.
 */
package com.misalor.streaming.network.http.data;

public class RacSessionData {
    private String psIp = "";
    private String psPort = "";
    private String secretKey = "";
    private String sessionId = "";

    public RacSessionData() {
    }

    public String getPsIp() {
        return psIp;
    }

    public String getPsPort() {
        return psPort;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setPsIp(String psIp) {
        this.psIp = psIp;
    }

    public void setPsPort(String psPort) {
        this.psPort = psPort;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
