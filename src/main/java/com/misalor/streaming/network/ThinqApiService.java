/*
 * Sends each backend call of the app through one shared instance. Each public method builds a
 * RequestBuilder with a header scope and adds only the non-empty query params or JSON fields. It
 * then passes the builder to the inherited sendRequest or sendRequestWithExtra, with a URL from
 * UrlBuilder, a tag equal to the path template and the class to parse into. interceptResponse
 * checks ResultData results, and the code "0102" starts a token renewal chain: requestDateTime,
 * then refreshToken with the returned date, then the new access token is stored in AppPrefs and
 * the original request is queued again. authRetryCount, shared by every request of the instance,
 * counts consecutive "0102" results.
 */
package com.misalor.streaming.network;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.misalor.streaming.network.http.data.ClientCertificateData;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DateTimeData;
import com.misalor.streaming.network.http.data.DeviceStatusData;
import com.misalor.streaming.network.http.data.FileListData;
import com.misalor.streaming.network.http.data.GatewayUriData;
import com.misalor.streaming.network.http.data.LanguagePackData;
import com.misalor.streaming.network.http.data.ModelJsonData;
import com.misalor.streaming.network.http.data.MqttRouteData;
import com.misalor.streaming.network.http.data.ResultData;
import com.misalor.streaming.network.http.data.TokenData;
import com.misalor.streaming.prefs.AppPrefs;

/**
 * Implements http interface for ThinQ Service
 */

public class ThinqApiService extends RequestManager implements ApiService {

    // Instance for Singleton Pattern
    private static ThinqApiService instance = null;

    // Object for synchronized() name locking
    private static final Object lock = new Object();

    // Consecutive authentication failure count
    private int authRetryCount = 0;

    // constructor
    private ThinqApiService() {
    }

    /**
     * Null or empty values are left out of the query entirely instead of being sent blank.
     */
    private void setOptionalParam(RequestBuilder requestData, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            requestData.addQueryParam(key, value);
        }
    }

    /**
     * Only null is skipped; any other object, even an empty list, is put into the JSON body.
     */
    private void putOptionalObject(RequestBuilder requestData, String key, Object object) {
        if (object != null) {
            requestData.putJsonField(key, object);
        }
    }

    /**
     * Null or empty strings are left out of the JSON body.
     */
    private void putOptionalString(RequestBuilder requestData, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            requestData.putJsonField(key, value);
        }
    }

    /**
     * One callback object drives the whole renewal chain. It is handed to requestDateTime, then
     * passes itself to refreshToken, so it sees both responses and tells them apart by tag. Every
     * path that does not return early ends in a single "tag_oauth_token_failed" error to the
     * original callback. That includes an empty access token, no request found for the url, an
     * empty date or an unknown tag.
     */
    private ResponseCallback createOauthCallback(final ResponseCallback responseCallback, final String url) {
        return new ResponseCallback() {
            @Override
            public void onResponseSuccess(String tag, Object retObject, Object responseObj) {
                // These tag strings must stay equal to the tags passed by requestDateTime and
                // refreshToken, or the casts below never run and the chain reports failure.
                if ("/oauth/1.0/oauth2/token".equals(tag)) {
                    // Get Token Success
                    TokenData tokenData = (TokenData) responseObj;

                    if (!TextUtils.isEmpty(tokenData.getAccess_token())) {
                        AppPrefs.getInstance().setEmpToken(tokenData.getAccess_token());

                        // Retry Service
                        Request<?> request = getRequest(url);
                        if (request != null) {
                            addToQueue(request);
                            return;
                        }
                    }
                } else if ("/oauth/1.0/datetime".equals(tag)) {
                    // Get New Token
                    DateTimeData dateTimeData = (DateTimeData) responseObj;

                    if (!TextUtils.isEmpty(dateTimeData.getDate())) {
                        // Passing this routes the token response back into this same callback.
                        refreshToken(this, dateTimeData.getDate());
                        return;
                    }
                }

                // Token failed..
                if (responseCallback != null) {
                    responseCallback.onResponseError("tag_oauth_token_failed", null, new AuthFailureError());
                }
            }

            @Override
            public void onResponseError(String tag, Object retObject, VolleyError volleyError) {
                // Get Token Failed
                if (responseCallback != null) {
                    // A network error in either step of the chain ends it; the original callback
                    // gets a null retObject and a new AuthFailureError.
                    responseCallback.onResponseError("tag_oauth_token_failed", null, new AuthFailureError());
                }
            }
        };
    }

    // Create Instance
    public static ApiService getInstance() {
        // Lazily created under the lock, so concurrent first calls share a single instance.
        synchronized (lock) {
            if (instance == null)
                instance = new ThinqApiService();

            return instance;
        }
    }

    // Intercept Api Result
    // You can handle a result that specified result code for login or other services
    @Override
    protected boolean interceptResponse(ResponseCallback responseCallback, String url, Object responseObj) {
        // A "0102" result always starts a renewal and adds one to authRetryCount. The method
        // returns true while the count is below 5. Example: four "0102" results in a row return
        // true (counts 1 to 4), and the fifth returns false, though a renewal is still started.
        // Any other non-empty result code resets the count to 0. Null or empty codes and results
        // that are not ResultData leave it unchanged.
        if (responseObj != null && responseObj instanceof ResultData) {
            ResultData resultData = (ResultData) responseObj;
            if ("0102".equals(resultData.getResultCode())) {

                // Update Token
                authRetryCount++;
                requestDateTime(createOauthCallback(responseCallback, url));

                return authRetryCount < 5;
            }

            if (resultData.getResultCode() != null && !TextUtils.isEmpty(resultData.getResultCode())) {
                authRetryCount = 0;
            }
        }
        return false;
    }

    /**
     * Request Date Time to get Certificated Token
     *
     * @param responseCallback {@link ResponseCallback}
     */
    public void requestDateTime(ResponseCallback responseCallback) {
        // The tag equals the path so createOauthCallback can recognise this response.
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.AUTH, RequestBuilder.HeaderAuthType.AUTH_DATE_TIME);

        sendRequest(responseCallback, Request.Method.GET, UrlBuilder.oauth("/oauth/1.0/datetime"), requestData, "/oauth/1.0/datetime", DateTimeData.class);
    }

    /**
     * Request {Access Token} using {Refresh Token}
     *
     * @param responseCallback {@link ResponseCallback}
     * @param postFix          {Date Time information}
     */
    public void refreshToken(ResponseCallback responseCallback, String postFix) {
        // The date from requestDateTime is handed to RequestBuilder with the AUTH_TOKEN header
        // type. The refresh token goes in as a query param and is omitted when AppPrefs holds
        // none. With no JSON fields, ApiRequest.getBody falls back to Volley's default, which
        // encodes these params into the POST body.
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.AUTH, RequestBuilder.HeaderAuthType.AUTH_TOKEN, postFix);
        setOptionalParam(requestData, "grant_type", "refresh_token");
        setOptionalParam(requestData, "refresh_token", AppPrefs.getInstance().getRefreshToken());

        sendRequest(responseCallback, Request.Method.POST, UrlBuilder.oauth("/oauth/1.0/oauth2/token"), requestData, "/oauth/1.0/oauth2/token", TokenData.class);
    }

    @Override
    public void sendControl(ResponseCallback responseCallback, String deviceId, String ctrlKey, String command, String value, Object page) {
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.SERVICE);
        putOptionalString(requestData, "ctrlKey", ctrlKey);
        putOptionalString(requestData, "command", command);
        putOptionalString(requestData, "dataValue", value);
        putOptionalObject(requestData, "dataSetList", page);

        // The tag is the unformatted template with %s, so every device shares one tag.
        sendRequestWithExtra(responseCallback, Request.Method.POST, UrlBuilder.service(String.format("/service/devices/%s/control-sync", deviceId)),
                requestData, "/service/devices/%s/control-sync", null, requestData.getHeaders().get("x-message-id"));
    }

    @Override
    public String sendControlRequest(ResponseCallback responseCallback, String deviceId, String ctrlKey, String command, String value, Object page, Object retObject) {
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.SERVICE);
        putOptionalString(requestData, "ctrlKey", ctrlKey);
        putOptionalString(requestData, "command", command);
        putOptionalString(requestData, "dataValue", value);
        putOptionalObject(requestData, "dataSetList", page);

        sendRequestWithExtra(responseCallback, Request.Method.POST, UrlBuilder.service(String.format("/service/devices/%s/control-sync", deviceId)),
                requestData, "/service/devices/%s/control-sync", ControlData.class, retObject);

        // Returns the x-message-id of the request just queued; the robot's controlResult carries
        // it back as messageId.
        return requestData.getHeaders().get("x-message-id");
    }

    @Override
    public void getLanguagePack(ResponseCallback responseCallback) {
        // The query string is part of the URL here instead of being added through
        // setOptionalParam.
        String url = UrlBuilder.service("/service/application/langpack?langpackType=PP&deviceType=501");
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.SERVICE);

        sendRequest(responseCallback, Request.Method.GET, url, requestData, "/service/application/langpack?langpackType=PP&deviceType=501", LanguagePackData.class);
    }

    @Override
    public void clear() {
        // Drops the singleton, so the next getInstance builds a new object whose authRetryCount
        // starts at 0.
        super.clear();
        instance = null;
    }

    @Override
    public void getModelJson(ResponseCallback responseCallback, String modelName, String deviceId) {
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.SERVICE);
        // A null or empty model name or device id is omitted from the query.
        setOptionalParam(requestData, "modelName", modelName);
        setOptionalParam(requestData, "deviceId", deviceId);

        sendRequest(responseCallback, Request.Method.GET, UrlBuilder.service("/service/application/modeljson"),
                requestData, "/service/application/modeljson", ModelJsonData.class);
    }

    @Override
    public void getMqttRoute(ResponseCallback responseCallback) {
        // Uses the COMMON header scope and the route base URL instead of the service one.
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.COMMON);

        sendRequest(responseCallback, Request.Method.GET, UrlBuilder.route("/route"),
                requestData, "/route", MqttRouteData.class);
    }

    @Override
    public void requestDeviceStatusWithData(ResponseCallback responseCallback, String deviceId, Object retObject) {
        // retObject is forwarded as the extra value alongside the parsed DeviceStatusData.
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.SERVICE);

        sendRequestWithExtra(responseCallback, Request.Method.GET, UrlBuilder.service(String.format("/service/devices/%s", deviceId)),
                requestData, "/service/devices/%s", DeviceStatusData.class, retObject);
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    @Override
    public void requestDeviceStatus(ResponseCallback responseCallback, String deviceId) {
        // Same request with a null extra value.
        requestDeviceStatusWithData(responseCallback, deviceId, null);
    }

    @Override
    public void requestRacAuth(ResponseCallback responseCallback) {
        AppPrefs appPrefs = AppPrefs.getInstance();
        // The body is filled from AppPrefs; any empty value is left out instead of being sent
        // empty.
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.RAC_AUTH);
        putOptionalString(requestData, "token", appPrefs.getEmpToken());
        putOptionalString(requestData, "clientId", appPrefs.getClientId());
        putOptionalString(requestData, "deviceId", appPrefs.getDeviceId());

        sendRequest(responseCallback, Request.Method.POST, UrlBuilder.service("/backend/rac/thinqRacAuth"),
                requestData, "/backend/rac/thinqRacAuth", ResultData.class);
    }

    @Override
    public void requestClientCertificate(ResponseCallback responseCallback, String csr) {
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.SERVICE);
        putOptionalString(requestData, "csr", csr);

        sendRequest(responseCallback, Request.Method.POST, UrlBuilder.service("/service/users/client/certificate"),
                requestData, "/service/users/client/certificate", ClientCertificateData.class);
    }

    @Override
    public void requestGatewayUri(ResponseCallback responseCallback, String serviceType) {
        RequestBuilder requestData;
        // "service_nuts" picks its own header scope, and any other value uses SERVICE. serviceType
        // is also passed as the extra value.
        if ("service_nuts".equals(serviceType)) {
            requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.SERVICE_NUTS);
        } else {
            requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.SERVICE);
        }

        sendRequestWithExtra(responseCallback, Request.Method.GET, UrlBuilder.service("/service/application/gateway-uri"),
                requestData, "/service/application/gateway-uri", GatewayUriData.class, serviceType);
    }

    @Override
    public String buildFileListRequest(ResponseCallback responseCallback, String deviceId, String ctrlKey, String command, Object value, Object page) {
        // value goes under "dataValue" as an object, and page is passed as the extra value, not in
        // the body.
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.SERVICE);
        putOptionalString(requestData, "ctrlKey", ctrlKey);
        putOptionalString(requestData, "command", command);
        putOptionalObject(requestData, "dataValue", value);

        sendRequestWithExtra(responseCallback, Request.Method.POST, UrlBuilder.service(String.format("/service/devices/%s/fileList", deviceId)),
                requestData, "/service/devices/%s/fileList", FileListData.class, page);

        // Returns the JSON body as built, not the message id that sendControlRequest returns.
        return requestData.getJsonBodyString();
    }

    @Override
    public String buildControlRequest(ResponseCallback responseCallback, String deviceId, String ctrlKey, String command, String value, Object page) {
        // Same as sendControlRequest with a null extra value, so it returns the request's
        // x-message-id.
        return sendControlRequest(responseCallback, deviceId, ctrlKey, command, value, page, null);
    }

    @Override
    public void getClientInfo(ResponseCallback responseCallback) {
        RequestBuilder requestData = new RequestBuilder(getContext(), RequestBuilder.HeaderScope.SERVICE);

        // A POST with no JSON fields and no params, so ApiRequest falls back to Volley's default
        // body.
        sendRequest(responseCallback, Request.Method.POST, UrlBuilder.service("/service/users/client"),
                requestData, "/service/users/client", ResultData.class);
    }

}
