package com.misalor.streaming.network.http.data;

/**
 * control-sync response. ApiRequest keeps the "result" object as its JSON text, e.g. {"data":{..}}.
 */
public class ControlData extends ResultData {
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
