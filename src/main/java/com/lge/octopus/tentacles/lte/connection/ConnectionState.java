/*
 * Holds one shared set of connection flags and cached RAC values, reached through getInstance().
 * Callers drive it as a small state machine: reset() returns to a fresh first-connect state,
 * setConnecting() and setConnected() track progress, and completeConnection() marks the link up
 * while clearing firstConnect, connecting and the connection type. Most getters and all setters
 * write the value to the log as they go.
 */
package com.lge.octopus.tentacles.lte.connection;

import lib.media.common.AppLogger;

public class ConnectionState {
    private static final String TAG = "b";

    // Singleton instance
    private static ConnectionState instance = null;

    // Primary connection state
    private boolean connected;
    private boolean connectionCheckOnly;
    /**
     * Starts false because fields default to false; it becomes true only after the first reset()
     * call.
     */
    private boolean firstConnect;
    private boolean connecting;
    private boolean mobile;

    // Cache class variables
    private ConnectionType connectionType;
    private byte racCommand;
    private byte racType;
    private byte serviceType;

    public enum ConnectionType {
        none, direct, relay
    }

    private ConnectionState() {
        connectionType = ConnectionType.none;
    }

    /**
     * Creates the instance on the first call; each later call returns that same object, so all
     * callers share one state.
     */
    public static ConnectionState getInstance() {
        if (instance == null) {
            instance = new ConnectionState();
        }
        return instance;
    }

    public void completeConnection() {
        AppLogger.log(TAG, "[completeConnection] ");
        firstConnect = false;
        connecting = false;
        connected = true;
        // A completed connection leaves the type at none, the same value reset() and the
        // constructor set.
        connectionType = ConnectionType.none;
    }

    public byte getRacCommand() {
        AppLogger.log(TAG, "[getRacCommand] " + racCommand);
        return racCommand;
    }

    public byte getRacType() {
        AppLogger.log(TAG, "[getRacType] " + racType);
        return racType;
    }

    public byte getServiceType() {
        AppLogger.log(TAG, "[getServiceType] " + serviceType);
        return serviceType;
    }

    public boolean isConnectionCheckOnly() {
        AppLogger.log(TAG, "[isConnectionCheckOnly] " + connectionCheckOnly);
        return connectionCheckOnly;
    }

    public boolean isFirstConnect() {
        AppLogger.log(TAG, "[isFirstConnect] " + firstConnect);
        return firstConnect;
    }

    public boolean isMobile() {
        AppLogger.log(TAG, "[isMobile] " + mobile);
        return mobile;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        AppLogger.log(TAG, "[isOnConnecting] " + connecting);
        return connecting;
    }

    /**
     * Clears the progress flags, mobile and racCommand and sets firstConnect, but keeps racType,
     * serviceType and connectionCheckOnly as they were.
     */
    public void reset() {
        AppLogger.log(TAG, "[reset] ");
        firstConnect = true;
        connecting = false;
        connected = false;
        connectionType = ConnectionType.none;
        mobile = false;
        racCommand = 0;
    }

    public void setConnectionCheckOnly(boolean checkOnly) {
        connectionCheckOnly = checkOnly;
        AppLogger.log(TAG, "[setConnectionCheckOnly] " + connectionCheckOnly);
    }

    public void setConnectionType(ConnectionType type) {
        connectionType = type;
        AppLogger.log(TAG, "[setConnectionType] " + connectionType);
    }

    public void setMobile(boolean isMobile) {
        mobile = isMobile;
        AppLogger.log(TAG, "[setIsMobile] " + mobile);
    }

    public void setConnected(boolean isConnected) {
        connected = isConnected;
        AppLogger.log(TAG, "[setOnConnected] " + connected);
    }

    public void setConnecting(boolean isOnConnecting) {
        connecting = isOnConnecting;
        AppLogger.log(TAG, "[setOnConnecting] " + connecting);
    }

    /**
     * Command and type are always stored together, so getRacType() matches the last command set.
     */
    public void setRacCommand(byte command, byte type) {
        racCommand = command;
        racType = type;
        AppLogger.log(TAG, "[setRacCommand] " + racCommand + ", " + racType);
    }

    public void setServiceType(byte type) {
        serviceType = type;
        AppLogger.log(TAG, "[setServiceType] " + serviceType);
    }
}
