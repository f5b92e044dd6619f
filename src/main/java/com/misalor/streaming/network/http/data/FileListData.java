package com.misalor.streaming.network.http.data;

/**
 * fileList response. ApiRequest keeps the "result" object as its JSON text, e.g. {"file":[..]}.
 */
public class FileListData extends ResultData {
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
