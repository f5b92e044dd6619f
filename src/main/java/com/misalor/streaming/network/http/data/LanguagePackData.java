package com.misalor.streaming.network.http.data;

/**
 * langpack response: the pack's version and download address.
 */
public class LanguagePackData extends ResultData {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String langPackVer = "";
        private String langPackUri = "";

        public String getlangPackVer() {
            return langPackVer;
        }

        public String getlangPackUri() {
            return langPackUri;
        }
    }
}
