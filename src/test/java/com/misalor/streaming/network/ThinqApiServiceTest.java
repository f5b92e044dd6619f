/*
 * Exercises ThinqApiService requests against the server that ThinqTestBase starts, catching each
 * reply in an Answer and waiting for it on the main looper. It covers device status, control
 * commands and their message ids, and replacing an outdated access token and resending the
 * request. It also covers a failed token call reaching the caller, and the gateway lookup.
 */
package com.misalor.streaming.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.DeviceStatusData;
import com.misalor.streaming.network.http.data.GatewayUriData;
import com.misalor.streaming.prefs.AppPrefs;

import org.junit.Test;

import java.util.List;

public class ThinqApiServiceTest extends ThinqTestBase {

    @Test
    public void deviceStatusReturnsTheRobot() {
        Answer answer = new Answer();
        ThinqApiService.getInstance().requestDeviceStatus(answer, robot.deviceId);

        DeviceData device = ((DeviceStatusData) answer.await()).getResult();
        // The tag is the path template, not the path with the device id filled in.
        assertEquals("/service/devices/%s", answer.tag);
        assertEquals(robot.alias, device.getAlias());
        assertEquals(robot.modelName, device.getModelName());
        assertEquals("STANDBY", device.getSnapshot().getROBOT_STATE());
    }

    @Test
    public void controlChangesTheRobotAndHandsBackTheMessageId() {
        Answer answer = new Answer();
        // The final argument, 7, comes back untouched as the answer's extra. The returned message
        // id must be the only id the server received.
        String messageId = ThinqApiService.getInstance().sendControlRequest(answer, robot.deviceId,
                "basicCtrl", "SetCleanStart", "CLEAN_START", null, 7);

        assertEquals("0000", ((ControlData) answer.await()).getResultCode());
        assertEquals(7, answer.extra);
        assertEquals("CLEAN_ZIGZAG", robot.state());
        assertEquals(List.of(messageId), server.messageIds);

        Answer unknown = new Answer();
        // An unknown command gets the server's unknown-command result code and leaves the robot's
        // state as it was.
        ThinqApiService.getInstance().sendControlRequest(unknown, robot.deviceId, "basicCtrl", "Fly", null, null, null);
        assertEquals(standin.Robot.UNKNOWN_COMMAND, ((ControlData) unknown.await()).getResultCode());
        assertEquals("CLEAN_ZIGZAG", robot.state());
    }

    @Test
    public void staleTokenIsRefreshedAndTheRequestSentAgain() {
        // The server rejects the outdated token. The service then fetches the server time, obtains
        // a new token, saves it, and repeats the status request, giving the four requests checked
        // below.
        AppPrefs.getInstance().setEmpToken("stale");
        Answer answer = new Answer();
        ThinqApiService.getInstance().requestDeviceStatus(answer, robot.deviceId);

        assertEquals("0000", ((DeviceStatusData) answer.await()).getResultCode());
        assertNotEquals("stale", server.empToken);
        assertEquals(server.empToken, AppPrefs.getInstance().getEmpToken());
        String status = "GET /v1/service/devices/" + robot.deviceId;
        assertEquals(List.of(status, "GET /oauth/1.0/datetime", "POST /oauth/1.0/oauth2/token", status), server.requests);
    }

    @Test
    public void failedTokenCallReachesTheCaller() {
        AppPrefs.getInstance().setEmpToken("stale");
        // With a different refresh token on the server, the token call fails. The caller gets an
        // error tagged tag_oauth_token_failed with no response, and the old access token stays
        // saved.
        server.refreshToken = "another";
        Answer answer = new Answer();
        ThinqApiService.getInstance().requestDeviceStatus(answer, robot.deviceId);

        assertNull(answer.await());
        assertEquals("tag_oauth_token_failed", answer.tag);
        assertEquals("stale", AppPrefs.getInstance().getEmpToken());
    }

    @Test
    public void gatewayUriGivesTheRacUri() {
        // The server's racUri is passed through unchanged, and the "service" argument comes back
        // as extra.
        server.racUri = "https://127.0.0.1:4443/rac";
        Answer answer = new Answer();
        ThinqApiService.getInstance().requestGatewayUri(answer, "service");

        assertEquals(server.racUri, ((GatewayUriData) answer.await()).getResult().racUri);
        assertEquals("service", answer.extra);
    }
}
