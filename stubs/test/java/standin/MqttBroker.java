// Stand-in for the AWS IoT MQTT endpoint: a moquette broker on 127.0.0.1 at a free port, TLS only,
// that shows the ThinQ stand-in's certificate (made for 127.0.0.1) and requires a client certificate
// issued with it. The app's AWS IoT replacement is pointed at its port through the system property
// "awsiot.port", and made to trust the CA through the JVM's default trust store (javax.net.ssl.trustStore).
// publish() hands a message to every subscriber of the topic.
package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MqttBroker {
    private static final String TRUST_PASSWORD = "changeit";
    private final Server server = new Server();
    private int port;
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();

    public MqttBroker(X509Certificate ca, PrivateKey caKey) throws Exception {
        SslContext ssl = SslContextBuilder.forServer(caKey, ca).trustManager(ca)
                .clientAuth(ClientAuth.REQUIRE).build();
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", "0");
        p.setProperty("need_client_auth", "true");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(p), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "standin";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscribed.add(msg.getClientID());
            }

            @Override
            public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
                subscribed.remove(msg.getClientID());
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage msg) {
                subscribed.remove(msg.getClientID());
            }

            @Override
            public void onConnectionLost(InterceptConnectionLostMessage msg) {
                subscribed.remove(msg.getClientID());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }), () -> ssl, null, null);
        // the bound port is recorded when the bind completes, after startServer returns
        for (int i = 0; i < 500 && port == 0; i++) {
            Thread.sleep(10);
            try {
                port = server.getSslPort();
            } catch (ConcurrentModificationException e) {
                // read while the bind records it
            }
        }
        System.setProperty("awsiot.port", String.valueOf(port));

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("thinq-standin", ca);
        File file = File.createTempFile("mqtt-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, TRUST_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void publish(String topic, String json) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(json, StandardCharsets.UTF_8)).build(), "robot");
    }

    public int port() {
        return port;
    }

    /** Clients with a subscription in place (a publish reaches them). */
    public int subscribers() {
        return subscribed.size();
    }

    public int connectedClients() {
        return server.listConnectedClients().size();
    }

    public void stop() {
        server.stopServer();
        System.clearProperty("awsiot.port");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }
}
