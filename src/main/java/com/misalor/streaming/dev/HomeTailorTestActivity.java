/*
 * A development screen that loads map data from `.dat` assets into a HomeTailorMapView, plays a
 * sample RTSP stream through FfmpegPlayer, and fakes robot movement with on-screen direction
 * buttons. During onCreate a background task lists the `.dat` assets into a spinner. The draw-map
 * button resets the pose and then reads the bytes of the selected file in a second task. A
 * direction button starts a 10 ms Timer whose ticks hop to the UI thread, shift the shared pose
 * fields by 3 units and push them to the map view. Action-bar events and the back key move the map
 * between normal and delete modes.
 */
package com.misalor.streaming.dev;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.android.volley.VolleyError;
import com.lge.ffplayer.link.StreamerError;
import com.lge.ffplayer.link.StreamerState;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.mqtt.MqttListener;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.http.data.HometailorData;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.ui.custom.CommandBottomButton;
import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;
import com.misalor.streaming.ui.homeguard.map.HomeTailorMapView;
import com.misalor.streaming.ui.homeguard.map.VideoGestureLayout;
import com.misalor.streaming.util.AppUtils;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogFactory;
import player.presentation.FfmpegPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeTailorTestActivity extends DeviceControlActivity
    implements View.OnClickListener, HomeTailorMapView.LocationCallback {

    private static final String TAG = HomeTailorTestActivity.class.getSimpleName();

    private Spinner spinner;
    private String selectedFile;
    private ArrayAdapter<String> fileAdapter;
    /**
     * Filled off the UI thread by FileListTask and handed to the spinner adapter only after that
     * task has finished.
     */
    private List<String> assetFiles = new ArrayList<>();
    private View newDrawButton, rotateButton, saveButtonLayout;
    private CommandBottomButton saveButton;
    private VideoGestureLayout scaleLayout;
    HomeTailorMapView mapView;
    /**
     * Holds at most one running movement timer, because startMoving cancels the previous one
     * first. stopMoving nulls it, so later calls, such as the one in onDestroy, do nothing.
     */
    private Timer moveTimer;

    private FfmpegPlayer streamPlayer;
    /**
     * Set when onBackPressed destroys the player, so onDestroy does not destroy it a second time.
     */
    private boolean streamPlayerDestroyed;

    /**
     * Reused across movement ticks: it is created on the first tick, and after that only its
     * fields are overwritten.
     */
    HometailorData robotData;

    /**
     * Simulated robot pose, shared by the click handlers and the timer ticks, and written only on
     * the UI thread. It starts at the same 1000, 3000, 0 that resetPosition restores.
     */
    int posX = 1000;
    int posY = 3000;
    int theta = 0;


    /**
     * Reads the whole asset named by selectedFile, sizing the buffer from available() and filling
     * it with one read call. Any exception is printed and null is returned, and MapLoadTask hands
     * that null on to the map view unchanged.
     */
    private byte[] loadMapBytes() {
        byte[] bytes = null;
        try {
            AssetManager am = getAssets();
            InputStream is = am.open(selectedFile);
            int size = is.available();
            bytes = new byte[size];
            is.read(bytes);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Binds the player to stream_view and points it at the sample RTSP URL from resources. The
     * listener callbacks leave the screen unchanged.
     */
    private void initStreamPlayer() {
        View targetView = findViewById(R.id.stream_view);
        streamPlayer = new FfmpegPlayer(this);
        streamPlayer.attachView(targetView);
        streamPlayer.setListener(new FfmpegPlayer.Listener() {
            @Override
            public void onStateChanged(StreamerState state) {
                state.ordinal();
            }

            @Override
            public void onError(StreamerError streamerError) {

            }

            @Override
            public void onFps(float fps) {

            }

            @Override
            public void onVideoSize2(int width, int height) {

            }
        });

        streamPlayer.setSource(getString(R.string.url_sample_rtsp));
    }


    /**
     * Restores the pose fields and places both the station and the robot marker at x 1000, y 3000,
     * theta 0, using one data object for both. The Handler posts to the calling UI thread 100 ms
     * later, so position updates already queued by a just-cancelled timer run before the reset and
     * cannot overwrite it.
     */
    private void resetPosition() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                posX = 1000;
                posY = 3000;
                theta = 0;
                HometailorData data = new HometailorData();
                data.setConfirmedMap("2");
                data.setCmd("Station");
                data.setX("1000");
                data.setY("3000");
                data.setTheta("0");
                mapView.setStationData(data);
                mapView.setRobokingData(data);
                mapView.invalidate();
            }
        }, 100);
    }


    /**
     * Puts the action bar and the map back into normal mode, hides the save area and shows the
     * new-draw button. The third right button, which starts delete mode, is enabled only while the
     * map holds at least one location point.
     */
    private void setNormalMode() {
        actionBar.setModeWithTitleRes(ActionBarView.ActionBarMode.BACK_TITLE_DELETE_EDIT_HELP, R.string.rk_term_homeguard_position_w);
        actionBar.setEnabledBtnRightThird(mapView.getLocationPointSize() > 0);
        mapView.setMode(HomeTailorMapView.MapMode.NORMAL);
        setSaveVisible(false);
        setNewDrawVisible(true);
    }


    /**
     * With no `.dat` assets the spinner gets no adapter and selectedFile stays null. Otherwise the
     * first file is chosen up front to match the spinner's initial position, and later selections
     * replace it.
     */
    private void setupFileSpinner() {
        if (assetFiles == null || assetFiles.isEmpty()) {
            return;
        }

        selectedFile = assetFiles.get(0);

        fileAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, assetFiles);
        fileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(fileAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedFile = fileAdapter.getItem(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Only sub-action 3 of the map dialog is handled, by calling AppUtils.launchNutsApp with
     * false. Every other sub-action simply leaves the dialog's own behaviour in place.
     */
    private void showNewDrawDialog() {
        Dialog dialog = DialogFactory.createMapDialog(this, new DialogActionListener() {
            @Override
            public void onDialogAction(int mainid, int subid, Object data) {
                if (subid == 3) {
                    AppUtils.launchNutsApp(HomeTailorTestActivity.this, false);
                }
            }
        }, true);

        dialog.show();
    }


    private void setNewDrawVisible(boolean visible) {
        newDrawButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Showing the save area always starts the save button disabled. Hiding it leaves the button's
     * enabled state untouched.
     */
    private void setSaveVisible(boolean visible) {
        if (visible) {
            saveButton.setEnabled(false);
        }

        saveButtonLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Any running movement is stopped first, so a new direction replaces the old one. With no map,
     * or a map in NONE mode, the press therefore only stops movement. Ticks start after 10 ms and
     * repeat every 10 ms, 3 units each, so one second of front movement takes y from 3000 to about
     * 2700.
     */
    private void startMoving(int direction) {
        stopMoving();

        if (mapView == null || mapView.getMode() == HomeTailorMapView.MapMode.NONE) {
            return;
        }

        moveTimer = new Timer();
        moveTimer.schedule(new PositionTimerTask(this, direction), 10, 10);
    }


    private void stopMoving() {
        if (moveTimer != null) {
            moveTimer.cancel();
            moveTimer = null;
        }
    }


    /**
     * Action 2 removes the point named by args[0], then falls into the action-3 branch. That
     * returns to normal mode and recomputes whether the delete button stays enabled.
     */
    @Override
    public void onAction(int actionId, Object... args) {
        switch (actionId) {
            case 2:
                String target = (String) args[0];
                mapView.removeLocationPoint(target);
                showToastText(getString(R.string.rk_term_position_deleted_s));
                // falls through
            case 3:
                setNormalMode();
               break;
        }
    }

    @Override
    public void onStateChanged(MqttListener.MqttConnectionState state, String topic) {

    }

    /**
     * Event 0 behaves like the back key, 1 opens the guide page with index 2, and 3 enters delete
     * mode unless the map is missing or in NONE mode.
     */
    @Override
    public void onActionEvent(int id) {
        switch (id) {
            case 0:
                onBackPressed();
                break;

            case 1:
                Intent intent = new Intent(HomeTailorTestActivity.this, GuideDetailActivity.class);
                intent.putExtra("key_guide_index", 2);
                startActivity(intent);
                break;

            case 3:
                if (mapView == null
                    || mapView.getMode() == HomeTailorMapView.MapMode.NONE) {
                    return;
                }

                actionBar.setModeWithTitleRes(ActionBarView.ActionBarMode.TITLE, R.string.rk_term_position_delete_w);
                mapView.setMode(HomeTailorMapView.MapMode.DELETE);
                showToastResource(R.string.rk_term_select_delete_position_s);
                break;
        }
    }

    @Override
    public void onMessage(String topic, MqttMsgData msgData) {

    }


    /**
     * In EDIT or DELETE mode, back only returns to normal mode and the screen stays open.
     * Otherwise the player is destroyed before leaving, and the flag makes onDestroy skip it.
     */
    @Override
    public void onBackPressed() {
        switch (mapView.getMode()) {
            case EDIT:
            case DELETE:
                setNormalMode();
                return;
        }

        streamPlayer.destroy();
        streamPlayerDestroyed = true;
        super.onBackPressed();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_down_scale:
                scaleLayout.animateScale(0.2f);
                break;

            case R.id.iv_new_draw:
                showNewDrawDialog();
                break;

            case R.id.iv_rotate:
                mapView.rotateMap();
                break;

            case R.id.btn_save:
                showToastText(getString(R.string.rk_term_homeguard_pos_saved_s));
                setNormalMode();
                break;

            // Direction codes 0 to 3 (front, left, right, back) select the matching branch in
            // PositionUpdateRunnable.
            case R.id.iv_control_front:
                startMoving(0);
                break;

            case R.id.iv_control_left:
                startMoving(1);
                break;

            case R.id.iv_control_right:
                startMoving(2);
                break;

            case R.id.iv_control_back:
                startMoving(3);
                break;

            case R.id.btn_stop:
                stopMoving();
                break;

            case R.id.btn_draw_map :
                //test
                stopMoving();
                // Movement stops before the reset, so no later tick drags the marker away from the
                // station pose.
                resetPosition();
                // The bytes of the current selectedFile are read in the background and reach the
                // map view when reading ends, behind a loading dialog.
                MapLoadTask task = new MapLoadTask();
                task.execute();
                break;

            case R.id.btn_charge:
                stopMoving();
                resetPosition();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hometailor_test);

        actionBar.setModeWithTitle(
            ActionBarView.ActionBarMode.BACK_TITLE_DELETE_EDIT_HELP,
            AppUtils.getLocalizedString(getApplicationContext(), "rk_term_homeguard_position_w"));
        actionBar.setEnabledBtnRightThird(false);

        scaleLayout = findViewById(R.id.scale_panel);
        findViewById(R.id.iv_down_scale).setOnClickListener(this);

        mapView = findViewById(R.id.map);
        mapView.setCallback(this);

        newDrawButton = findViewById(R.id.iv_new_draw);
        rotateButton = findViewById(R.id.iv_rotate);
        saveButtonLayout = findViewById(R.id.v_btn_save);
        saveButton = findViewById(R.id.btn_save);

        spinner = findViewById(R.id.spinner);

        newDrawButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        findViewById(R.id.iv_control_front).setOnClickListener(this);
        findViewById(R.id.iv_control_left).setOnClickListener(this);
        findViewById(R.id.iv_control_right).setOnClickListener(this);
        findViewById(R.id.iv_control_back).setOnClickListener(this);
        findViewById(R.id.btn_draw_map).setOnClickListener(this);
        findViewById(R.id.btn_charge).setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);

        // The task's constructor shows the loading dialog here on the UI thread, and the spinner
        // is built when the listing finishes.
        FileListTask task = new FileListTask();
        task.execute();

        // onPause and onResume call streamPlayer directly, so it has to exist by the end of
        // onCreate.
        initStreamPlayer();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopMoving();
        // Skips the destroy when onBackPressed has already done it.
        if (!streamPlayerDestroyed) {
            streamPlayer.destroy();
            streamPlayerDestroyed = true;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        streamPlayer.pause2();
    }


    @Override
    protected void onResume() {
        super.onResume();
        streamPlayer.resume2();
    }


    /**
     * Lists the root asset folder in the background and appends names ending in `.dat` to
     * assetFiles. onPostExecute builds the spinner even when listing failed, and then closes the
     * loading dialog opened by the constructor.
     */
    class FileListTask extends AsyncTask<Void, Void, Boolean> {
        public FileListTask() {
            showLoadingDialog(true);
        }

        @Override
        protected Boolean doInBackground(Void... values) {
            AssetManager am = getAssets();
            try {
                String[] files = am.list("");

                if (files != null) {
                    for (String f : files) {
                        if (f.endsWith(".dat")) {
                            assetFiles.add(f);
                        }
                    }
                }
            } catch (IOException e) {
                RkLog.error(TAG, "Failed to get asset file list." + e.getMessage());
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            setupFileSpinner();
            hideLoadingDialog();
        }
    }


    /**
     * The constructor shows the loading dialog on the creating thread, and the map bytes are read
     * in the background. On the UI thread the map view receives the result, null included, and the
     * dialog is closed.
     */
    class MapLoadTask extends AsyncTask<Void, Void, byte[]> {
        public MapLoadTask() {
            showLoadingDialog(true);
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            return loadMapBytes();
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            super.onPostExecute(bytes);
            mapView.setMapByteData(bytes);
            hideLoadingDialog();
        }
    }

    @Override
    public void onResponseError(String requestUrl, Object reqData, VolleyError error) {
        super.onResponseError(requestUrl, reqData, error);
    }


    @Override
    public void onResponseSuccess(String requestUrl, Object reqData, Object resultObj) {
        super.onResponseSuccess(requestUrl, reqData, resultObj);
    }


    /**
     * Runs on the Timer's background thread, so it leaves the activity alone and only posts
     * PositionUpdateRunnable to the UI thread on each tick. As a static class it holds the
     * activity through an explicit field.
     */
    static class PositionTimerTask extends TimerTask {
        final HomeTailorTestActivity activity;
        final int direction;

        PositionTimerTask(HomeTailorTestActivity activity, int direction) {
            this.activity = activity;
            this.direction = direction;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new PositionUpdateRunnable(this));
        }

        static class PositionUpdateRunnable implements Runnable {
            final PositionTimerTask timerTask;

            PositionUpdateRunnable(PositionTimerTask timerTask) {
                this.timerTask = timerTask;
            }


            /**
             * Each tick moves the pose 3 units along one axis and sets the heading: 0 gives y-3
             * and 90, 1 gives x-3 and 0, 2 gives x+3 and 180, 3 gives y+3 and 270. Any other
             * direction leaves the pose as it is but still republishes it. For example, three
             * front ticks from 1000, 3000 end at 1000, 2991.
             */
            @Override
            public void run() {
                int direction = timerTask.direction;
                HomeTailorTestActivity activity = timerTask.activity;

                if (direction == 0) {
                    activity.posY = activity.posY - 3;
                    activity.theta = 90;
                } else if (direction == 1) {
                    activity.posX = activity.posX - 3;
                    activity.theta = 0;
                } else if (direction == 2) {
                    activity.posX = activity.posX + 3;
                    activity.theta = 180;
                } else if (direction == 3) {
                    activity.posY = activity.posY + 3;
                    activity.theta = 270;
                }

                if (activity.robotData == null) {
                    activity.robotData = new HometailorData();
                }

                activity.robotData.setConfirmedMap("2");
                activity.robotData.setCmd("Station");
                activity.robotData.setX(String.valueOf(activity.posX));
                activity.robotData.setY(String.valueOf(activity.posY));
                activity.robotData.setTheta(String.valueOf(activity.theta));

                // Only the robot marker moves here; the station stays where resetPosition last put
                // it.
                activity.mapView.setRobokingData(activity.robotData);
                activity.mapView.invalidate();
            }
        }
    }
}
