package com.lge.octopus.tentacles.lte.session;

public class ConnectionInfo {

    private String host;
    private String token;
    private String sessionId;
    private int port;
    private String ipAddress;
    private int relayPort;
    private int relayId;

    public void reset() {
        host = " ";
        token = " ";
        sessionId = " ";
        port = -1;
        ipAddress = " ";
        relayPort = -1;
        relayId = -1;
    }

    public int getRelayId() {
        return relayId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getRelayPort() {
        return relayPort;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    public String getHost() {
        return host;
    }

    public void setRelayId(int relayId) {
        this.relayId = relayId;
    }

    // The value is not stored.
    public void setIgnoredField(String value) {
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setRelayPort(int relayPort) {
        this.relayPort = relayPort;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setHost(String host) {
        this.host = host;
    }

    // The value is not stored.
    public void setIgnoredValue(String value) {
    }
}
