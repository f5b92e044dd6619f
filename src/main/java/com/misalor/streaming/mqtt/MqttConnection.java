/*
 * Manages one AWS IoT MQTT session for a listener. connect builds the manager from the topic's
 * client id and the stored endpoint, then loads the device keystore through CertificateHelper. The
 * manager's status callbacks go to handleClientStatus, which subscribes to the same topic on
 * Connected. Incoming payloads are parsed into MqttMsgData and handed to the listener. The
 * connected, subscribed and disconnecting flags are shared between the public calls and those
 * callbacks. The usual order is setEndpoint, connect, then disconnect, and the listener may be
 * null throughout.
 */
package com.misalor.streaming.mqtt;

import android.net.Uri;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.mqtt.MqttListener.MqttConnectionState;
import com.misalor.streaming.network.http.data.FileData;
import com.misalor.streaming.network.http.data.HometailorData;
import com.misalor.streaming.ui.homeguard.location.IsSetItem;
import com.misalor.streaming.ui.homeguard.location.LocationItem;
import com.misalor.streaming.ui.homeguard.photo.PhotoItem;
import com.misalor.streaming.ui.homeguard.reservation.TimeItem;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttConnection {

    private static final String LOG_TAG = "a";

    /**
     * Null until the first connect and again after a successful disconnect; while it is set,
     * connect reuses it instead of building a new one.
     */
    private AWSIotMqttManager mqttManager;
    /**
     * True once subscribeToTopic returns without error. It is cleared on unsubscribe, on
     * connection loss and on a successful disconnect.
     */
    private boolean subscribed;
    private boolean connected;
    /**
     * Set only while disconnect runs, so that a ConnectionLost status raised by our own disconnect
     * is not reported as a loss.
     */
    private boolean disconnecting;
    /**
     * Host name only, without scheme or port, as produced by extractHost.
     */
    private String endpoint;

    private MqttListener listener;

    public MqttConnection(MqttListener listener) {
        this.listener = listener;
    }

    /**
     * The manager is built only while mqttManager is null, so later calls reuse the first client
     * id and endpoint even if topic differs. setEndpoint must run before the first connect, or the
     * manager gets a null endpoint. Exceptions are logged and reach the listener as Fail.
     */
    public void connect(final String topic, final String filePath, final String passwordString) {
        try {
            if (mqttManager == null) {
                if (topic != null) {
                    // The client id is the third segment of the topic
                    String[] items = topic.split("/");
                    // For example, "a/b/dev1/state" gives "dev1". A topic with fewer than three
                    // segments throws ArrayIndexOutOfBoundsException, which the outer catch
                    // reports as Fail.
                    String clientId = items[2];
                    RkLog.debug(LOG_TAG, "connectMQTT clientId: " + clientId + ", endpoint: " + endpoint);
                    mqttManager = new AWSIotMqttManager(clientId, endpoint);
                } else {
                    if (listener != null) {
                        listener.onStateChanged(MqttConnectionState.Fail, "topic is null");
                    }
                    return;
                }
            }

            // These settings are reapplied on every call, including when an existing manager is
            // reused: keep-alive 30, auto-reconnect on, and at most 3 reconnect attempts.
            mqttManager.setKeepAlive(30);
            mqttManager.setMaxAutoReconnectAttempts(3);
            mqttManager.setAutoReconnect(true);

            // May be null when the keystore is missing or unreadable, since getKeyStore returns
            // null in those cases.
            KeyStore keyStore = CertificateHelper.getKeyStore(filePath, passwordString);
            // The callback captures topic, so every later Connected status, including those after
            // an auto-reconnect, subscribes to this same topic again.
            mqttManager.connect(keyStore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    RkLog.info(LOG_TAG, "connectMQTT AWSIotMqttClientStatus: " + status + ", Throwable: " + throwable);
                    handleClientStatus(status, topic);
                }
            });
        } catch (final Exception e) {
            RkLog.error(LOG_TAG, "MQTT connection exception: " + e.getMessage());
            if (listener != null) {
                listener.onStateChanged(MqttConnectionState.Fail, e.getMessage());
            }
        }
    }

    /**
     * The listener gets a Disconnect state whether or not the disconnect worked; only the message
     * text differs.
     */
    public void disconnect() {
        if (mqttManager == null) {
            if (listener != null) {
                listener.onStateChanged(MqttConnectionState.Disconnect, "MQTT manager is null");
            }
            return;
        }

        // Raised before the call, so ConnectionLost callbacks that arrive during the disconnect
        // are not forwarded.
        disconnecting = true;
        if (mqttManager.disconnect()) {
            // Dropping the manager makes the next connect build a new one with the current
            // endpoint and client id. On failure the manager and the flags stay as they were.
            mqttManager = null;
            connected = false;
            subscribed = false;
            if (listener != null) {
                listener.onStateChanged(MqttConnectionState.Disconnect, "MQTT disconnect succeed");
            }
        } else {
            if (listener != null) {
                listener.onStateChanged(MqttConnectionState.Disconnect, "MQTT disconnect failed");
            }
        }
        disconnecting = false;
    }

    public String extractHost(String urlString) {
        String result = Uri.parse(urlString).getAuthority();
        int colon = result.lastIndexOf(':');
        return colon < 0 ? result : result.substring(0, colon);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Ready means the broker connection is up and a topic subscription has been made.
     */
    public boolean isReady() {
        return connected && subscribed;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = extractHost(endpoint);
    }

    /**
     * Reports Connecting with "Subscribe Topic", not Connected. When called from
     * handleClientStatus, the Connected state follows right after. QoS 1 is used, and all messages
     * go to messageCallback.
     */
    public void subscribe(final String topic) {
        RkLog.debug(LOG_TAG, "subscribe topic: " + topic);
        try {
            mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS1, messageCallback);
            subscribed = true;
            if (listener != null) {
                listener.onStateChanged(MqttConnectionState.Connecting, "Subscribe Topic");
            }
        } catch (final AmazonClientException e) {
            RkLog.error(LOG_TAG, "MQTT subscribe exception: " + e.getMessage());
            if (listener != null) {
                listener.onStateChanged(MqttConnectionState.Fail, e.getMessage());
            }
        }
    }

    public void unsubscribe(final String topic) {
        // Does nothing unless both connected and subscribed, so calling it twice is harmless.
        if (!connected || !subscribed) {
            return;
        }

        RkLog.debug(LOG_TAG, "unSubscribe topic: " + topic);
        try {
            mqttManager.unsubscribeTopic(topic);
            subscribed = false;
            if (listener != null) {
                listener.onStateChanged(MqttConnectionState.Disconnect, "Unsubscribe Topic");
            }
        } catch (final AmazonClientException e) {
            // On failure, subscribed stays true and the listener is not told; the error is only
            // logged.
            RkLog.error(LOG_TAG, "MQTT unsubscribe exception: " + e.getMessage());
        }
    }

    private void handleClientStatus(final AWSIotMqttClientStatus status, final String topic) {
        switch (status) {
            case Connecting:
                if (listener != null) {
                    listener.onStateChanged(MqttConnectionState.Connecting, "MQTT Connecting");
                }
                break;

            // Subscribes before reporting Connected, so the listener sees Connecting("Subscribe
            // Topic") first. Because ConnectionLost clears subscribed, a reconnect subscribes
            // again instead of being skipped.
            case Connected:
                connected = true;
                if (!subscribed) {
                    subscribe(topic);
                }
                if (listener != null) {
                    listener.onStateChanged(MqttConnectionState.Connected, "MQTT Connected");
                }
                break;

            case Reconnecting:
                if (listener != null) {
                    listener.onStateChanged(MqttConnectionState.Reconnecting, "MQTT Reconnecting");
                }
                break;

            // Both flags are cleared even during our own disconnect; only the listener notice is
            // suppressed then.
            case ConnectionLost:
                connected = false;
                subscribed = false;
                if (listener != null && !disconnecting) {
                    listener.onStateChanged(MqttConnectionState.ConnectionLost, "MQTT Connection Lost");
                }
                break;

            // Any other client status is ignored and does not change the flags.
            default:
                break;
        }
    }

    private AWSIotMqttNewMessageCallback messageCallback
            = new AWSIotMqttNewMessageCallback() {

        // A payload that is not valid UTF-8 JSON, or any exception thrown while parsing, is logged
        // and the message is dropped without calling the listener.
        @Override
        public void onMessageArrived(final String topic, final byte[] payload) {
            try {
                String json = new String(payload, "UTF-8");

                JSONObject jsonObject = new JSONObject(json);
                RkLog.debug(LOG_TAG, "onMessageArrived topic: " + topic + ", message: " + jsonObject);

                if (listener != null) {
                    listener.onMessage(topic, parseMessage(jsonObject));
                }

            } catch (Exception ex) {
                RkLog.error(LOG_TAG, ex.getMessage());
            }
        }

        // The full JSON text is always kept in fullMsg. "data" is checked before "controlResult",
        // so a message holding both is treated as a state report. If neither is present, the flag
        // is left unset. A JSONException partway through is printed, and the partly filled msgData
        // is still returned.
        private MqttMsgData parseMessage(JSONObject jsonObject) {

            MqttMsgData msgData = new MqttMsgData();
            msgData.setFullMsg(jsonObject.toString());

            JSONObject data;

            if (jsonObject.has("timestamp"))
                msgData.setTimestamp(jsonObject.optString("timestamp"));

            if (jsonObject.has("type")) {
                msgData.setType(jsonObject.optString("type"));
            }
            if (jsonObject.has("deviceId")) {
                msgData.setDeviceId(jsonObject.optString("deviceId"));
            }

            try {
                if (jsonObject.has("data")) {
                    msgData.setFlag(false);

                    data = jsonObject.getJSONObject("data");
                    if (data.has("state")) {
                        JSONObject state = data.getJSONObject("state");
                        if (state.has("reported")) {
                            handleReported(state, msgData);
                        }
                    }
                } else if (jsonObject.has("controlResult")) {
                    msgData.setFlag(true);
                    handleControlResult(jsonObject, msgData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return msgData;
        }

        // Keys are read in order, and a JSONException from a non-object HOMETAILOR or HOME_MON
        // stops the rest. optString gives the string form of numbers and booleans, so for example
        // BATT 80 becomes "80". Each key goes to the setter named beside it, even where the names
        // differ.
        private void handleReported(JSONObject state, MqttMsgData msgData)
                throws JSONException {

            JSONObject reported;

            reported = state.getJSONObject("reported");

            if (reported.has("ROBOT_STATE"))
                msgData.setRobotState(reported.optString("ROBOT_STATE"));

            if (reported.has("MODE"))
                msgData.setMode(reported.optString("MODE"));

            if (reported.has("REPEAT"))
                msgData.setRepeat(reported.optString("REPEAT"));

            if (reported.has("TURBO"))
                msgData.setTurbo(reported.optString("TURBO"));

            if (reported.has("CLEANING_RSV"))
                msgData.setCleaningRsv(reported.optString("CLEANING_RSV"));

            if (reported.has("MUTE"))
                msgData.setMute(reported.optString("MUTE"));

            if (reported.has("SMART_TURBO"))
                msgData.setSmartTurbo(reported.optString("SMART_TURBO"));

            if (reported.has("CAMERA_LOCK"))
                msgData.setHumidity(reported.optString("CAMERA_LOCK"));

            if (reported.has("BATT"))
                msgData.setBattery(reported.optString("BATT"));

            if (reported.has("LIGHT"))
                msgData.setLight(reported.optString("LIGHT"));

            if (reported.has("WATERSUPPLY_LEVEL"))
                msgData.setExtra(reported.optString("WATERSUPPLY_LEVEL"));

            if (reported.has("MOTION_DETECTION")) {
                msgData.setUnusedDustLevel(
                        reported.optString("MOTION_DETECTION"));
            }

            if (reported.has("REFRESH_PHOTO_LIST")) {
                msgData.setDustLevel(
                        reported.optString("REFRESH_PHOTO_LIST"));
            }

            if (reported.has("HOMETAILOR")) {
                HometailorData hometailorData = new HometailorData();
                hometailorData.parse(reported.getJSONObject("HOMETAILOR"));
                msgData.setHometailor(hometailorData);
            }

            if (reported.has("online"))
                msgData.setAirQuality(reported.optString("online"));

            // Set after the top-level timestamp, so a reported timestamp replaces it.
            if (reported.has("timestamp"))
                msgData.setTimestamp(reported.optString("timestamp"));

            if (reported.has("HOME_MON")) {
                MqttMsgData.HomeguardSetting setting
                        = new MqttMsgData.HomeguardSetting();

                JSONObject setObject = reported.getJSONObject("HOME_MON");
                if (setObject.has("CYCLE"))
                    setting.label = setObject.optString("CYCLE");

                if (setObject.has("RESERVATION")) {
                    setting.time = new TimeItem();
                    setting.time.parse(setObject.getJSONObject("RESERVATION"));
                }

                if (setObject.has("LIST")) {
                    List<PhotoItem> photoItemList = new ArrayList<>();
                    // The LIST array is read only when the serialized HOME_MON object contains no
                    // "false" anywhere, in any key or value.
                    if (!setObject.toString().contains("false")) {
                        JSONArray array = setObject.getJSONArray("LIST");
                        PhotoItem item;

                        for (int i = 0; i < array.length(); i++) {
                            item = new PhotoItem();
                            item.parse(array.getJSONObject(i));
                            photoItemList.add(item);
                        }
                    }
                }

                if (setObject.has("PHOTO_DEL"))
                    setObject.optString("PHOTO_DEL");

                if (setObject.has("CANCEL"))
                    setting.detail = setObject.optString("CANCEL");

                if (setObject.has("CONFIRM"))
                    setting.summary = setObject.optString("CONFIRM");

                if (setObject.has("LOCATE")) {
                    setting.location = new LocationItem();
                    setting.location.parse(setObject.getJSONObject("LOCATE"));
                }

                if (setObject.has("ISSET")) {
                    setting.isSet = new IsSetItem();
                    setting.isSet.parse(setObject.getJSONObject("ISSET"));
                }

                // Stored only if every HOME_MON sub-object parsed; an exception above leaves the
                // setting unset.
                msgData.setSetting(setting);
            }
        }

        private void handleControlResult(
                final JSONObject jsonObject, final MqttMsgData msgData) throws JSONException {

            JSONObject control = jsonObject.getJSONObject("controlResult");
            if (control.has("data")) {
                JSONObject data = control.getJSONObject("data");

                if (data.has("FILE")) {
                    JSONObject hometailor = data.getJSONObject("FILE");
                    FileData fileData = new FileData();
                    fileData.parse(hometailor);
                    msgData.setFile(fileData);
                }
            }

            // A deviceId inside controlResult replaces any top-level deviceId set earlier.
            if (control.has("deviceId"))
                msgData.setDeviceId(control.optString("deviceId"));

            if (control.has("messageId"))
                msgData.setModel(control.optString("messageId"));

            if (control.has("returnCode"))
                msgData.setRoute(control.optString("returnCode"));

            if (control.has("HOME_MON")) {
                JSONObject setObject = control.getJSONObject("HOME_MON");
                if (setObject.has("WORKING_TIME"))
                    setObject.optString("WORKING_TIME");
            }
        }
    };
}
