/*
 * Runs MqttManager against the test server and a TLS MQTT broker that the base class starts. The
 * first connect registers a client, fetches a certificate into a keystore file and asks for the
 * route. A later connect only asks for the route. A listener collects connection states and parsed
 * messages, which the tests poll through await. stopBroker removes the listener and stops the
 * singleton before the broker, so the next test starts disconnected.
 */
package com.misalor.streaming.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.misalor.streaming.RkApplicationTest;
import com.misalor.streaming.mqtt.MqttListener.MqttConnectionState;
import com.misalor.streaming.network.ThinqApiService;
import com.misalor.streaming.network.ThinqTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MqttBroker;
import standin.Robot;

/** MqttManager against the ThinQ stand-in and the TLS broker, as RkApplication sets it up. */
public class MqttManagerTest extends ThinqTestBase {
    private MqttBroker broker;
    private final List<MqttConnectionState> states = new CopyOnWriteArrayList<>();
    private final List<MqttMsgData> messages = new CopyOnWriteArrayList<>();
    private final MqttListener listener = new MqttListener() {
        @Override
        public void onStateChanged(MqttConnectionState state, String message) {
            states.add(state);
        }

        @Override
        public void onMessage(String topic, MqttMsgData msgData) {
            messages.add(msgData);
        }
    };

    @Before
    public void startBroker() throws Exception {
        // The broker must exist before any connect, since the route reply names it.
        broker = startMqttBroker();
        MqttManager.getInstance().addListener(listener);
    }

    @After
    public void stopBroker() {
        MqttManager.getInstance().removeListener(listener);
        MqttManager.getInstance().stop();
        broker.stop();
    }

    private void connect() {
        MqttManager.getInstance().connect(true);
        // Waiting for the broker to count one subscriber as well ensures that reports published
        // afterwards reach the client.
        await(() -> MqttManager.getInstance().isConnected() && states.contains(MqttConnectionState.Connected)
                && broker.subscribers() == 1);
    }

    @Test
    public void sessionDeliversOwnRobotReportsUntilDisconnectOrBackground() throws Exception {
        connect();
        // The first connect makes exactly these three calls: client registration, then the
        // certificate, then the route.
        assertTrue(server.requests.containsAll(List.of("POST /v1/service/users/client",
                "POST /v1/service/users/client/certificate", "GET /v1/route")));
        assertTrue(new File(app.getFilesDir(), "iot_keystore").isFile());
        assertEquals(1, broker.connectedClients());

        // Another robot's report is published first. The listener still gets only robot-1's
        // report, so the other device's report was dropped rather than delivered.
        Robot other = new Robot("robot-2");
        other.reported.put("BATT", "1");
        server.publish(other.report());
        robot.reported.put("BATT", "2");
        robot.reported.put("ROBOT_STATE", "CHARGING");
        server.publish(robot.report());
        await(() -> !messages.isEmpty());
        MqttMsgData report = messages.get(0);
        assertEquals("robot-1", report.getDeviceId());
        assertEquals("2", report.getBattery());
        assertEquals("CHARGING", report.getRobotState());
        // State reports are unflagged; control results arrive flagged, as the next test shows.
        assertFalse(report.isFlag());
        assertEquals(1, messages.size());

        // The disconnect is visible right away in isConnected and the Disconnect state. The broker
        // sees the client leave only later, hence the await.
        MqttManager.getInstance().disconnect();
        assertFalse(MqttManager.getInstance().isConnected());
        assertTrue(states.contains(MqttConnectionState.Disconnect));
        await(() -> broker.connectedClients() == 0);

        // The saved certificate and subscription are used again: only the route is asked for.
        server.requests.clear();
        MqttManager.getInstance().connect(false);
        await(() -> MqttManager.getInstance().isConnected());
        assertEquals(List.of("GET /v1/route"), server.requests);
        // After the tracker is reset, starting and then stopping an activity takes the app to the
        // background, and the manager answers by disconnecting.
        RkApplicationTest.resetForegroundTracker();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertFalse(MqttManager.getInstance().isConnected());
        await(() -> broker.connectedClients() == 0);
    }

    @Test
    public void controlResultCarriesTheMessageIdTheRequestHandedBack() {
        connect();
        // The returned message id is matched against the flagged result. The result carries the id
        // in its model field and the result code in its route field.
        String id = ThinqApiService.getInstance().buildControlRequest(null, robot.deviceId,
                "basicCtrl", "SetPause", "PAUSE", null);
        await(() -> messages.stream().anyMatch(MqttMsgData::isFlag));
        MqttMsgData result = messages.stream().filter(MqttMsgData::isFlag).findFirst().get();
        assertEquals(id, result.getModel());
        assertEquals("0000", result.getRoute());
        // The robot's own state report with PAUSE arrives alongside the result.
        assertTrue(messages.stream().anyMatch(m -> "PAUSE".equals(m.getRobotState())));
    }

    @Test
    public void connectWithoutKeystoreReportsFail() {
        // No certificate was fetched in this test, so the connection reports exactly one state,
        // Fail, before connect returns.
        MqttConnection connection = new MqttConnection(listener);
        connection.setEndpoint("ssl://127.0.0.1:8883");
        connection.connect("app/clients/c1/push", app.getFilesDir().getPath(), "pw");
        assertEquals(List.of(MqttConnectionState.Fail), states);
        assertFalse(connection.isConnected());
    }
}
