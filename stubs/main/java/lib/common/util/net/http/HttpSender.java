// Stand-in for the outside HTTP library's sender (lib.common.util.net.http.HttpSender), written from
// its caller (the relay library's SessionRequest): a small HttpURLConnection client (HTTPS with the
// JVM's default trust) that sends on a worker thread and delivers the result on the main thread.
package lib.common.util.net.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.http.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpSender {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpSender(Context context) {
    }

    public void get(String url, Map<String, String> headers, ResponseCallback callback) {
        send("GET", url, headers, null, callback);
    }

    public void post(String url, Map<String, String> headers, String body, ResponseCallback callback) {
        send("POST", url, headers, body, callback);
    }

    public void put(String url, Map<String, String> headers, String body, ResponseCallback callback) {
        send("PUT", url, headers, body, callback);
    }

    public void delete(String url, Map<String, String> headers, ResponseCallback callback) {
        send("DELETE", url, headers, null, callback);
    }

    private void send(final String method, final String url, final Map<String, String> headers,
                      final String body, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                String response;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (headers != null) {
                        for (Map.Entry<String, String> h : headers.entrySet()) {
                            if (h.getValue() != null) conn.setRequestProperty(h.getKey(), h.getValue());
                        }
                    }
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int code = conn.getResponseCode();
                    ok = code >= 200 && code < 300;
                    response = read(ok ? conn.getInputStream() : conn.getErrorStream());
                    conn.disconnect();
                } catch (Exception e) {
                    response = e.toString();
                }
                final boolean success = ok;
                final String text = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(success, text);
                    }
                });
            }
        }, "HttpSender").start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) > 0) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
