package com.misalor.streaming.network.http.data;

/**
 * Base of every ThinQ response: the server's resultCode, "0000" on success.
 */
public class ResultData {
    private String resultCode;

    public ResultData() {
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }
}
