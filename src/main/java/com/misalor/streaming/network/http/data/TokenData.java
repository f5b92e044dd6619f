/*
 * Holds a token response on top of what ResultData carries: access and refresh tokens, an expiry,
 * a backend URL and an error object. The expiry stays a string, so any arithmetic on it needs a
 * parse by the caller.
 */
package com.misalor.streaming.network.http.data;

public class TokenData extends ResultData {
    private String access_token = "";
    private String expires_in = "";
    /**
     * Starts as a new object, so getError returns non-null unless setError is given null.
     */
    private AuthErrorData error = new AuthErrorData();
    private String oauth2_backend_url = "";
    private String refresh_token = "";

    public TokenData() {
    }

    public String getAccess_token() {
        return access_token;
    }

    public AuthErrorData getError() {
        return error;
    }

    public String getExpires_in() {
        return expires_in;
    }

    public String getOauth2_backend_url() {
        return oauth2_backend_url;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setError(AuthErrorData error) {
        this.error = error;
    }

    public void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }

    public void setOauth2_backend_url(String oauth2_backend_url) {
        this.oauth2_backend_url = oauth2_backend_url;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
