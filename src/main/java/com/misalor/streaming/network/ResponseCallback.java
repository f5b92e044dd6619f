package com.misalor.streaming.network;

import com.android.volley.VolleyError;

/**
 * Result of a ThinQ request. tag is the path template the request was sent under, e.g.
 * "/service/devices/%s"; extra is the object handed in with the request.
 */
public interface ResponseCallback {

    void onResponseSuccess(String tag, Object extra, Object response);

    void onResponseError(String tag, Object extra, VolleyError volleyError);
}
