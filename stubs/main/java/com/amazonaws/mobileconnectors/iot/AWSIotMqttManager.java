// Stand-in for the AWS IoT SDK's AWSIotMqttManager (the SDK is not served), over Eclipse Paho: a
// mutual-TLS MQTT client to ssl://<endpoint>:8883 (the port can be set with the system property
// "awsiot.port") that authenticates with the key and certificate of the KeyStore it is given, trusts
// the JVM's default trust store, reports its status and reconnects on a loss.
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.security.KeyStore;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AWSIotMqttManager {

    private static final int DEFAULT_PORT = 8883;

    private final String clientId;
    private final String endpoint;
    private int keepAlive = 300;
    private boolean autoReconnect = true;
    private int maxAutoReconnectAttempts = 10;

    private MqttAsyncClient client;
    private MqttConnectOptions options;
    private AWSIotMqttClientStatusCallback statusCallback;
    private volatile boolean userDisconnect;
    private int reconnectAttempts;
    private Timer reconnectTimer;

    public AWSIotMqttManager(String clientId, String endpoint) {
        if (clientId == null || clientId.isEmpty()) {
            throw new IllegalArgumentException("Client id cannot be empty");
        }
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IllegalArgumentException("Endpoint cannot be empty");
        }
        this.clientId = clientId;
        this.endpoint = endpoint;
    }

    /** Seconds between keep-alive pings. */
    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setMaxAutoReconnectAttempts(int attempts) {
        this.maxAutoReconnectAttempts = attempts;
    }

    public void setAutoReconnect(boolean enabled) {
        this.autoReconnect = enabled;
    }

    public void connect(KeyStore keyStore, AWSIotMqttClientStatusCallback statusCallback) {
        if (keyStore == null) {
            throw new IllegalArgumentException("Keystore cannot be null");
        }
        synchronized (this) {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
        }
        if (client != null) {
            // connecting again after a loss: the old client is let go without a DISCONNECT
            // packet, whose wait has no limit
            try {
                client.disconnectForcibly(0, 0, false);
            } catch (MqttException ignored) {
            }
            try {
                client.close();
            } catch (MqttException ignored) {
            }
        }
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, AWSIotKeystoreHelper.AWS_IOT_INTERNAL_KEYSTORE_PASSWORD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            options = new MqttConnectOptions();
            options.setSocketFactory(ssl.getSocketFactory());
            options.setKeepAliveInterval(keepAlive);
            options.setCleanSession(true);
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);

            String port = System.getProperty("awsiot.port", String.valueOf(DEFAULT_PORT));
            client = new MqttAsyncClient("ssl://" + endpoint + ":" + port, clientId, new MemoryPersistence());
        } catch (Exception e) {
            throw new AmazonClientException("Could not set up the MQTT client", e);
        }
        this.statusCallback = statusCallback;
        userDisconnect = false;
        reconnectAttempts = 0;
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                onLoss(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        report(AWSIotMqttClientStatus.Connecting, null);
        tryConnect();
    }

    private void tryConnect() {
        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    if (userDisconnect) {
                        // disconnect() came while this attempt was under way
                        try {
                            client.disconnect(0);
                        } catch (MqttException ignored) {
                        }
                        return;
                    }
                    reconnectAttempts = 0;
                    report(AWSIotMqttClientStatus.Connected, null);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable cause) {
                    onLoss(cause);
                }
            });
        } catch (MqttException e) {
            onLoss(e);
        }
    }

    private synchronized void onLoss(Throwable cause) {
        if (userDisconnect) {
            return;
        }
        if (autoReconnect && reconnectAttempts < maxAutoReconnectAttempts) {
            reconnectAttempts++;
            report(AWSIotMqttClientStatus.Reconnecting, cause);
            if (reconnectTimer == null) {
                reconnectTimer = new Timer("awsiot-reconnect", true);
            }
            // The wait before each new attempt grows by one second per attempt, so with the
            // default limit of 10 the third attempt waits 3 s and the tenth 10 s. The SDK instead
            // doubles its wait from a minimum up to a maximum, both set with
            // setReconnectRetryLimits.
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!userDisconnect) {
                        tryConnect();
                    }
                }
            }, 1000L * reconnectAttempts);
        } else {
            report(AWSIotMqttClientStatus.ConnectionLost, cause);
        }
    }

    private void report(AWSIotMqttClientStatus status, Throwable cause) {
        if (statusCallback != null && !userDisconnect) {
            statusCallback.onStatusChanged(status, cause);
        }
    }

    public void subscribeToTopic(String topic, AWSIotMqttQos qos,
                                 final AWSIotMqttNewMessageCallback callback) {
        if (client == null || !client.isConnected()) {
            throw new AmazonClientException("Client is disconnected or not yet connected.");
        }
        try {
            client.subscribe(topic, qos.asInt(), (t, message) -> {
                if (callback != null) {
                    callback.onMessageArrived(t, message.getPayload());
                }
            });
        } catch (MqttException e) {
            throw new AmazonClientException("Client error when subscribing.", e);
        }
    }

    public void unsubscribeTopic(String topic) {
        if (client == null || !client.isConnected()) {
            throw new AmazonClientException("Client is disconnected or not yet connected.");
        }
        try {
            client.unsubscribe(topic);
        } catch (MqttException e) {
            throw new AmazonClientException("Client error while unsubscribing.", e);
        }
    }

    /** Ends the session; no status is reported after it but a final ConnectionLost. */
    public boolean disconnect() {
        AWSIotMqttClientStatusCallback callback = statusCallback;
        synchronized (this) {
            userDisconnect = true;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
        }
        if (client != null) {
            try {
                if (client.isConnected()) {
                    client.disconnect(0).waitForCompletion(5000);
                }
                client.close();
            } catch (MqttException e) {
                return false;
            }
        }
        if (callback != null) {
            callback.onStatusChanged(AWSIotMqttClientStatus.ConnectionLost, null);
        }
        return true;
    }
}
