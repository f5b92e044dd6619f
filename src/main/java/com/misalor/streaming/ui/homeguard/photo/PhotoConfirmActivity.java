/*
 * Shows up to five photos that a home-guard device reports, and lets the user save the selected
 * one to the gallery. onCreate builds the views and calls handleStartIntent, which sends either a
 * recent-photo or a by-index command; onControlAction calls it again once deviceSpec is known. A
 * successful fileList answer in onResponseSuccess fills photoItems and starts one DownloadTask per
 * file, and each task decrypts its file into the cache. Once every task has succeeded, the
 * thumbnails and the pager are bound. The thumbnails, the pager and the save path share one
 * selection: the selected flag on photoItems, which SaveTask reads through getSelectedPhoto.
 */
package com.misalor.streaming.ui.homeguard.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import com.android.volley.VolleyError;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.constants.StorageConstants;
import com.misalor.streaming.binding.PhotoConfirmBinding;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.cmd.RkDeviceSpec;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.FileListData;
import com.misalor.streaming.network.http.data.ResultData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.ui.base.ForegroundTracker;
import com.misalor.streaming.ui.custom.ContainedButton;
import com.misalor.streaming.ui.homeguard.HomeGuardActivity;
import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;
import com.misalor.streaming.ui.homeview.HomeViewActivity;
import com.misalor.streaming.util.AppUtils;
import com.misalor.streaming.util.FeatureAnalytics;
import com.misalor.streaming.util.HybridDecryptor;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields shared by the main thread and the AsyncTask subclasses below. Their
 * onPostExecute callbacks run on the main thread, so the counters and lists are only changed
 * there, apart from loadFailed.
 */
public class PhotoConfirmActivity extends DeviceControlActivity implements
        View.OnClickListener {
    /**
     * Log tag used by saveToMediaStore and by the download task's hostname and close-error
     * logging.
     */
    private static final String TAG11 = PhotoConfirmActivity.class.getSimpleName();
    /**
     * Read from the "key_start_type" extra. "PP" switches to the recent-photo request and makes
     * back navigation relaunch HomeGuardActivity in a cleared task.
     */
    private String startType;
    /**
     * Comes from the intent's parcelable or from the recent-photo answer. Its date, INDEX, DATE,
     * HOUR and MINUTE are copied into every downloaded file's PhotoItem and into the file name.
     */
    private PhotoItem selectedPhoto;
    /**
     * One entry per file in the answer, in answer order, so entry i matches thumbnail i, pager
     * page i and the "_i.jpg" name suffix.
     */
    private ArrayList<PhotoItem> photoItems = new ArrayList<>();

    /**
     * Filled in initViews in cover order 01 to 05. Only the first five photos get a thumbnail, and
     * extra photos are still reachable through the pager.
     */
    private List<ThumbnailHolder> thumbnails = new ArrayList<>();
    private CustomViewPager viewPager;
    private View overlayView;
    private View overlayTopView;
    private View overlayBottomView;
    private View accessibilityView;
    private ContainedButton saveButton;
    private TextView dateTextView;

    /**
     * When true, the top and bottom overlay bars are hidden. It starts from the
     * "key_is_clean_view" extra and is flipped by toggleCleanView.
     */
    private boolean cleanView;

    /**
     * Set to the file count before any download starts. DownloadTask.onPostExecute compares it
     * with downloadedCount to detect the end of the batch.
     */
    private int downloadTotal;
    /**
     * Counts only successful downloads. A failed download finishes the activity instead of
     * counting.
     */
    private int downloadedCount;

    private PhotoPagerAdapter pagerAdapter;
    /**
     * Set by every onActivityResult, including the dialer and settings returns, so the next
     * onResume skips the terms dialog once.
     */
    private boolean returnedFromSettings = false;
    /**
     * Written on a download worker thread when decryption yields nothing. Every later failed task
     * reads it to choose the decryption-failure toast over the download-failure one.
     */
    private boolean loadFailed = false;
    public boolean isCleanView() {
        return cleanView;
    }

    /**
     * With animate true both bars slide according to cleanView. For example, hiding moves the top
     * bar from 0 to -1 of its own height and the bottom bar from 0 to +1. Without animation the
     * visibility is switched at once.
     */
    public void setOverlayVisible(boolean animate) {
        if (animate) {
            animateOverlay(overlayTopView, true, !cleanView);
            animateOverlay(overlayBottomView, false, !cleanView);
        } else {
            overlayTopView.setVisibility(cleanView ? View.GONE : View.VISIBLE);
            overlayBottomView.setVisibility(cleanView ? View.GONE : View.VISIBLE);
            onOverlayHidden();
        }
    }

    /**
     * Does nothing until initViews has assigned viewPager.
     */
    public void setPagingEnabled(boolean enable) {
        if (viewPager != null) {
            viewPager.setPagingEnabled(enable);
        }
    }


    /**
     * Clears pendingCommand only for the two photo commands; both cases fall through to the same
     * reset. Any other pending command is left for the base class.
     */
    @Override
    protected void onDeviceResult(boolean flag, MqttMsgData msgData) {
        super.onDeviceResult(flag, msgData);
        switch (pendingCommand) {
            case  GetPhotoByIndex:
            case GetRecentPhoto:
                pendingCommand = ControlCommand.NONE;
        }

    }

    /**
     * From API 29 the save goes through saveToMediaStore, which inserts into MediaStore without
     * storage permission, so the check always passes there. Older versions defer to the base
     * check.
     */
    @Override
    protected boolean hasPermissions(String[] permissions) {
        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT >= 29) {
            return true;
        }
        return super.hasPermissions(permissions);
    }

    /**
     * Granted runs the save. Denied with a rationale offers the app settings under the same
     * request code, so onActivityResult can recheck. Otherwise only a "not saved" toast is shown.
     */
    @Override
    protected void onPermissionsChecked(int requestCode, boolean hasPermissions, boolean showRationale) {
        if (hasPermissions) {
            startSaveTask();
        } else if (showRationale) {
            showStoragePermissionDialog(requestCode);
        } else {
            showToastText(AppUtils.getLocalizedString(getApplicationContext(), "RK_UX30_TERM_PHOTO_IS_NOT_SAVED_AT_GALLERY_S"));
        }
    }

    /**
     * Action bar events: 0 is back, 1 opens guide page 3, 2 is HomeView and 3 opens the dialer.
     * HomeView starts the camera unless cameraLocked, in which case a dialog explains. The
     * dialer's 1007 result still passes through onActivityResult and sets returnedFromSettings.
     */
    @Override
    public void onActionEvent(int eventType) {
        if (eventType != 0) {
            if (eventType != 1) {
                if (eventType != 2) {
                    if (eventType == 3) {
                        FeatureAnalytics.logCommandUsed(getApplicationContext(), PhotoConfirmActivity.class, new String[]{"callUp"});
                        startActivityForResult(new Intent("android.intent.action.DIAL"), 1007);
                    }
                } else {
                    FeatureAnalytics.logCommandUsed(getApplicationContext(), PhotoConfirmActivity.class, new String[]{"HomeView"});
                    if (cameraLocked) {
                        showCameraInactiveDialog(null);
                    } else {
                        startCameraDelayed();
                    }
                }
            } else {
                Intent intent = new Intent(this, GuideDetailActivity.class);
                intent.putExtra("key_guide_index", 3);
                startActivity(intent);
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Only a successful message hides the loading dialog. Failed messages leave it to
     * onDeviceResult and the error handlers.
     */
    @Override
    public void onMessage(String topic, MqttMsgData msgData) {
        super.onMessage(topic, msgData);
        if (msgData.isFlag()) {
            hideLoadingDialog();
        }
    }

    /**
     * Flips cleanView, slides the bars and lets the adapter refresh the pages other than
     * lastActivePosition. Paging is re-enabled only when leaving clean view; this method never
     * disables it. Returns the new state.
     */
    public boolean toggleCleanView(int lastActivePosition) {
        cleanView = !cleanView;
        setOverlayVisible(true);
        pagerAdapter.refreshOthers(lastActivePosition);
        if (!cleanView) {
            setPagingEnabled(true);
        }
        return cleanView;
    }

    /**
     * returnedFromSettings is set before the request code is checked, so every result suppresses
     * the next terms dialog. Code 5003 is the settings screen opened by
     * showStoragePermissionDialog, and the permission is checked again on return.
     */
    @Override
    protected void onActivityResult(int requestCodeFromBaseClass, int resultCode, Intent data) {
        super.onActivityResult(requestCodeFromBaseClass, resultCode, data);
        returnedFromSettings = true;
        boolean hasPermissions;
        if (requestCodeFromBaseClass == 5003) {
            if (hasPermissions(StorageConstants.storagePermissions)) {
                hasPermissions = true;
            } else {
                hasPermissions = false;
            }
            if (hasPermissions) {
                startSaveTask();
            } else {
                showToastText(AppUtils.getLocalizedString(getApplicationContext(), "RK_UX30_TERM_PHOTO_IS_NOT_SAVED_AT_GALLERY_S"));
            }
        }
    }

    /**
     * For a "PP" start, HomeGuardActivity is opened in a new, cleared task before this screen
     * finishes, so back lands on home guard rather than on whatever launched this screen.
     */
    @Override
    public void onBackPressed() {
        if ("PP".equals(startType)) {
            Intent intent = new Intent(this, HomeGuardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        super.onBackPressed();
    }


    /**
     * Only the save button is wired to this listener. A missing permission is requested under code
     * 5003, and the answer arrives in onPermissionsChecked.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_save) {
            FeatureAnalytics.logCommandUsed(getApplicationContext(), PhotoConfirmActivity.class, new String[]{"savePhoto"});
            boolean hasPermissions;
            if (hasPermissions(StorageConstants.storagePermissions)) {
                hasPermissions = true;
            } else {
                hasPermissions = false;
            }
            if (hasPermissions) {
                startSaveTask();
            } else {
                requestPermissionsCompat(StorageConstants.storagePermissions, 5003);
            }
        }
    }

    @Override
    protected boolean shouldReinitialize() {
        return false;
    }

    /**
     * The base call sets deviceSpec. handleStartIntent is repeated here because the request
     * methods return early while deviceSpec is null, as it can be during onCreate. The HomeView
     * button follows deviceOnline.
     */
    @Override
    public void onControlAction(RkDeviceSpec deviceSpec) {
        super.onControlAction(deviceSpec);
        if (this.deviceSpec != null) {
            handleStartIntent();
        }
        this.actionBar.setEnabledBtnRightSecond(deviceOnline);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before handleStartIntent, which uses the overlay views through
        // setOverlayVisible.
        super.onCreate(savedInstanceState);
        setTitle(AppUtils.getLocalizedString(this, "RK_UX30_HOMEGUARD_GUIDE_7"));
        initViews();
        handleStartIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any failed HTTP request, whatever its path, hides the loading dialog and shows the network
     * error dialog.
     */
    @Override
    public void onResponseError(String path, Object tag, VolleyError error) {
        super.onResponseError(path, tag, error);
        hideLoadingDialog();
        showNetworkErrorDialog(error);
    }

    /**
     * Two paths are handled. A control-sync answer tagged "StartCamera" opens HomeViewActivity on
     * "0000" or shows the 7513 error. A fileList answer with "0000" and a photo tag starts the
     * downloads. Any non-"0000" code on either path drops out to the generic error dialog at the
     * end; other paths return.
     */
    @Override
    public void onResponseSuccess(String path, Object tag, Object data) {
        super.onResponseSuccess(path, tag, data);
        ResultData resultData;
        if ("/service/devices/%s/control-sync".equals(path)) {
            resultData = (ControlData) data;
            if (tag!=null && tag.equals("StartCamera")) {
                if ("0000".equals(resultData.getResultCode())) {
                    Intent intent = new Intent(this, HomeViewActivity.class);
                    intent.putExtra("key_is_run_smart_thinq", true);
                    intent.putExtra("key_start_type", "PP");
                    startActivity(intent);
                } else if ("7513".equals(resultData.getResultCode())) {
                    showResultErrorDialog("error_camerastart_7513");
                }
            }
            // A successful control-sync needs no further handling. A failed one reports to
            // onDeviceResult with no message and then reaches the error dialog below.
            if ("0000".equals(resultData.getResultCode())) {
                return;
            }
            onDeviceResult(false, null);
        } else if (!"/service/devices/%s/fileList".equals(path)) {
            return;
        } else {
            FileListData sepratedData = (FileListData) data;
            resultData = sepratedData;
            if ("0000".equals(resultData.getResultCode())) {
                if (tag != null && (tag.equals("GetPhotoByIndex") || tag.equals("GetRecentPhoto"))) {
                    try {
                        // The result string must be a JSON object. A parse failure is only printed
                        // and the method returns.
                        JSONObject resultJson = new JSONObject(sepratedData.getResult());
                        // The recent photo's answer names it with the list's INDEX, DATE, HOUR
                        // and MINUTE beside its files.
                        if (tag.equals("GetRecentPhoto")) {
                            selectedPhoto = new PhotoItem();
                            selectedPhoto.parse(resultJson);
                        }
                        if (resultJson.has("file")) {
                            JSONArray jsonPhotos = resultJson.getJSONArray("file");
                            // A fresh pool of five threads per answer, so at most five files
                            // download at the same time.
                            ExecutorService executor = Executors.newFixedThreadPool(5);
                            // Set before any task is queued. Completions reach onPostExecute on
                            // the main thread only after this method returns, so the total is in
                            // place before the first count.
                            downloadTotal = jsonPhotos.length();
                            for (int i = 0; i < jsonPhotos.length(); i++) {
                                String url = jsonPhotos.getJSONObject(i).optString("downloadUrl");
                                // For example, with INDEX "3" the second file (i = 1) is cached as
                                // "<date>_3_1.jpg", where <date> is what getDate() returns.
                                String filename = selectedPhoto.getDate() + "_" + selectedPhoto.INDEX + "_" + i + ".jpg";
                                // The id is the position as text, so PhotoItem ids match their
                                // pager pages.
                                photoItems.add(new PhotoItem(Integer.toString(i), selectedPhoto.DATE, selectedPhoto.HOUR, selectedPhoto.MINUTE, filename));
                                new DownloadTask().executeOnExecutor(executor, String.valueOf(i), url, filename);
                            }
                            // The loading dialog stays up. Each DownloadTask constructor shows it
                            // again, and the last successful onPostExecute hides it.
                            return;
                        }
                        // An answer without "file" means the photo no longer exists. Any action on
                        // the confirm dialog closes the screen.
                        hideLoadingDialog();
                        DialogFactory.createConfirmDialog(this, "", AppUtils.getLocalizedString(getApplicationContext(),
                                "rk_pop_photo_deleted_by_another_user_desc_s")
                                , new DialogActionListener() {
                                    @Override
                                    public void onDialogAction(int requestCode, int actionCode, Object param) {
                                        finish();
                                    }
                                }, true
                        ).show();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    return;
                }
            }
        }
        // Reached by non-"0000" codes from either path. resultData is always set here because both
        // branches assign it before any fall-through.
        showResultErrorDialog(resultData.getResultCode());
        hideLoadingDialog();
    }

    @Override
    protected void onResume() {
        // The terms dialog appears when the app comes back to the foreground, except once after
        // returning from a screen this activity started for a result.
        super.onResume();
        if (ForegroundTracker.getInstance().isReturnedToForeground()) {
            if (returnedFromSettings) {
                returnedFromSettings = false;
            } else {
                AppUtils.showTermsDialog(this);
            }
        }
    }

    @Override
    protected void onDeviceData(DeviceData data) {
        // DownloadTask reads this key back through getThinqFileKey when it decrypts each file.
        super.onDeviceData(data);
        // A "PP" start comes without HomeGuardActivity, which otherwise keeps the photo files' key.
        AppPrefs.getInstance().setThinqFileKey(data.getKey());
    }

    /**
     * SaveTask's constructor shows the loading dialog on the calling thread. The copy itself runs
     * on the shared AsyncTask pool, apart from the download executor.
     */
    private void startSaveTask() {
        new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The position is fixed at bind time. It sets the item flag and the cover highlight, then
     * passes position to viewPager.setCurrentItem.
     */
    private void setThumbnailClick(ImageView cover, int position) {
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling setCurrentItem with a different position also fires onPageSelected,
                // which repeats the selection updates and refreshes the date header.
                v.setSelected(true);
                updateSelectedPhoto(position);
                updateThumbnailSelection(position);
                viewPager.setCurrentItem(position, false);
            }
        });
    }

    /**
     * Exactly one cover ends up selected when position is inside the list. A position outside it
     * clears all five.
     */
    private void updateThumbnailSelection(int position) {
        for (int i = 0; i < thumbnails.size(); i++) {
            thumbnails.get(i).cover.setSelected(i == position);
        }
    }

    /**
     * Keeps exactly one selected flag, which getSelectedPhoto later reads to choose the photo to
     * save.
     */
    private void updateSelectedPhoto(int position) {
        for (int i = 0; i < photoItems.size(); i++) {
            photoItems.get(i).selected = (i == position);
        }
    }

    /**
     * Descriptions are fixed for five covers with a total of "5", whatever the number of photos
     * loaded. English gets ordinals, so cover 3 reads the template filled with "3rd" and "5";
     * other languages get "3" and "5". Formatting errors are printed and the remaining covers keep
     * their earlier descriptions.
     */
    @SuppressLint("StringFormatInvalid")
    private void updateCoverDescriptions() {
        try {
            String template;
            if (AppPrefs.getInstance().getLanguageCode().contains("en")) {
                findViewById(R.id.iv_cover_01).setContentDescription(
                        String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_photo_speech"), "1st", "5")
                );
                findViewById(R.id.iv_cover_02).setContentDescription(
                        String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_photo_speech"), "2nd", "5")
                );
                findViewById(R.id.iv_cover_03).setContentDescription(
                        String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_photo_speech"), "3rd", "5")
                );
                findViewById(R.id.iv_cover_04).setContentDescription(
                        String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_photo_speech"), "4th", "5")
                );
                template = String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_photo_speech"), "5th", "5");
                findViewById(R.id.iv_cover_05).setContentDescription(template);
            } else {
                findViewById(R.id.iv_cover_01).setContentDescription(String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_photo_speech"), "1", "5"));
                findViewById(R.id.iv_cover_02).setContentDescription(String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_photo_speech"), "2", "5"));
                findViewById(R.id.iv_cover_03).setContentDescription(String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_photo_speech"), "3", "5"));
                findViewById(R.id.iv_cover_04).setContentDescription(String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_photo_speech"), "4", "5"));
                template = String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_photo_speech"), "5", "5");
                findViewById(R.id.iv_cover_05).setContentDescription(template);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The header always shows the first photo's date, not the active one. For example, with three
     * photos and activePosition 0, holders 0 to 2 load images with holder 0 selected, while
     * holders 3 and 4 show the no-image drawable and stay disabled.
     */
    private void bindThumbnails(int activePosition) {
        boolean noPhotos = photoItems == null || photoItems.isEmpty();
        dateTextView.setText(noPhotos ? "" : photoItems.get(0).getDateTimeFormat());
        dateTextView.setContentDescription(!noPhotos ? photoItems.get(0).getDateTimeFormatForAccessibility()
                + ", "
                + AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_separator_heading")
                : "");
        int i = 0;
        for (ThumbnailHolder holder : thumbnails) {
            PhotoItem photoItem;
            // Guards against having fewer photos than the five holders.
            if (!noPhotos && i < photoItems.size()) {
                photoItem = photoItems.get(i);
            } else {
                photoItem = null;
            }
            if (photoItem != null) {
                loadThumbnail(photoItem.getLoadFilePath(this), holder.thumbnail);
                holder.cover.setEnabled(true);
                holder.cover.setSelected(i == activePosition);
                photoItem.selected = (i == activePosition);
                setThumbnailClick(holder.cover, i);
            } else {
                holder.thumbnail.setImageResource(R.drawable.preview_thumbnail_noimage);
                holder.cover.setEnabled(false);
                holder.cover.setSelected(false);
            }
            i++;
        }
        // Saving is possible as soon as at least one photo exists. Until then the button stays
        // disabled from initViews.
        saveButton.setEnabled(!noPhotos);
    }

    /**
     * Creates a new adapter over the current photoItems. The spoken description uses the 1-based
     * position, so activePosition 0 reads as photo 1.
     */
    private void setupPager(int activePosition) {
        if (photoItems == null) {
            return;
        }

        // The adapter receives the pager's view id along with the fragment manager and the list.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), viewPager.getId(), photoItems);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(activePosition);
        viewPager.addOnPageChangeListener(pageChangeListener);
        accessibilityView.setContentDescription(
                String.format(AppUtils.getLocalizedString(getApplicationContext(), "@RK_ACCESSIBILITY_HOMEGUARD_PHOTO"), activePosition + 1)
                        + ", " + AppUtils.getLocalizedString(getApplicationContext(), "@RK_ACCESSIBILITY_IMAGE_W")
        );
    }

    private void showStoragePermissionDialog(int requestCode) {
        String permission;
        // When the system provides no label for the permission, a localized fallback name fills
        // the message.
        if (getPermissionLabel("android.permission.WRITE_EXTERNAL_STORAGE") == null) {
            permission = AppUtils.getLocalizedString(getApplicationContext(), "rk_term_permission_external_storage_w");
        } else {
            permission = getPermissionLabel("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        DialogFactory.createCustomButtonDialog(this, "", String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_term_no_permission_go_settings_s"), permission), AppUtils.getLocalizedString(getApplicationContext(), "rk_button_cancel_w"), AppUtils.getLocalizedString(getApplicationContext(), "rk_streaming_go_to_setting_w"), new DialogActionListener() {
            @Override
            public void onDialogAction(int dialogId, int actionCode, Object param) {
                // 3 is the "go to settings" button
                if (actionCode == 3) {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, requestCode);
                } else {
                    showToastText(AppUtils.getLocalizedString(getApplicationContext(), "RK_UX30_TERM_PHOTO_IS_NOT_SAVED_AT_GALLERY_S"));
                }
            }
        }, true).show();
    }

    /**
     * Translation is in fractions of the view's own height. Showing the top bar runs from -1 to 0,
     * and hiding the bottom bar runs from 0 to +1. The values 0 and 8 passed to setVisibility are
     * VISIBLE and GONE.
     */
    private void animateOverlay(final View target, boolean fromTop, final boolean show) {
        // Cancels any slide still running, so a quick second toggle starts from its own start
        // point.
        target.clearAnimation();
        float startY = show ? fromTop ? -1.0F : 1.0F : 0.0F;
        float endY = show ? 0.0F : fromTop ? -1.0F : 1.0F;
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, startY, Animation.RELATIVE_TO_SELF, endY);
        anim.setDuration(250L);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                target.setVisibility(show ? 0 : 8);
                if (show) {
                    onOverlayHidden();
                }
            }

            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    onOverlayHidden();
                }
            }
        });
        if (show) {
            target.setVisibility(0);
        }
        target.startAnimation(anim);
    }

    private void onOverlayHidden() {
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Both streams are closed in finally blocks, and
     * IOExceptions reach SaveTask, which then reports failure.
     */
    private void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                while (true) {
                    int len = in.read(buf);
                    if (len > 0) {
                        out.write(buf, 0, len);
                    } else {
                        return;
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Replaces photoItems with five fixed items that point to remote images. It runs only when
     * AppConfig's useSampleData is set.
     */
    private void loadSamplePhotos() {
        ArrayList<PhotoItem> list = new ArrayList<>();
        list.add(new PhotoItem("0", "14.11.05", "13", "22", "sample01_new.jpg", "http://image.hankookilbo.com/i.aspx?Guid=a4272899592e44238c2f7ddfb1bae218&Month=201601&size=640"));
        list.add(new PhotoItem("1", "14.11.05", "10", "22", "sample02_new.jpg", "http://image.hankookilbo.com/i.aspx?Guid=8da83454691847898a8f90bbc186a65d&Month=201601&size=640"));
        list.add(new PhotoItem("2", "14.11.04", "13", "28", "sample03_new.jpg", "http://image.hankookilbo.com/i.aspx?Guid=499b585dcf324201a2a5e63eb7760ecb&Month=201601&size=640"));
        list.add(new PhotoItem("3", "14.11.03", "20", "44", "sample04_new.jpg", "http://image.hankookilbo.com/i.aspx?Guid=64ce061b154248a7b1a227d69c14a4eb&Month=201601&size=640"));
        list.add(new PhotoItem("4", "14.11.03", "19", "11", "sample05_new.jpg", "http://image.hankookilbo.com/i.aspx?Guid=0d4050e11cdf4cac92ae01077785e0c3&Month=201601&size=640"));
        this.photoItems = list;
    }

    /**
     * Returns the first item whose selected flag is set, or null. SaveTask treats null as a failed
     * save.
     */
    private PhotoItem getSelectedPhoto() {
        for (PhotoItem photoItem : photoItems) {
            if (photoItem.selected) {
                return photoItem;
            }
        }
        return null;
    }

    /**
     * Runs from onCreate and again from onControlAction. The index stays 0 unless an item came in
     * the intent. Both branches set the same action bar mode, but only the non-"PP" branch sets
     * the HomeView button state and the button descriptions.
     */
    private void handleStartIntent() {
        int index = 0;
        Intent intent = getIntent();
        if (intent != null) {
            startType = intent.getStringExtra("key_start_type");
            selectedPhoto = intent.getParcelableExtra("key_photo_item");
            // A "PP" start carries no item; the recent-photo answer names it. INDEX must parse as
            // an int, or this throws. The value is used only for the by-index request below.
            if (selectedPhoto != null) {
                index = Integer.parseInt(selectedPhoto.INDEX);
            }
            cleanView = intent.getBooleanExtra("key_is_clean_view", false);
        }
        setOverlayVisible(false);
        if ("PP".equals(startType)) {
            actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE_CALL_HV_HELP, AppUtils.getLocalizedString(this, "RK_UX30_HOMEGUARD_GUIDE_7"));
            requestRecentPhoto();
        } else {
            actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE_CALL_HV_HELP, AppUtils.getLocalizedString(this, "RK_UX30_HOMEGUARD_GUIDE_7"));
            actionBar.setEnabledBtnRightSecond(deviceOnline);
            actionBar.setButtonDescriptions(
                    AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_back"),
                    AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_home_guard_photo_guide"),
                    AppUtils.getLocalizedString(getApplicationContext(), "rk_title_homeview_w"),
                    AppUtils.getLocalizedString(getApplicationContext(), "rk_button_homeguard_call_w")
            );
            requestPhotoByIndex(index);
        }
        // Sample data binds at once at position 0 and does not wait for any download.
        if (AppConfig.getInstance().useSampleData) {
            loadSamplePhotos();
            bindThumbnails(0);
            setupPager(0);
        }
    }

    private void initViews() {
        ((PhotoConfirmBinding) DataBindingUtil.setContentView(this, R.layout.activity_photo_confirm)).setActivity(this);
        viewPager = findViewById(R.id.view_pager);
        overlayView = findViewById(R.id.v_overlay);
        overlayTopView = findViewById(R.id.v_overlay_top);
        overlayBottomView = findViewById(R.id.v_overlay_bottom);
        accessibilityView = findViewById(R.id.accessiblity_photo_view);
        dateTextView = findViewById(R.id.tv_new_photo_date);
        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
        // Kept disabled until bindThumbnails finds at least one photo.
        saveButton.setEnabled(false);
        // The order of these five adds sets each thumbnail's position index, from 0 to 4.
        thumbnails.add(new ThumbnailHolder(this, R.id.iv_thumb_01, R.id.iv_cover_01));
        thumbnails.add(new ThumbnailHolder(this, R.id.iv_thumb_02, R.id.iv_cover_02));
        thumbnails.add(new ThumbnailHolder(this, R.id.iv_thumb_03, R.id.iv_cover_03));
        thumbnails.add(new ThumbnailHolder(this, R.id.iv_thumb_04, R.id.iv_cover_04));
        thumbnails.add(new ThumbnailHolder(this, R.id.iv_thumb_05, R.id.iv_cover_05));
        updateCoverDescriptions();
    }

    /**
     * Posted to the ImageView's queue so Picasso starts on the main thread after the view is
     * attached. The image is cropped to a circle by CircleTransform.
     */
    private void loadThumbnail(final String url, final ImageView imageView) {
        imageView.post(new Runnable() {
            public void run() {
                RequestCreator requestCreator = Picasso.with(PhotoConfirmActivity.this).load(url);
                requestCreator.transform(new CircleTransform());
                requestCreator.into(imageView);
            }
        });
    }

    /**
     * Sends the extra {"PHOTO": "<index>"} through mapToJson, for example {"PHOTO": "2"}.
     * onResponseSuccess handles fileList answers tagged with either photo command name. With no
     * deviceSpec yet, nothing is sent and onControlAction retries later.
     */
    private void requestPhotoByIndex(int index) {
        if (deviceSpec == null) {
            return;
        }

        CmdData.Action action = deviceSpec.getCmdData().GetPhotoByIndex;
        Map<String, Object> data = new HashMap<>();
        data.put("PHOTO", String.valueOf(index));
        sendCommandWithExtra(
                deviceSpec.getCmdData().GetPhotoByIndex,
                mapToJson(data),
                ControlCommand.GetPhotoByIndex,
                true
        );
    }

    /**
     * Sends no extra data; the device answers with its most recent photo, whose fields the
     * fileList handler parses into selectedPhoto.
     */
    private void requestRecentPhoto() {
        if (deviceSpec == null) {
            return;
        }

        sendCommandWithExtra(
                deviceSpec.getCmdData().GetRecentPhoto,
                null,
                ControlCommand.GetRecentPhoto,
                true
        );
    }

    /**
     * On API 29 and above the row is inserted with IS_PENDING 1, the bytes are written through a
     * "w" descriptor, and IS_PENDING 0 then publishes the image. Only SaveTask calls it, and only
     * on API 29 and above, which is also the only case that returns true.
     */
    private boolean saveToMediaStore(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "w", null);
            if (parcelFileDescriptor == null) {
                RkLog.debug(TAG11, "null");
                return false;
            }
            FileInputStream inputStream = new FileInputStream(file);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                try {
                    // Same 1 KB chunk copy as copyFile, but the output goes to the MediaStore
                    // descriptor instead of to a file path.
                    byte[] buf = new byte[1024];
                    while (true) {
                        int bytesRead = inputStream.read(buf);
                        if (bytesRead <= 0) {
                            break;
                        }
                        fileOutputStream.write(buf, 0, bytesRead);
                    }
                } finally {
                    fileOutputStream.close();
                }
            } finally {
                inputStream.close();
            }
            if (Build.VERSION.SDK_INT >= 29) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return true;
            }
            return false;
        } catch (FileNotFoundException e3) {
            e3.printStackTrace();
            return false;
        } catch (IOException e4) {
            e4.printStackTrace();
            return false;
        }
    }


    /**
     * Picasso transformation that cuts the centred square and paints it as a circle. For a 640x480
     * source, size is 480 and the crop starts at x = 80, y = 0; the circle has radius 240 around
     * (240, 240). The key "circle" keeps transformed results apart in Picasso's cache.
     */
    class CircleTransform implements Transformation {
        CircleTransform() {
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap squaredBitmap = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            // Picasso expects a transformation to recycle the source when it returns a different
            // bitmap. createBitmap may return the source itself for a square input, so recycling
            // is skipped then.
            if (squaredBitmap != source) {
                source.recycle();
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            float r = ((float) size) / 2.0f;
            canvas.drawCircle(r, r, r, paint);
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            return "circle";
        }
    }

    /**
     * Pairs a thumbnail image with the cover view that takes clicks and shows selection. The cover
     * starts disabled, and bindThumbnails enables it only when a photo is bound.
     */
    public static class ThumbnailHolder {
        public ImageView thumbnail;
        public ImageView cover;

        public ThumbnailHolder(Activity activity, int thumbnailId, int coverResId) {
            this.thumbnail = activity.findViewById(thumbnailId);
            this.cover = activity.findViewById(coverResId);
            this.cover.setEnabled(false);
        }
    }

    /**
     * The constructor runs on the thread that creates the task, the main thread through
     * startSaveTask, and shows the loading dialog. onPostExecute hides it.
     */
    class SaveTask extends AsyncTask<Void, Void, Boolean> {
        public SaveTask() {
            showLoadingDialog(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            PhotoItem selected = getSelectedPhoto();
            boolean success = false;
            // With no selection, the result stays false and the "not saved" toast is shown.
            if (selected != null) {
                File srcFile = new File(selected.getCacheFilePath(PhotoConfirmActivity.this));
                File dirTempExternal = new File(StorageConstants.appDirectory);
                // mkdir creates only the last directory level, so the parent of appDirectory must
                // already exist.
                if (!dirTempExternal.isDirectory()) {
                    dirTempExternal.mkdir();
                }
                boolean isExist = false;
                File[] files = dirTempExternal.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // A file with the same name and length already in appDirectory counts as
                        // saved. For example, a 52,000-byte "<date>_3_0.jpg" that is already
                        // present is not copied again.
                        if (srcFile.getName().equals(file.getName()) && srcFile.length() == file.length()) {
                            isExist = true;
                        }
                    }
                }
                if (isExist) {
                    success = true;
                } else if (Build.VERSION.SDK_INT >= 29) {
                    success = saveToMediaStore(srcFile);
                } else {
                    // Below API 29 the file is copied to the item's save path and handed to the
                    // media scanner so the gallery picks it up.
                    File outputFile = new File(selected.getSaveFilePath());
                    try {
                        copyFile(srcFile, outputFile);
                        AppUtils.scanMediaFile(PhotoConfirmActivity.this, outputFile.getPath());
                        success = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return success;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showToastText(AppUtils.getLocalizedString(getApplicationContext(),
                    result ? "RK_UX30_TOAST_PHOTO_IS_SAVED_AT_GALLERY_S"
                            : "RK_UX30_TERM_PHOTO_IS_NOT_SAVED_AT_GALLERY_S"));
            hideLoadingDialog();
        }
    }


    /**
     * Parameters are the position as text, the download URL and the cache file name; only the URL
     * and the name are used. The decrypted file is written under the app cache's "photo" folder.
     */
    class DownloadTask extends AsyncTask<String, Void, Boolean> {
        public DownloadTask() {
            showLoadingDialog(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Every task checks and creates the same folder. Concurrent mkdir calls at most fail
            // on an existing folder, and the isDirectory check covers later runs.
            String cacheDir = getCacheDir() + "/photo/";
            File dir = new File(cacheDir);
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
            InputStream is = null;
            OutputStream os = null;
            HttpsURLConnection conn = null;
            try {
                // Delegates to the platform default verifier and adds a log line with the host and
                // the session.
                HostnameVerifier hv = new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                        RkLog.info(PhotoConfirmActivity.TAG11, "Hostname : " + hostname + " session : " + session);
                        return hv.verify(hostname, session);
                    }
                };
                URL url = new URL(params[1]);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setHostnameVerifier(hv);
                is = conn.getInputStream();
                // Reads the whole response and decrypts it with the stored file key and the device
                // id. A null result means decryption failed, which is recorded in loadFailed.
                byte[] thumbBytes = HybridDecryptor.decryptPayload(AppPrefs.getInstance().getThinqFileKey(), AppPrefs.getInstance().getDeviceId(), is);
                if (thumbBytes == null) {
                    loadFailed = true;
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException ex) {
                            RkLog.error(PhotoConfirmActivity.TAG11, ex.getMessage());
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            RkLog.error(PhotoConfirmActivity.TAG11, ex.getMessage());
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                    return false;
                }
                // The file is overwritten if a file with the same name already exists in the
                // cache.
                os = new FileOutputStream(cacheDir + params[2]);
                os.write(thumbBytes);
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex2) {
                        RkLog.error(PhotoConfirmActivity.TAG11, ex2.getMessage());
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex3) {
                        RkLog.error(PhotoConfirmActivity.TAG11, ex3.getMessage());
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex4) {
                        RkLog.error(PhotoConfirmActivity.TAG11, ex4.getMessage());
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex5) {
                        RkLog.error(PhotoConfirmActivity.TAG11, ex5.getMessage());
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                return false;
            } catch (Throwable th) {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex6) {
                        RkLog.error(PhotoConfirmActivity.TAG11, ex6.getMessage());
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex7) {
                        RkLog.error(PhotoConfirmActivity.TAG11, ex7.getMessage());
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                throw th;
            }
        }

        /**
         * A single failure hides the dialog, shows a toast and closes the screen, even if other
         * tasks are still running. Successes count up, and when the count reaches downloadTotal
         * the thumbnails and the pager are bound at position 0.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                hideLoadingDialog();
                if(loadFailed){
                    showToastText(AppUtils.getLocalizedString(getApplicationContext(),
                            "rk_pop_data_loading_fail_w"));
                }else{
                    showToastText(AppUtils.getLocalizedString(getApplicationContext(),
                            "rk_popup_download_fail_w"));
                }

                finish();
                return;
            }
            downloadedCount++;
            // For example, with three files the third success brings the count to 3 and triggers
            // the binding.
            if (downloadedCount == downloadTotal) {
                bindThumbnails(0);
                setupPager(0);
                hideLoadingDialog();
            }
        }
    }

    /**
     * Only onPageSelected does any work; scroll events are ignored.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        // Updates the selected photo, the thumbnail highlight and header date for index, which must
        // be inside photoItems. In clean view it also announces the 1-based position.
        @Override
        public void onPageSelected(int index) {
            updateSelectedPhoto(index);
            updateThumbnailSelection(index);
            dateTextView.setText(photoItems.get(index).getDateTimeFormat());
            dateTextView.setContentDescription(
                    photoItems.get(index).getDateTimeFormatForAccessibility()
                    + ", "
                    + AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_separator_heading")
            );
            // Outside clean view nothing is announced.
            if (cleanView && accessibilityView != null) {
                String value = String.format(AppUtils.getLocalizedString(getApplicationContext(), "@RK_ACCESSIBILITY_HOMEGUARD_PHOTO"), index + 1)
                        + ", "
                        + AppUtils.getLocalizedString(getApplicationContext(), "@RK_ACCESSIBILITY_IMAGE_W");
                accessibilityView.announceForAccessibility(value);
            }
        }
    };
}
