/*
 * Adapts a Volley request to the app's JSON API: the body, headers, query params, priority and
 * cache key all come from a RequestBuilder, and the response is decoded into the class the caller
 * names. Both parseNetworkResponse and deliverError decode the body with the charset from the
 * headers and pass it to parseResponse. parseResponse keeps the "result" object of ControlData and
 * FileListData as raw JSON text and lets Gson map any other class. An error that carries a body
 * goes to the success listener, so the caller gets a parsed object either way. With no response
 * class, the decoded body string itself is delivered.
 */
package com.misalor.streaming.network;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.FileListData;
import com.misalor.streaming.network.http.data.ResultData;
import com.misalor.streaming.prefs.AppPrefs;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Volley Default Api Request
 */

public class ApiRequest<T> extends Request<T> {

    private static final String TAG = ApiRequest.class.getSimpleName();
    private final Response.Listener<T> listener;
    private final RequestBuilder requestData;
    /**
     * Target type for parseResponse; null means the decoded body is delivered as a plain String
     * cast to T.
     */
    private final Class responseClass;
    /**
     * Null here makes getPriority fall back to Volley's default.
     */
    private final Priority priority;

    public ApiRequest(int method, String url, RequestBuilder requestData, Response.Listener<T> listener, Response.ErrorListener errorListener, Class<T> responseClass) {
        // Delegates with a null priority, so getPriority returns Volley's default.
        this(method, url, requestData, listener, errorListener, responseClass, null);
    }

    public ApiRequest(int method, String url, RequestBuilder requestData, Response.Listener<T> listener, Response.ErrorListener errorListener, Class<T> responseClass, Priority priority) {
        super(method, url, errorListener);
        this.requestData = requestData;
        this.listener = listener;
        this.responseClass = responseClass;
        this.priority = priority;
    }

    /**
     * Never throws: any parse failure is logged and replaced by a fresh instance of responseClass.
     * That instance carries whatever resultCode was read before the failure. It returns null only
     * when responseClass is null or cannot be instantiated.
     */
    private Object parseResponse(String response, Class responseClass) {
        String resultCode = "";
        Object responseObj = null;

        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.has("resultCode")) {
                resultCode = jsonObject.optString("resultCode");
            }

            // Compared by identity, so only these two exact classes keep "result" as raw JSON
            // text; any other class, subclasses included, goes through Gson.
            if (responseClass == ControlData.class) {
                JSONObject resultObj = null;
                if (jsonObject.has("result")) {
                    // getJSONObject throws when "result" is not an object. Example:
                    // {"resultCode":"A1","result":[1]} throws here, and the fallback below returns
                    // a ControlData with resultCode "A1" and no result.
                    resultObj = jsonObject.getJSONObject("result");
                }

                ControlData controlData = new ControlData();
                controlData.setResultCode(resultCode);
                if (resultObj != null) {
                    controlData.setResult(resultObj.toString());
                }

                responseObj = controlData;

            } else if (responseClass == FileListData.class) {
                JSONObject resultObj = null;
                if (jsonObject.has("result")) {
                    resultObj = jsonObject.getJSONObject("result");
                }

                FileListData fileListData = new FileListData();
                fileListData.setResultCode(resultCode);
                if (resultObj != null) {
                    fileListData.setResult(resultObj.toString());
                }

                responseObj = fileListData;

            } else {
                Gson jsonParser = new Gson();
                responseObj = jsonParser.fromJson(response, responseClass);
            }
        } catch (Exception e) {
            // A body that is not JSON also ends here; it is only logged, and the fallback still
            // builds an object.
            RkLog.error(TAG, e.getMessage());
        }

        // If json parsing is failed, create default response data
        if (responseObj == null && responseClass != null) {
            try {
                // newInstance needs an accessible no-arg constructor; if it fails, the error is
                // logged and null is returned.
                responseObj = responseClass.newInstance();
                if (responseObj != null && responseObj instanceof ResultData) {
                    ((ResultData) responseObj).setResultCode(resultCode);
                }
            } catch (InstantiationException e) {
                RkLog.error(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                RkLog.error(TAG, e.getMessage());
            }
        }

        return responseObj;
    }

    @Override
    public void deliverError(VolleyError error) {
        // A cancelled request reports nothing, not even to the error listener.
        if (isCanceled()) {
            return;
        }

        if (error.networkResponse != null && error.networkResponse.data != null) {
            // Without a listener the body cannot be delivered, and the error listener is not
            // called either.
            if (listener == null) {
                return;
            }
            try {
                String jsonString = new String(error.networkResponse.data,
                        HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));

                RkLog.info(TAG, "[HTTP Response] \n" +
                        "StatusCode : " + error.networkResponse.statusCode + "\n" +
                        "Headers : " + error.networkResponse.headers + "\n" +
                        "NetworkTimeMs : " + error.networkResponse.networkTimeMs);
                RkLog.dumpLong(jsonString);

                Object responseObj = jsonString;
                if (responseClass != null) {
                    responseObj = parseResponse(jsonString, responseClass);
                    // The error body goes to the success listener, so the caller tells success
                    // from failure by the object's contents, such as its resultCode.
                    listener.onResponse((T) responseObj);
                } else {
                    listener.onResponse((T) responseObj);
                }
            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                super.deliverError(error);
            }
        } else {
            // Errors without a body, such as a timeout, reach the error listener as usual.
            super.deliverError(error);
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (isCanceled()) {
            return;
        }

        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The JSON body is sent only when it has content; otherwise Volley's default body, built
        // from getParams, is used.
        if (requestData != null && requestData.getJsonBody().length() > 0) {
            try {
                return requestData.getJsonBody().toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                RkLog.error(TAG, uee.getMessage());
            }
        }

        return super.getBody();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public String getCacheKey() {
        String cacheHash = "";
        if (requestData != null && !requestData.getHeaders().isEmpty()) {
            // Two requests to the same URL with different x-message-id headers get different cache
            // keys; without that header the URL is the key.
            cacheHash = requestData.getHeaders().get("x-message-id");
        }
        return TextUtils.isEmpty(cacheHash) ? getUrl() : cacheHash;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Empty, never null: Volley copies the map with putAll.
        Map<String, String> headers = Collections.emptyMap();
        if (requestData != null && !requestData.getHeaders().isEmpty()) {
            // The stored token is written over the placeholder only when the builder already
            // carries an x-emp-token header. A request queued again after a token refresh
            // therefore sends the newest token.
            if (requestData.getHeaders().get("x-emp-token") != null) {
                requestData.addHeader("x-emp-token", AppPrefs.getInstance().getEmpToken());
            }
            // The builder's own map is returned, so it includes the token just written.
            headers = requestData.getHeaders();
        }

        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        // Stays null when there are no query params; Volley's default body then has nothing to
        // encode.
        Map<String, String> params = null;

        if (requestData != null && !requestData.getQueryParams().isEmpty()) {
            params = requestData.getQueryParams();
        }

        return params;
    }

    @Override
    protected String getParamsEncoding() {
        return "utf-8";
    }

    @Override
    public Priority getPriority() {
        if (priority != null) {
            return priority;
        }

        return super.getPriority();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response retResponse;
        try {
            // The charset comes from the Content-Type header and defaults to utf-8.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));

            RkLog.info(TAG, "[HTTP Response] \n" +
                    "StatusCode : " + response.statusCode + "\n" +
                    "Headers : " + response.headers + "\n" +
                    "NetworkTimeMs : " + response.networkTimeMs);
            RkLog.dumpLong(jsonString);

            if (responseClass != null) {
                T responseObj = (T) parseResponse(jsonString, responseClass);
                // The cache entry comes from the response's cache headers, stored under
                // getCacheKey.
                retResponse = Response.success(responseObj, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // With no response class, the decoded string is delivered as it is.
                retResponse = Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            retResponse = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            retResponse = Response.error(new ParseError(e));
        }

        return retResponse;
    }
}
