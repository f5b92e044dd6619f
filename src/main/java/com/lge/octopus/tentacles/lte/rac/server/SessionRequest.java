/*
 * Base for RAC server HTTP calls: a subclass supplies the URL, the body and a parser, and
 * execute() assembles headers, picks the method and sends the request through HttpSender. The
 * reply comes back to a callback that logs it, lets the subclass parse it into SessionInfo, and
 * then reports onSuccess or onFailure to the ResponseListener given at construction.
 */
package com.lge.octopus.tentacles.lte.rac.server;

import android.content.Context;

import lib.media.common.AppLogger;
import lib.common.util.net.http.HttpSender;
import app.http.ResponseCallback;
import com.lge.octopus.tentacles.lte.session.ServerConfig;
import com.lge.octopus.tentacles.lte.session.SessionInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class SessionRequest {
    private static final String TAG = "a";
    /**
     * Always true here; it gates the send and receive log blocks, which log payload sizes rather
     * than content.
     */
    private boolean logEnabled = true;
    protected enum HttpMethod {
        post, get, put, delete
    }

    protected Context context;
    protected SessionInfo sessionManager;
    protected ResponseListener responseListener;

    protected HttpSender httpClient;

    /**
     * constructor
     */
    public SessionRequest(Context context, ResponseListener responseListener) {
        this.context = context;
        this.sessionManager = SessionInfo.getInstance(this.context);
        this.responseListener = responseListener;
        httpClient = new HttpSender(context);
    }

    /**
     * public functions
     */
    public void execute() {
        // getBody() is called before getMethod() because the method is derived from the body.
        String url = getUrl();
        AppLogger.log(TAG, "[send][execute]url = " + url);
        Map<String, String> headers = getHeaders();
        String body = getBody();
        sendHttpRequest(url, getMethod(body), headers, body);
    }

    /**
     * private functions
     */
    private void sendHttpRequest(final String url, HttpMethod httpMethod, Map<String, String> headers, String body) {
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResult(boolean isSuccess, String response) {
                if (logEnabled) {
                    AppLogger.log(TAG, "HTTP Receive [S]<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                    AppLogger.log(TAG, "success = " + isSuccess);
                    AppLogger.log(TAG, "url = " + url);
                    AppLogger.log(TAG, "response = " + redact(response));
                    AppLogger.log(TAG, "HTTP Receive [E]<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                }
                // Success needs both a successful HTTP result and a parse that returns true;
                // otherwise the raw response text goes to onFailure, even for a reply the server
                // accepted.
                if (isSuccess && parseResponse(response)) {
                    responseListener.onSuccess();
                } else {
                    responseListener.onFailure(response);
                }
            }
        };
        if (logEnabled) {
            AppLogger.log(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>HTTP SEND [S]");
            AppLogger.log(TAG, "method = " + httpMethod.toString());
            AppLogger.log(TAG, "url = " + url);
            // Only header names are logged, keeping the app key value out of the log.
            AppLogger.log(TAG, "header = " + headers.keySet().toString());
            AppLogger.log(TAG, "body = " + redact(body));
            AppLogger.log(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>HTTP SEND [E]");
        }
        switch (httpMethod) {
            case post:
                httpClient.post(url, headers, body, callback);
                break;
            case get:
                httpClient.get(url, headers, callback);
                break;
            case put:
                httpClient.put(url, headers, body, callback);
                break;
            case delete:
                httpClient.delete(url, headers, callback);
                break;
            default:
                break;
        }
    }

    // Describes a payload for the log without exposing its content
    protected static String redact(String text) {
        // Example: a 42-character body logs as <42 chars>, and a null body logs as null.
        return text == null ? "null" : "<" + text.length() + " chars>";
    }

    protected abstract String getBody();

    /**
     * Subclasses can override this to add headers; the base sends a JSON Accept header and the app
     * key from ServerConfig.
     */
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("x-lge-appKey", ServerConfig.getInstance().getAppKey());
        return headers;
    }

    /**
     * A null body selects GET and any other body POST; PUT and DELETE are reached only if a
     * subclass overrides this.
     */
    protected HttpMethod getMethod(String body) {
        HttpMethod mHttpMethod = HttpMethod.post;
        if (body == null) {
            mHttpMethod = HttpMethod.get;
        }
        return mHttpMethod;
    }

    protected abstract String getUrl();

    protected abstract boolean parseResponse(String response);

    /**
     * interfaces
     */
    public interface ResponseListener {
        public void onSuccess();

        public void onFailure(String errString);
    }

}
