/*
 * Declares the backend calls the app can make. Each request method takes a ResponseCallback for
 * its outcome, while init and clear set up and release the service. The build methods and
 * sendControlRequest also return a String to the caller.
 */
package com.misalor.streaming.network;

import android.content.Context;

/**
 * Interface for ApiService
 */

public interface ApiService {

    /**
     * Takes the Context that requests are built with.
     */
    void init(Context context);

    void clear();

    void getClientInfo(ResponseCallback responseCallback);

    void getLanguagePack(ResponseCallback responseCallback);

    void getModelJson(ResponseCallback responseCallback, String modelName, String deviceId);

    void getMqttRoute(ResponseCallback responseCallback);

    void requestDeviceStatus(ResponseCallback responseCallback, String deviceId);

    /**
     * retObject is an extra value sent along with the request, separate from the response body.
     */
    void requestDeviceStatusWithData(ResponseCallback responseCallback, String deviceId, Object retObject);

    void requestRacAuth(ResponseCallback responseCallback);

    void requestClientCertificate(ResponseCallback responseCallback, String csr);

    void requestGatewayUri(ResponseCallback responseCallback, String serviceType);

    void sendControl(ResponseCallback responseCallback, String deviceId, String ctrlKey, String command, String value, Object page);

    /**
     * Returns the x-message-id of the request, which the robot's controlResult carries back.
     */
    String sendControlRequest(ResponseCallback responseCallback, String deviceId, String ctrlKey, String command, String value, Object page, Object retObject);

    /**
     * Returns a String describing the queued control request.
     */
    String buildControlRequest(ResponseCallback responseCallback, String deviceId, String ctrlKey, String command, String value, Object page);

    /**
     * Unlike sendControl, value is an Object here and not a String.
     */
    String buildFileListRequest(ResponseCallback responseCallback, String deviceId, String ctrlKey, String command, Object value, Object page);
}
