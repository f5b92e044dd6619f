/*
 * Carries a dashboard response whose Result holds the common language pack version and URI plus a
 * list of DeviceData items.
 */
package com.misalor.streaming.network.http.data;

import java.util.ArrayList;

public class DashboardData extends ResultData {

    /**
     * Unlike the item list inside it, the Result object itself is returned and stored by
     * reference, not copied.
     */
    protected Result result = new Result();

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static class Result {
        private String langPackCommonVer = "";
        private String langPackCommonUri = "";
        private ArrayList<DeviceData> item = new ArrayList<>();

        /**
         * Both item accessors clone the ArrayList, so adding or removing through a returned list
         * leaves the stored list unchanged, yet the DeviceData elements themselves stay shared.
         */
        public ArrayList<DeviceData> getItem() {
            return item != null ? (ArrayList<DeviceData>) item.clone() : null;
        }

        public String getLangPackCommonUri() {
            return langPackCommonUri;
        }

        public String getLangPackCommonVer() {
            return langPackCommonVer;
        }

        public void setItem(ArrayList<DeviceData> item) {
            this.item = item != null ? (ArrayList<DeviceData>) item.clone() : null;
        }

        public void setLangPackCommonUri(String langPackCommonUri) {
            this.langPackCommonUri = langPackCommonUri;
        }

        public void setLangPackCommonVer(String langPackCommonVer) {
            this.langPackCommonVer = langPackCommonVer;
        }
    }
}
