/*
 * Holds a date string, a timestamp string and an AuthErrorData error; fields start as empty
 * strings and a fresh AuthErrorData, and the setters store whatever they receive, null included.
 */
package com.misalor.streaming.network.http.data;

public class DateTimeData extends ResultData {

    private String date = "";
    private String timestamp = "";
    private AuthErrorData error = new AuthErrorData();

    public String getDate() {
        return date;
    }

    public AuthErrorData getError() {
        return error;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setError(AuthErrorData error) {
        this.error = error;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
