/*
 * Loads a device's control spec from a model JSON file kept in app storage, and downloads a fresh
 * copy when the server reports a different version or model. getControlAction starts the flow:
 * with a cached spec it answers at once, otherwise it asks ThinqApiService for the model JSON and
 * continues in onResponseSuccess or onResponseError. When the stored version, file or model name
 * is out of date, those handlers start DownloadTask; every other file path goes straight to
 * LoadParsingTask. That task's main-thread onPostExecute publishes deviceSpec and calls back. init
 * must run first so mFilePath is set.
 */
package com.misalor.streaming.network.cmd;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.network.ResponseCallback;
import com.misalor.streaming.network.ThinqApiService;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.network.http.data.DashboardData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.ModelJsonData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class CmdManager implements ResponseCallback
{
    private static final String TAG = "CmdManager";
    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully constructed
     * instance.
     */
    private static volatile CmdManager mInstance = null;
    /**
     * Absolute path of the single stored model JSON. It is set by init and shared by the download
     * and parse tasks.
     */
    private String mFilePath;
    /**
     * Model asked for by the latest getControlAction, compared with the stored model name to
     * decide whether to download.
     */
    private String mModelName;

    /**
     * Last successfully parsed spec; while it is non-null, getControlAction answers without a
     * network request. It is written only in LoadParsingTask.onPostExecute on the main thread, and
     * cleared by clearDeviceSpec.
     */
    private RkDeviceSpec deviceSpec;
    /**
     * Only the latest caller is kept, so the result of an earlier request still in flight goes to
     * whichever callback was set last.
     */
    private CmdCallback callback;

    public static CmdManager getInstance()
    {
        if (mInstance == null)
        {
            synchronized (CmdManager.class)
            {
                if (mInstance == null)
                    mInstance = new CmdManager();
            }
        }

        return mInstance;
    }

    /**
     * Hands a spec or null to the registered callback, but skips the call when that callback is an
     * Activity that is already finishing.
     */
    private void setCallback(final RkDeviceSpec deviceSpec)
    {
        if (callback != null)
        {
            if (callback instanceof Activity)
            {
                Activity activity = (Activity) callback;
                if (activity.isFinishing())
                    return;
            }

            callback.onControlAction(deviceSpec);
        }
    }

    /**
     * Makes the next getControlAction ask the server and parse again instead of reusing the cached
     * spec.
     */
    public void clearDeviceSpec()
    {
        deviceSpec = null;
    }

    /**
     * Stores the model name and callback before branching, because the response handlers read both
     * later.
     */
    public void getControlAction(final CmdCallback cmdCallback, final String modelName)
    {
        mModelName = modelName;
        callback = cmdCallback;
        if (deviceSpec == null)
        {
            // The device id from preferences is sent along with the model name. The reply arrives
            // in this class's ResponseCallback methods.
            final String deviceId = AppPrefs.getInstance().getDeviceId();

            ThinqApiService.getInstance().getModelJson(this, mModelName, deviceId);
        }
        else
            setCallback(deviceSpec);
    }

    public RkDeviceSpec getDeviceSpec()
    {
        return deviceSpec;
    }

    public void init(final Context context)
    {
        // Every download and parse uses this one file, so switching models overwrites the previous
        // model's JSON.
        mFilePath = context.getFilesDir().getAbsolutePath() + "/modeljson";
    }

    @Override
    public void onResponseError(final String type, final Object tag, final VolleyError error)
    {
        // A token failure reports null at once. Dashboard and modeljson errors fall back to
        // whatever file is already stored, and any other type is ignored.
        if ("tag_oauth_token_failed".equals(type))
        {
            setCallback(null);
        }
        else if ("/service/application/dashboard".equals(type) || "/service/application/modeljson".equals(type))
        {
            new LoadParsingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResponseSuccess(final String type, final Object tag, final Object response)
    {
        if ("/service/application/dashboard".equals(type))
        {
            final DashboardData dashboardData = (DashboardData) response;
            final File file = new File(mFilePath);

            // Any result code other than "0000" skips the version check and parses the stored
            // file.
            if ("0000".equals(dashboardData.getResultCode()))
            {
                final List<DeviceData> list = dashboardData.getResult().getItem();
                final String localVer = AppPrefs.getInstance().getModelJsonVer();
                for (final DeviceData data : list)
                {
                    // Only the entry for the stored device id counts. If no entry matches, or its
                    // version equals the stored one and the file exists, the loop ends and the
                    // stored file is parsed.
                    if (AppPrefs.getInstance().getDeviceId().equals(data.getDeviceId()))
                    {
                        final String modelJsonVer = data.getModelJsonVer();

                        if (!localVer.equals(modelJsonVer) || !file.exists())
                        {
                            // No model name is passed, so the download stores only the version and
                            // leaves the stored model name unchanged.
                            new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getModelJsonUri(), modelJsonVer);
                            // Returning here avoids a second parse, since DownloadTask starts
                            // LoadParsingTask itself when it finishes.
                            return;
                        }
                    }
                }
            }

            new LoadParsingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if ("/service/application/modeljson".equals(type))
        {
            final ModelJsonData modelJsonData = (ModelJsonData) response;

            if ("0000".equals(modelJsonData.getResultCode()))
            {
                final String localVer = AppPrefs.getInstance().getModelJsonVer();
                final ModelJsonData.Result result = modelJsonData.getResult();

                if (result != null)
                {
                    final String modelJsonVer = result.getModelJsonVer();
                    final String modelJsonUri = result.getModelJsonUri();
                    final File file = new File(mFilePath);

                    // Example: stored version "3", server version "3" and the file present still
                    // lead to a download when the stored model name is "A" and "B" was requested.
                    if (!localVer.equals(modelJsonVer) || !file.exists()
                        || !mModelName.equals(AppPrefs.getInstance().getModelName()))
                    {
                        // The name is stored by the download, and only when it succeeds.
                        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, modelJsonUri, modelJsonVer, mModelName);
                        return;
                    }
                }
            }

            // Reached on a code other than "0000", a null result, or a file that is already
            // current.
            new LoadParsingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    class DownloadTask extends AsyncTask<String, Void, Boolean>
    {
        public DownloadTask()
        {
            RkLog.debug(TAG, "DownloadTask Start");
        }

        @Override
        protected Boolean doInBackground(String... uri)
        {
            HttpsURLConnection connection = null;
            FileOutputStream output = null;
            InputStream in = null;

            // Logs each host check, then defers to the platform's default verifier, so the outcome
            // is the default one.
            HostnameVerifier hv = new HostnameVerifier()
            {
                @Override
                public boolean verify(String hostName, SSLSession session)
                {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();

                    RkLog.info(TAG, "Hostname : " + hostName + " session : " + session);
                    return hv.verify(hostName, session);
                }
            };

            try
            {
                final URL url = new URL(uri[0]);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setHostnameVerifier(hv);
                // getContentLength returns -1 when the server sends no length, which selects the
                // 8192-byte buffer below.
                int size = connection.getContentLength();
                // A zero length returns before the stored file is touched.
                if (size == 0)
                    return false;

                // The buffer is sized to the whole body when it is known, but read may return
                // fewer bytes, so each pass writes only the readable count.
                byte[] buffer = new byte[size > 0 ? size : 8192];
                in = connection.getInputStream();
                final File file = new File(mFilePath);

                if (file.exists())
                {
                    boolean del = file.delete();
                    RkLog.debug(TAG, "isDelete : " + del);
                }

                output = new FileOutputStream(file);

                while (true)
                {
                    int readable = in.read(buffer);
                    if (readable == -1)
                        break;

                    output.write(buffer, 0, readable);
                }

                // Preferences change only after the whole body is written, so an exception during
                // the copy leaves the old version and name in place.
                AppPrefs.getInstance().setModelJsonVer(uri[1]);
                if (uri.length > 2)
                    AppPrefs.getInstance().setModelName(uri[2]);

                return true;
            }
            catch (Exception e)
            {
                RkLog.error(TAG, e.getMessage());
            }
            finally
            {
                // Both streams are closed and the connection released, whether the copy returned
                // normally or threw.
                try
                {
                    if (output != null)
                        output.close();

                    if (in != null)
                        in.close();
                }
                catch (IOException e)
                {
                    RkLog.error(TAG, e.getMessage());
                }

                if (connection != null)
                    connection.disconnect();
            }

            // A stored file of another model must not be parsed for the requested one.
            if (uri.length > 2 && !uri[2].equals(AppPrefs.getInstance().getModelName()))
                new File(mFilePath).delete();

            // Example: if model B was requested while the prefs still name A, the file has just
            // been deleted. The parse that follows then returns false, and the callback receives
            // null rather than A's spec.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Parsing runs after every download, successful or not, so the callback is answered
            // from whatever file is on disk.
            new LoadParsingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    class LoadParsingTask extends AsyncTask<Void, Void, Boolean>
    {
        private final RkDeviceSpec spec = new RkDeviceSpec();

        public LoadParsingTask()
        {
            // The spec is filled by this task and published to deviceSpec only when parsing
            // ends, on the main thread.
            RkLog.debug(TAG, "LoadParsingTask Start");
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            final StringBuilder builder = new StringBuilder();
            final File file = new File(mFilePath);

            // With no stored file there is nothing to parse, and the callback receives null.
            if (!file.exists())
                return false;

            FileReader fileReader = null;

            try
            {
                fileReader = new FileReader(mFilePath);

                try (final BufferedReader bufferedReader = new BufferedReader(fileReader))
                {
                    String line;

                    // readLine drops line breaks, which JSON does not need, so the lines are
                    // simply joined together.
                    while ((line = bufferedReader.readLine()) != null)
                        builder.append(line);
                }
                catch (final Exception e)
                {
                    // A read error is only logged, and parsing continues on whatever text was
                    // collected before it.
                    RkLog.error(TAG, e.getMessage());
                }

                Gson gson = new Gson();
                JSONObject json = new JSONObject(builder.toString());

                // Module.OPTION, Value and Info are optional; a missing section leaves the
                // matching spec field at its default.
                if (json.has("Module"))
                {
                    final JSONObject moduleJson = json.getJSONObject("Module");

                    if (moduleJson.has("OPTION"))
                    {
                        final JSONObject optionJson = moduleJson.getJSONObject("OPTION");

                        spec.setModule_option(gson.fromJson(optionJson.toString(), RkModule_Option.class));
                    }
                }

                if (json.has("Value"))
                {
                    final JSONObject valueJson = json.getJSONObject("Value");

                    spec.setValue(gson.fromJson(valueJson.toString(), RkValue.class));
                }

                if (json.has("Info"))
                {
                    final JSONObject infoJson = json.getJSONObject("Info");

                    spec.setInfo(gson.fromJson(infoJson.toString(), RkDeviceSpec.Info.class));
                }

                if (json.has("ControlWifi"))
                {
                    final JSONObject controlJson = json.getJSONObject("ControlWifi");

                    // The task succeeds only when ControlWifi.action is present. Without it, the
                    // other sections are parsed and then discarded with the spec.
                    if (controlJson.has("action"))
                    {
                        JSONObject actionJson = controlJson.getJSONObject("action");
                        spec.setCmdData(gson.fromJson(actionJson.toString(), CmdData.class));
                        // The same action object is also kept as a raw map, which holds keys that
                        // CmdData has no field for. Gson stores nested objects in that map as
                        // maps.
                        spec.setCmdMap(gson.fromJson(actionJson.toString(), new HashMap<String, Object>().getClass()));
                        return true;
                    }
                }
            }
            catch (final Exception e)
            {
                RkLog.error(TAG, e.getMessage());
            }
            finally
            {
                if (fileReader != null)
                {
                    try
                    {
                        fileReader.close();
                    }
                    catch (final IOException e)
                    {
                        RkLog.error(TAG, e.getMessage());
                    }
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean isParsed)
        {
            super.onPostExecute(isParsed);

            // A false result sends null and drops the partial spec, so the next getControlAction
            // asks again.
            deviceSpec = isParsed ? spec : null;
            setCallback(deviceSpec);
        }
    }
}
