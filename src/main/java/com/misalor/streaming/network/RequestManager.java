package com.misalor.streaming.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.misalor.streaming.RkLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the Volley queue and sends ApiRequests. The last request sent to each url is kept so a
 * subclass can send it again (token refresh). Responses pass interceptResponse first.
 */
public abstract class RequestManager {

    private static final String TAG = "RequestManager";

    private Context context;
    private RequestQueue requestQueue;
    private final Map<String, Request<?>> requests = new HashMap<>();

    public void init(Context context) {
        this.context = context.getApplicationContext();
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this.context);
        }
    }

    public void clear() {
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
            requestQueue = null;
        }
        synchronized (requests) {
            requests.clear();
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns true when the response is handled here and must not reach the callback.
     */
    protected boolean interceptResponse(ResponseCallback responseCallback, String url, Object responseObj) {
        return false;
    }

    public Request<?> getRequest(String url) {
        synchronized (requests) {
            return requests.get(url);
        }
    }

    public void addToQueue(Request<?> request) {
        requestQueue.add(request);
    }

    public void sendRequest(ResponseCallback responseCallback, int method, String url, RequestBuilder requestData, String tag, Class responseClass) {
        sendRequestWithExtra(responseCallback, method, url, requestData, tag, responseClass, null);
    }

    /**
     * A GET carries its query parameters in the url; other methods send them as the body when
     * there is no JSON body. responseCallback may be null.
     */
    public void sendRequestWithExtra(final ResponseCallback responseCallback, int method, String url, RequestBuilder requestData,
                                     final String tag, Class responseClass, final Object extra) {
        if (method == Request.Method.GET && requestData != null && !requestData.getQueryParams().isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> param : requestData.getQueryParams().entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            url = builder.build().toString();
        }
        final String requestUrl = url;
        RkLog.info(TAG, "[HTTP Request] " + requestUrl);

        Response.Listener<Object> listener = new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                if (!interceptResponse(responseCallback, requestUrl, response) && responseCallback != null) {
                    responseCallback.onResponseSuccess(tag, extra, response);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (responseCallback != null) {
                    responseCallback.onResponseError(tag, extra, error);
                }
            }
        };

        Request<?> request = new ApiRequest<Object>(method, requestUrl, requestData, listener, errorListener, responseClass);
        synchronized (requests) {
            requests.put(requestUrl, request);
        }
        addToQueue(request);
    }
}
