// Stand-in for the AWS IoT MQTT endpoint: a moquette broker on 127.0.0.1 at a free port, TLS only,
// that shows the ThinQ stand-in's certificate (made for 127.0.0.1) and requires a client certificate
// issued with it. The app's AWS IoT replacement is pointed at its port through the system property
// "awsiot.port", and made to trust the CA through the JVM's default trust store (javax.net.ssl.trustStore).
// publish() hands a message to every subscriber of the topic.
package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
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
import java.util.Properties;

public final class MqttBroker {
    private static final String TRUST_PASSWORD = "changeit";
    private final Server server = new Server();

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
        server.startServer(new MemoryConfig(p), null, () -> ssl, null, null);
        // the bound port is read when the bind completes, after startServer returns
        for (int i = 0; i < 500 && server.getSslPort() == 0; i++) {
            Thread.sleep(10);
        }
        System.setProperty("awsiot.port", String.valueOf(server.getSslPort()));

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
        return server.getSslPort();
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
