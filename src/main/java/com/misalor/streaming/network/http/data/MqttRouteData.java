package com.misalor.streaming.network.http.data;

/**
 * route response: the MQTT server as "scheme://host:port".
 */
public class MqttRouteData extends ResultData {
    private Result result = new Result();

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String mqttServer = "";

        public String getMqttServer() {
            return mqttServer;
        }
    }
}
