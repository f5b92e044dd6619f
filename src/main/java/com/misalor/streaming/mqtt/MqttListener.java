/*
 * Callback contract that MqttConnection uses to report connection states and parsed messages.
 */
package com.misalor.streaming.mqtt;

public interface MqttListener {

    enum MqttConnectionState {
        Connecting, Connected, Disconnect, Reconnecting, Fail, ConnectionLost, Debug,
    }

    void onStateChanged(final MqttConnectionState state, final String message);

    void onMessage(String topic, MqttMsgData msgData);
}
