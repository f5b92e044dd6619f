/*
 * Keeps a downloaded language pack for the current language code up to date. registerListener asks
 * the API service for pack info, and onResponseSuccess compares the server version with the one
 * saved in AppPrefs. When they differ or the local file is missing, DownloadLanguageTask writes
 * the pack to filePath and then starts ParseLanguageTask. That task copies the "pack" entries into
 * LanguagePrefs and only then saves the new version. init must run before a response arrives,
 * because both tasks read filePath.
 */
package com.misalor.streaming.langpack;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.network.http.data.LanguagePackData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.prefs.LanguagePrefs;
import com.misalor.streaming.network.ResponseCallback;
import com.misalor.streaming.network.ThinqApiService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * Registers itself as the callback for the API service, so the language pack response comes back
 * to onResponseSuccess on this single shared instance.
 */
public class LanguagePackManager implements ResponseCallback {

    private final static String TAG = "a";
    /**
     * Created lazily by the first getInstance call and reused afterwards, so init and
     * registerListener act on the same object.
     */
    private static LanguagePackManager instance = null;
    /**
     * Replaced by the Gson result in ParseLanguageTask; until then it holds an empty HashMap,
     * whose class is also the target type for that parse.
     */
    Map<String, String> translations = new HashMap<>();

    private Activity activity;
    /**
     * Set by init and read by onResponseSuccess and both background tasks; it stays null until
     * init runs.
     */
    private String filePath;

    public static LanguagePackManager getInstance() {
        if (instance == null) {
            instance = new LanguagePackManager();
        }
        return instance;
    }

    /**
     * 언어팩 정보 response 리스너 등록
     */
    public void registerListener() {
        // Passes this object as the callback, so the result arrives later in onResponseSuccess or
        // onResponseError rather than being returned here.
        ThinqApiService.getInstance().getLanguagePack(this);
    }

    /**
     * 초기화
     */
    public void init(Activity activity) {
        this.activity = activity;
        // One file per language code, so switching language gives a separate file; for code "en"
        // the path ends in "/langpack_en".
        filePath = activity.getFilesDir().getAbsolutePath() + "/langpack_" + AppPrefs.getInstance().getLanguageCode();
    }

    @Override
    public void onResponseError(String url, Object extra, VolleyError error) {
        RkLog.debug(TAG, "error");
    }

    @Override
    public void onResponseSuccess(String url, Object extra, Object data) {
        // Only the pack request with these exact query parameters is handled; any other URL
        // reaching this callback is ignored.
        if ("/service/application/langpack?langpackType=PP&deviceType=501".equals(url)) {
            LanguagePackData packData = (LanguagePackData) data;
            RkLog.debug(TAG, "result.getResultCode() : " + packData.getResultCode());
            // Only result code "0000" continues; other codes leave the file and the saved version
            // as they are.
            if ("0000".equals(packData.getResultCode())) {
                // The key is the language code itself, the same key
                // ParseLanguageTask.onPostExecute writes after a successful parse.
                String langPackVer = AppPrefs.getInstance().getString(AppPrefs.getInstance().getLanguageCode());
                LanguagePackData.Result result = packData.getResult();
                RkLog.debug(TAG, "data : " + result);
                if (result != null) {
                    String newlangPackVer = result.getlangPackVer();
                    String downloadUri = result.getlangPackUri();
                    File file = new File(filePath);

                    RkLog.debug(TAG, "langPackVer : " + newlangPackVer);
                    RkLog.debug(TAG, "file.exists() : " + file.exists());
                    RkLog.debug(TAG, "savedVersion : " + langPackVer);
                    RkLog.debug(TAG, "savedVersion.equals(langPackVer) : " + langPackVer.equals(newlangPackVer));

                    // With saved version "3" and server version "4", a download starts; with both
                    // at "4" it starts only if the local file is gone.
                    if(!langPackVer.equals(newlangPackVer) || !file.exists()){
                        RkLog.debug(TAG, "DownloadTask");
                        // Argument order matters: doInBackground reads the URI from strings[0] and
                        // returns strings[1] as the version.
                        new DownloadLanguageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadUri,newlangPackVer);

                    }
                }
            }
        }
    }

    /**
     * 언어팩 파일 다운로드, 성공 시 버전 반환
     */
    class DownloadLanguageTask extends AsyncTask<String, Void, String> {

        public DownloadLanguageTask() {
            RkLog.debug(TAG, "language DownloadTask Start");
        }

        @Override
        protected String doInBackground(String... strings) {

            HttpsURLConnection urlConnection = null;
            InputStream in = null;
            FileOutputStream fileOutputStream = null;

            RkLog.debug(TAG, "language DownloadTask Start");

            try {
                // Logs the host and session, then returns whatever the platform default verifier
                // decides.
                HostnameVerifier hv = new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                        RkLog.info(TAG, "Hostname : " + s + " session : " + sslSession);
                        return hostnameVerifier.verify(s, sslSession);
                    }
                };

                URL url = new URL(strings[0]);

                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setHostnameVerifier(hv);
                int task_lenghtOfFile = urlConnection.getContentLength();

                // An empty body returns null, which skips parsing and leaves the saved version
                // untouched. getContentLength is -1 when the server sends no length.
                if (task_lenghtOfFile == 0) {
                    return null;
                }

                // The buffer is sized to the content when known, else 8192 bytes, but each pass
                // writes only the len1 bytes actually read.
                byte[] data = new byte[task_lenghtOfFile > 0 ? task_lenghtOfFile : 8192];
                int len1 = 0;
                in = urlConnection.getInputStream();
                // The old file is deleted before writing. If the copy then fails, null is returned
                // and the saved version is not updated, so a differing version triggers another
                // download on the next response.
                File file = new File(filePath);
                if (file.exists()) {
                    boolean isDelete = file.delete();
                    RkLog.debug(TAG, "isDelete : " + isDelete);
                }
                fileOutputStream = new FileOutputStream(file);
                while ((len1 = in.read(data)) != -1) {
                    fileOutputStream.write(data, 0, len1);
                }
                // Returned only after the whole stream has been copied; onPostExecute needs this
                // non-null value to start parsing.
                return strings[1];

            } catch (Exception e) {
                // Any failure, including a malformed URI or a non-HTTPS connection failing the
                // cast, ends at the null return below.
                RkLog.error(TAG, e.getMessage());
            } finally {
                try {
                    if (fileOutputStream != null) fileOutputStream.close();
                    if (in != null) in.close();
                } catch (IOException e) {
                    RkLog.error(TAG, e.getMessage());
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String appVersion) {
            super.onPostExecute(appVersion);
            RkLog.debug(TAG, "Language DownloadTask onPostExecute");

            // An empty or null version means the download failed, so no parse runs and the saved
            // version stays unchanged.
            if (!TextUtils.isEmpty(appVersion)) {
                new ParseLanguageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appVersion);
            }
        }
    }

    /**
     * 다운로드한 언어팩 파일의 "pack" 항목을 LanguagePrefs 에 저장
     */
    class ParseLanguageTask extends AsyncTask<String, Void, String> {

        public ParseLanguageTask() {
            RkLog.debug(TAG, "Language LoadParsingTask Start");
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder sb = new StringBuilder();

            RkLog.debug(TAG, "mFilePath : " + filePath);
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            FileReader fr = null;
            try {
                fr = new FileReader(filePath);
                // Lines are joined without separators; whitespace between JSON tokens is optional,
                // so the text still parses.
                try (BufferedReader br = new BufferedReader(fr)) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (Exception e1) {
                    RkLog.error(TAG, e1.getMessage());
                }

                Gson g = new Gson();

                // If reading failed and the buffer is empty, this throws, and the catch below
                // returns null, so no version is saved.
                JSONObject jsonObject = new JSONObject(sb.toString());

                RkLog.debug(TAG, "jsonObject : " + jsonObject.toString());

                // A file without "pack" still reaches the version return, so its version is saved
                // even though no translations were stored.
                if (jsonObject.has("pack")) {
                    JSONObject packObject = jsonObject.getJSONObject("pack");
                    translations = g.fromJson(packObject.toString(), translations.getClass());

                    RkLog.debug(TAG, "test : " + translations.get("@RK_TERM_PHOTO_DELETE_W"));

                    for (Map.Entry<String, String> entry : translations.entrySet()) {
                        // Each entry is written one key at a time; nothing here clears keys from
                        // an earlier pack that the new pack no longer has.
                        LanguagePrefs.getInstance().storeValue(entry.getKey(), entry.getValue());
                    }

                }
                return strings[0];
            } catch (Exception e1) {
                RkLog.error(TAG, e1.getMessage());
            } finally {
                if (fr != null) {
                    try {
                        fr.close(); //입력 스트림 종료 하고 할당 해제한다.
                    } catch (IOException e2) {
                        RkLog.error(TAG, e2.getMessage());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String appVersion) {
            super.onPostExecute(appVersion);
            RkLog.debug(TAG, "Language LoadParsingTask onPostExecute");

            // Saving the version last means it changes only after a full download and parse, so a
            // failure at either step causes another download on the next response.
            if (!TextUtils.isEmpty(appVersion)) {
                AppPrefs.getInstance().putPref(AppPrefs.getInstance().getLanguageCode(), appVersion);
            }
        }
    }

}
