package com.misalor.streaming.network.http.data;

/**
 * The "error" object of an OAuth response.
 */
public class AuthErrorData {
    private String code = "";
    private String message = "";

    public AuthErrorData() {
    }
}
