/*
 * Holds one endpoint's connection data in seven mutable fields, and several method names map onto
 * the same storage: the session-key methods use host, the secret, crypto-key and user-name getters
 * use token, and the address and port aliases use ipAddress, relayPort and port. A new instance
 * has null strings and zero ports until its setters run, while reset() puts it into a separate
 * sentinel state. No method validates or synchronizes anything.
 */
package com.lge.octopus.tentacles.lte.session;

public class ConnectionInfo {

    private String host;
    private String token;
    private String sessionId;
    private int port;
    private String ipAddress;
    private int relayPort;
    private int relayId;

    /**
     * Strings become a single space and numbers become -1 instead of null and 0, so a reset
     * instance can be told apart from one that was never filled; any check for empty values has to
     * match these sentinels.
     */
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
    public void setSessionStatus(String value) {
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
    public void setNatType(String value) {
    }

    // The session key is kept in host, the AES secret in token, the local IPv4 in ipAddress, the
    // socket port p in relayPort and the player port p+2 in port.
    public String getSessionKey() {
        return host;
    }

    public void setSessionKey(String sessionKey) {
        this.host = sessionKey;
    }

    /**
     * getSecretKey, getCryptoKey and getUserName all read token, so a single setToken call changes
     * what all three return.
     */
    public String getSecretKey() {
        return token;
    }

    public String getCryptoKey() {
        return token;
    }

    public String getUserName() {
        return token;
    }

    /**
     * Every address getter and setter here shares ipAddress, so getPublicIp, getPrivateIp and
     * getRemoteAddress can never return different values.
     */
    public String getIp() {
        return ipAddress;
    }

    public void setIp(String ip) {
        this.ipAddress = ip;
    }

    public String getPrivateIp() {
        return ipAddress;
    }

    public String getPublicIp() {
        return ipAddress;
    }

    public String getRemoteAddress() {
        return ipAddress;
    }

    public void setLocalAddress(String address) {
        this.ipAddress = address;
    }

    /**
     * setLocalPort and setRelayPort both write relayPort, which getPrivatePort and getRelayPort
     * read back.
     */
    public void setLocalPort(int localPort) {
        this.relayPort = localPort;
    }

    public int getPrivatePort() {
        return relayPort;
    }

    /**
     * setAuxiliaryPort and setPort both write port, and getP2pPort, getRemotePort and getPort all
     * return it.
     */
    public void setAuxiliaryPort(int auxiliaryPort) {
        this.port = auxiliaryPort;
    }

    public int getP2pPort() {
        return port;
    }

    public int getRemotePort() {
        return port;
    }
}
