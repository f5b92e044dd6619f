package com.misalor.streaming.network;

import android.content.Context;

import com.misalor.streaming.RkLog;
import com.misalor.streaming.constants.AppVersion;
import com.misalor.streaming.prefs.AppPrefs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headers, query parameters and JSON body of one ThinQ request. Every request gets a fresh
 * x-message-id; service scopes carry the launch values from AppPrefs and the x-emp-token.
 */
public class RequestBuilder {

    private static final String TAG = "RequestBuilder";

    public enum HeaderScope {
        AUTH, SERVICE, SERVICE_NUTS, COMMON, RAC_AUTH
    }

    public enum HeaderAuthType {
        AUTH_DATE_TIME, AUTH_TOKEN
    }

    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final JSONObject jsonBody = new JSONObject();

    public RequestBuilder(Context context, HeaderScope scope) {
        this(context, scope, null, null);
    }

    public RequestBuilder(Context context, HeaderScope scope, HeaderAuthType authType) {
        this(context, scope, authType, null);
    }

    /**
     * postFix is the server date from the datetime call; the token call sends it back.
     */
    public RequestBuilder(Context context, HeaderScope scope, HeaderAuthType authType, String postFix) {
        AppPrefs prefs = AppPrefs.getInstance();
        headers.put("x-message-id", UUID.randomUUID().toString());
        headers.put("Accept", "application/json");
        headers.put("User-Agent", AppVersion.userAgent);

        if (scope == HeaderScope.AUTH) {
            if (authType == HeaderAuthType.AUTH_TOKEN && postFix != null) {
                headers.put("x-auth-date", postFix);
            }
            return;
        }

        headers.put("x-country-code", prefs.getCountryCode());
        headers.put("x-language-code", prefs.getLanguageCode());
        headers.put("x-service-phase", prefs.getServicePhase());
        if (scope != HeaderScope.COMMON) {
            headers.put("x-user-no", prefs.getUserNo());
            headers.put("x-client-id", prefs.getClientId());
            headers.put("x-emp-token", prefs.getEmpToken());
        }
    }

    public void addQueryParam(String key, String value) {
        queryParams.put(key, value);
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void putJsonField(String key, Object value) {
        try {
            jsonBody.put(key, value);
        } catch (JSONException e) {
            RkLog.error(TAG, e.getMessage());
        }
    }

    public JSONObject getJsonBody() {
        return jsonBody;
    }

    public String getJsonBodyString() {
        return jsonBody.toString();
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }
}
