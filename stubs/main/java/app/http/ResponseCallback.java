// Stand-in for the outside HTTP library's result callback (app.http.ResponseCallback), written from
// its caller (the relay library's SessionRequest).
package app.http;

public interface ResponseCallback {
    /**
     * Runs on the main thread. response is the reply body, also on an HTTP error; on a transport
     * failure it is the exception text.
     */
    void onResult(boolean isSuccess, String response);
}
