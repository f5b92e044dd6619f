/*
 * Checks whether a newer app version is published: requestLatestVersion downloads the store page
 * in a background AsyncTask, parseMarketVersion pulls the first x.y.z version out of the HTML on
 * the UI thread, and handleLatestVersion compares it with the hardcoded current version and, if
 * newer, logs analytics and shows an update dialog. The singleton's activity and dialog fields are
 * shared by all these steps, so setActivity must be called before requestLatestVersion, and the
 * activity must still be set when the result arrives.
 */
package com.misalor.streaming.ui.base;

import android.app.Activity;
import android.os.AsyncTask;

import com.misalor.streaming.RkLog;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.dialog.MessageDialog;
import com.misalor.streaming.util.AppUtils;
import com.misalor.streaming.util.FeatureAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class UpdateChecker {

    private static final String TAG = "e";

    /**
     * Created lazily by getInstance on its first call; every later call returns this same object
     * and its state.
     */
    private static UpdateChecker instance;

    /**
     * Supplies the package name, the dialog's context and the market launch; clearActivity and
     * dismissUpdateDialog set it back to null.
     */
    private Activity activity;
    protected MessageDialog dialog;
    /** Store page read for the latest version; %s is the package name. */
    private String storeUrl = "https://play.google.com/store/apps/details?id=%s&hl=en";

    private void handleLatestVersion(String newVersion) {
        // With its dots removed this becomes 140.
        final String curVersion = "1.4.0";

        try {
            final long curVerValue = parseVersion(curVersion);
            final long newVerValue = parseVersion(newVersion);

            RkLog.debug(TAG, "curVersion : " + curVerValue + " newVersion : " + newVerValue);

            // The versions are compared as plain numbers; for example a store "1.5.2" gives 152 >
            // 140 and shows the dialog, while a missing store version gives 0 and shows nothing.
            if (curVerValue < newVerValue) {
                FeatureAnalytics.logCommandUsed(activity, activity.getClass(), "up", curVersion);
                showUpdateDialog();
            }

        } catch (Exception e) {
            // A version holding other non-digit characters makes Long.valueOf throw, which ends up
            // here, so no dialog is shown.
            RkLog.error(TAG, "checkLatestVersion Error" + e);
        }
    }

    public static UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }

    /**
     * Deletes every dot and reads the digits as a long, so "1.4.0" becomes 140; null or empty
     * input gives 0.
     */
    private long parseVersion(String version) {
        if (version == null || version.isEmpty()) {
            return 0;
        }

        return Long.valueOf(version.trim().replaceAll("\\.", ""));
    }

    public void requestLatestVersion() {
        // storeUrl's %s receives the package name; a null activity throws a NullPointerException
        // here.
        final String url = String.format(storeUrl, activity.getPackageName());
        final String encoding = "UTF-8";

        // The URL and charset arrive in the task as params[0] and params[1].
        new VersionFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, encoding);
    }

    public void clearActivity() {
        activity = null;
    }

    public void dismissUpdateDialog() {
        RkLog.debug(TAG, "dismissUpdateStreamingDialog : " + dialog);
        // Cancelling and clearing happen only when a dialog exists, so the activity is kept if
        // none was shown.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
            clearActivity();
        }
    }

    public String parseMarketVersion(String htmlSource) {
        String version = null;
        try {
            Pattern pattern = Pattern.compile("htlgb\">\\d+\\.\\d+\\.\\d+<");
            Matcher m = pattern.matcher(htmlSource);

            int start = -1;
            if (m.find()) {
                start = m.start();
            }

            if (start != -1) {
                // skip the matched 'htlgb">' prefix
                version = htmlSource.substring(start + 7, start + 7 + 100);
                // The window is 100 characters after the 7-character prefix; if the page ends
                // sooner, substring throws and null is returned. The regex guarantees a '<' right
                // after the digits, so this cut leaves just "x.y.z".
                int end = version.indexOf("<");
                version = version.substring(0, end).trim();
            }
        } catch (Exception e) {
            RkLog.error(TAG, "getMarketVersion error" + e);
        }

        return version;
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The value is passed through String.format with the package name, and the task casts its
     * connection to HTTPS.
     */
    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public void showUpdateDialog() {
        RkLog.debug(TAG, "showUpdateStreamingDialog : " + dialog);
        // dismissUpdateDialog drops the activity, which the new dialog is built on.
        final Activity current = activity;
        dismissUpdateDialog();
        activity = current;

        // dismissUpdateDialog leaves dialog null, so every call builds and shows a new dialog.
        if (dialog == null) {
            dialog = (MessageDialog) DialogFactory.createCustomButtonDialog(
                    activity, "",
                    AppUtils.getLocalizedString(activity,"rk_term_app_update_exist_s"),
                    AppUtils.getLocalizedString(activity, "rk_button_cancel_w"),
                    AppUtils.getLocalizedString(activity,"rk_term_update_w"),
                    new DialogActionListener() {
                        @Override
                        public void onDialogAction(int id, int which, Object obj) {
                            // Only a which value of 3 opens the store page for this app's package.
                            if (which == 3) {
                                AppUtils.openMarket(activity, activity.getPackageName());
                            }
                        }
                    }, false);
            dialog.show();
        }
    }

    class VersionFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The body is collected line by line with "\n" added; a non-200 code or a failure
            // returns whatever was read, often an empty string.
            StringBuffer res = new StringBuffer();
            HttpsURLConnection conn = null;
            BufferedReader in = null;
            // Delegates to the platform default verifier and only adds a log line.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    RkLog.info(TAG, "Hostname : " + hostname + " session : " + session);
                    return hv.verify(hostname, session);
                }
            };
            try {
                URL sUrl = new URL(params[0]);
                // The cast needs an https URL; any other connection type throws and is caught
                // below.
                conn = (HttpsURLConnection) sUrl.openConnection();
                if (conn != null) {
                    // Allows 3 seconds to connect and 3 seconds for each read.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    conn.setHostnameVerifier(hostnameVerifier);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                    conn.setUseCaches(false);
                    conn.setDefaultUseCaches(false);
                    conn.connect();
                    int resCode = conn.getResponseCode();
                    if (resCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedReader(new InputStreamReader(conn.getInputStream(), params[1]));
                        String readLine = null;

                        while ((readLine = in.readLine()) != null) {
                            res.append(readLine + "\n");
                        }
                        in.close();
                    } else {
                        RkLog.error(TAG, "getVersion Http fail " + resCode);
                    }
                }
            } catch (Exception e) {
                RkLog.error(TAG, "getVersion Http fail " + e);
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        RkLog.error(TAG, "getVersion Http fail " + e);
                        e.printStackTrace();
                    }
                }
            }

            return res.toString();
        }

        /**
         * Called on the UI thread after the background computation finishes
         */
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // An empty response yields a null version, which parses to 0, so no dialog appears.
            String newVersion = parseMarketVersion(response);
            handleLatestVersion(newVersion);
        }
    }
}
