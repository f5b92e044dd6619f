/*
 * Gives each test a fresh server holding one robot, robot-1, and points AppPrefs at it with the
 * server's tokens, the robot's device id and the US/en-US locale. It then initialises
 * ThinqApiService and CmdManager with no cached device spec. Subclasses reach the app, robot and
 * server through protected fields, start the MQTT broker when needed, and wait through await,
 * which runs the main looper where Volley delivers its replies. stopServer clears the API service
 * before stopping the server.
 */
package com.misalor.streaming.network;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.misalor.streaming.network.cmd.CmdManager;
import com.misalor.streaming.prefs.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.function.BooleanSupplier;

import standin.MqttBroker;
import standin.Robot;
import standin.ThinqServer;

/**
 * Starts the ThinQ stand-in and sets the app up as RkApplication and IntroActivity would. The JDK's
 * TLS, which the stand-in and HttpsURLConnection use, needs Robolectric's Conscrypt provider off.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ThinqTestBase {
    protected Application app;
    protected Robot robot;
    protected ThinqServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        robot = new Robot("robot-1");
        server = new ThinqServer(robot).start();
        // init must come before the setters, which store into the app's preferences.
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.init(app);
        prefs.setThinqServerUri(server.thinqUri());
        prefs.setOauthServerUri(server.oauthUri());
        prefs.setDeviceId(robot.deviceId);
        // Both tokens are copied from the server so that the first request is accepted. Tests that
        // need a rejected token overwrite the access token afterwards.
        prefs.setEmpToken(server.empToken);
        prefs.setRefreshToken(server.refreshToken);
        prefs.setCountryCode("US");
        prefs.setLanguageCode("en-US");
        ThinqApiService.getInstance().init(app);
        CmdManager.getInstance().init(app);
        // The spec is cleared so that each test loads the model file again instead of reusing one
        // from an earlier test.
        CmdManager.getInstance().clearDeviceSpec();
    }

    @After
    public void stopServer() {
        ThinqApiService.getInstance().clear();
        server.stop();
    }

    /** Starts the MQTT broker stand-in with the ThinQ stand-in's CA; the stand-in's /route names it. */
    protected MqttBroker startMqttBroker() throws Exception {
        // The broker is made with the server's CA certificate and key. Assigning it to
        // server.broker lets the route reply name it.
        MqttBroker broker = new MqttBroker(ThinqServer.caCertificate(), ThinqServer.caKeys().getPrivate());
        server.broker = broker;
        return broker;
    }

    /** Runs the main looper until condition holds (10 s at most). */
    protected static void await(BooleanSupplier condition) {
        // The condition is checked before the first turn, so one that already holds returns
        // without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle() runs only tasks already due, without moving the looper clock. The 5 ms real
            // sleep then gives background threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Keeps the one answer a request gets. */
    protected static class Answer implements ResponseCallback {
        public String tag;
        public Object extra;
        public Object response;
        public VolleyError error;

        @Override
        public void onResponseSuccess(String tag, Object extra, Object response) {
            this.tag = tag;
            this.extra = extra;
            this.response = response;
        }

        @Override
        public void onResponseError(String tag, Object extra, VolleyError volleyError) {
            this.tag = tag;
            this.extra = extra;
            this.error = volleyError;
        }

        /**
         * Returns null when the call ended in an error; callers then look at tag or error.
         */
        public Object await() {
            ThinqTestBase.await(() -> response != null || error != null);
            return response;
        }
    }
}
