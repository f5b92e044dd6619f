// Stand-in for the AWS IoT MQTT endpoint: a moquette broker on 127.0.0.1 at a free port, TLS only,
// that requires a client certificate issued by the given CA (the ThinQ stand-in's) and shows its own
// certificate, issued by that CA for 127.0.0.1. The app's AWS IoT replacement is pointed at its port
// through the system property "awsiot.port". publish() hands a message to every subscriber.
package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Properties;

public final class MqttBroker {
    private final Server server = new Server();

    public MqttBroker(TestCa ca) throws Exception {
        KeyPair keys = TestCa.newKeyPair();
        X509Certificate cert = ca.issue(keys.getPublic(), "127.0.0.1", true);
        SslContext ssl = SslContextBuilder.forServer(keys.getPrivate(), cert, ca.certificate())
                .trustManager(ca.certificate()).clientAuth(ClientAuth.REQUIRE).build();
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
        System.setProperty("awsiot.port", String.valueOf(server.getSslPort()));
    }

    public void publish(String topic, String json) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(json, StandardCharsets.UTF_8)).build(), "robot");
    }

    public int connectedClients() {
        return server.listConnectedClients().size();
    }

    public void stop() {
        server.stopServer();
        System.clearProperty("awsiot.port");
    }
}
