package com.misalor.streaming.network.http.data;

/**
 * modeljson response: the model file's version and download address.
 */
public class ModelJsonData extends ResultData {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String modelJsonVer = "";
        private String modelJsonUri = "";

        public String getModelJsonVer() {
            return modelJsonVer;
        }

        public String getModelJsonUri() {
            return modelJsonUri;
        }
    }
}
