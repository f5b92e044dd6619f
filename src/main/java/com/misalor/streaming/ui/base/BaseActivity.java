/*
 * A base activity for the app's screens. On creation it starts an asynchronous native security
 * check, applies the saved locale and logs feature use. It tracks pause and stop state in isPaused
 * and isStopped; those flags decide whether alert dialogs and refresh broadcasts go out, and
 * whether dialogs are cleared in onResume and onStop. Volley errors and result codes both become
 * confirm dialogs through showAlertDialog, usually with a listener from createErrorListener that
 * finishes the activity when the dialog closes. Permission results are reduced to two booleans and
 * handed to the onPermissionsChecked hook.
 */
package com.misalor.streaming.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.lge.securitychecker.AppSettings;
import com.lge.securitychecker.SecurityChecker;
import com.lge.securitychecker.SecurityCheckerCallbackIF;
import com.lge.securitychecker.SecurityCheckerNative;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.constants.StorageConstants;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.security.SecurityConstantsInterface;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.network.ResponseCallback;
import com.misalor.streaming.util.AppUtils;
import com.misalor.streaming.util.FeatureAnalytics;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogDismissListener;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.dialog.LoadingDialog;
import com.misalor.streaming.dialog.MessageDialog;

import java.io.File;

/**
 * Serves as the network response callback, the action bar listener and the loading dialog's
 * dismiss listener, so subclasses get default handling for all three and override only what they
 * need.
 */
public abstract class BaseActivity extends AppCompatActivity implements StorageConstants, ResponseCallback, ActionBarView.ActionListener, DialogDismissListener {
    private static final String TAG = BaseActivity.class.getSimpleName();
    protected ActionBarView actionBar;
    protected MessageDialog alertDialog;
    /**
     * Set in onPause and cleared in onResume; while true, showAlertDialog and
     * sendRefreshBroadcast2 do nothing.
     */
    public boolean isPaused;
    /**
     * Set in onStop and cleared in onResume; when it is still true on resume, any alert dialog is
     * dismissed once more.
     */
    public boolean isStopped;
    /**
     * Null when no loading dialog exists, because dismissLoadingDialog resets it after dismissing.
     */
    protected LoadingDialog loadingDialog;
    /**
     * Zero means no click has been accepted yet, so the first click always passes isClickAllowed.
     */
    private long lastClickTime = 0;
    private SecurityCallback securityCallback;
    private SecurityChecker securityChecker;
    protected Toast toast;
    /**
     * Points at the message view of the toast built most recently by createToast;
     * showToastWithDuration writes into it right after building.
     */
    private TextView toastMessageView;

    /**
     * Receives the verdict of the verifyAsync call started in LoadSecurityChecker; being an inner
     * class, it can finish the enclosing activity.
     */
    public class SecurityCallback extends SecurityCheckerCallbackIF {
        public SecurityCallback() {
            RkLog.debug(BaseActivity.TAG, "SecurityCheckerCallback");
        }

        @Override
        public void onVerifyDone(VerifyResult result, Object appInterface) {
            RkLog.debug(BaseActivity.TAG, "onVerifyDone() called, result: " + result.toString() + ", appInterface: " + appInterface);
            // Close the app when verification fails or on a rooted device. A failed verdict is
            // handled first: without the checker's native library isRooted() throws.
            if (result != VerifyResult.SUCCESS || appInterface == null) {
                BaseActivity.this.finishAffinity();
                return;
            }
            // finishAffinity closes this activity and the activities below it in the same task.
            RkLog.debug(BaseActivity.TAG, "mChecker.isRooted(): " + BaseActivity.this.securityChecker.isRooted());
            if (BaseActivity.this.securityChecker.isRooted()) {
                BaseActivity.this.finishAffinity();
            }
            // The OAuth keys are logged only as "****" or "null", so their values never reach the
            // log; an exception from any getter is caught, so a failure here only logs.
            SecurityConstantsInterface si = (SecurityConstantsInterface) appInterface;
            try {
                RkLog.debug(BaseActivity.TAG, "getUriThinqContentProvider : " + si.getUriThinqContentProvider());
                RkLog.debug(BaseActivity.TAG, "QA getOauthClientKey : " + (si.getOauthClientKey("QA") != null ? "****" : "null"));
                RkLog.debug(BaseActivity.TAG, "OP getOauthClientKey : " + (si.getOauthClientKey("OP") != null ? "****" : "null"));
                RkLog.debug(BaseActivity.TAG, "QA getOauthSecretKey : " + (si.getOauthSecretKey("QA") != null ? "****" : "null"));
                RkLog.debug(BaseActivity.TAG, "OP getOauthSecretKey : " + (si.getOauthSecretKey("OP") != null ? "****" : "null"));
                RkLog.debug(BaseActivity.TAG, "QA getRacServer : " + si.getRacServer("QA"));
                RkLog.debug(BaseActivity.TAG, "OP getRacServer : " + si.getRacServer("OP"));
                RkLog.debug(BaseActivity.TAG, "getXApiKey : " + (si.getXApiKey() != null ? "****" : "null"));
                RkLog.debug(BaseActivity.TAG, "getxPlatformType : " + si.getxPlatformType());
                RkLog.debug(BaseActivity.TAG, "getXServiceCode : " + si.getXServiceCode());
                RkLog.debug(BaseActivity.TAG, "getXThinqAppOs : " + si.getXThinqAppOs());
            } catch (Exception e) {
                RkLog.debug(BaseActivity.TAG, "exception" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The callback is created first because the checker's constructor takes it. verifyAsync
     * returns at once and the verdict arrives later in onVerifyDone, and each activity instance
     * builds its own checker in onCreate.
     */
    private void LoadSecurityChecker() {
        this.securityCallback = new SecurityCallback();
        this.securityChecker = new SecurityCheckerNative(getApplicationContext(), this.securityCallback, new AppSettings.Builder(SecurityChecker.AppType.THINQ_STREAMING).build());
        RkLog.verbose(TAG, "SecurityChecker version: " + this.securityChecker.getVersion() + ", " + this.securityChecker.getBuildType());
        this.securityChecker.verifyAsync();
    }

    /**
     * Gravity 81 is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL (80 | 1), raised 19 dp from the
     * bottom. Each call also replaces toastMessageView.
     */
    private Toast createToast(int duration) {
        Toast toast = new Toast(this);
        View view = getLayoutInflater().inflate(R.layout.view_toast, null);
        this.toastMessageView = view.findViewById(R.id.tv_toast_msg);
        toast.setView(view);
        toast.setGravity(81, 0, AppUtils.dpToPx(this, 19.0f));
        toast.setDuration(duration);
        return toast;
    }

    /**
     * A dialog is dropped rather than queued when the activity is paused or finishing, when the
     * messages are null, or when another alert is showing. Entries 0 and 1 of the array are both
     * read, so it needs at least two.
     */
    private void showAlertDialog(String[] errorMsg, DialogActionListener l) {
        if (!this.isPaused && errorMsg != null && !isFinishing() && (this.alertDialog == null || !this.alertDialog.isShowing())) {
            this.alertDialog = (MessageDialog) DialogFactory.createConfirmDialog(this, errorMsg[0], errorMsg[1], l, false);
            this.alertDialog.show();
        }
    }

    /**
     * Hook called by onRequestPermissionsResult; the default ignores the result.
     */
    protected void onPermissionsChecked(int requestCode, boolean hasPermission, boolean isDoNotShowAgainDialog) {
    }

    /**
     * Deletes only the direct children of the cache's photo directory, ignoring each delete's
     * result. A non-empty subdirectory survives, because File.delete cannot remove it.
     */
    protected void clearPhotoCache() {
        RkLog.debug(TAG, "clearPhotoCache");
        try {
            File dir = new File(getCacheDir() + "/photo/");
            if (dir.isDirectory()) {
                File[] children = dir.listFiles();
                if (children != null && children.length > 0) {
                    for (File delete : children) {
                        delete.delete();
                    }
                    RkLog.debug(TAG, "delete photo cache file");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void dismissAlertDialog() {
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }
    }

    protected void hideLoadingDialog() {
        // Event 20 with isCompleted false is the generic "hidden" dismissal.
        dismissLoadingDialog(20, false);
    }

    /**
     * While finishing, nothing happens and loadingDialog keeps its reference. configure runs
     * before dismiss so that the dialog carries the event when it closes.
     */
    protected void dismissLoadingDialog(int dismissEvent, boolean isCompleted) {
        if (!isFinishing() && this.loadingDialog != null) {
            this.loadingDialog.configure(dismissEvent, isCompleted);
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    /**
     * The listener ignores its arguments and acts only on the captured code. A null code matches
     * neither exception, so the dialog's close finishes the activity unless AppConfig disables it;
     * onDialogDismissed runs first so subclasses can react.
     */
    protected DialogActionListener createErrorListener(String resultCode) {
        return new DialogActionListener() {
            @Override
            public void onDialogAction(int i, int action, Object o) {
                // Closing the dialog finishes the activity unless finishing is disabled in
                // AppConfig or the code is "0111" or "error_camerastart_7513".
                if (!AppConfig.getInstance().isErrorFinishDisabled && !"0111".equals(resultCode)
                        && !"error_camerastart_7513".equals(resultCode)) {
                    BaseActivity.this.onDialogDismissed();
                    BaseActivity.this.finish();
                }
            }
        };
    }

    /**
     * Resolves the permission's group and returns that group's localized label, or null when the
     * permission or group is unknown.
     */
    protected String getPermissionLabel(String permission) {
        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            return (String) pm.getPermissionGroupInfo(pm.getPermissionInfo(permission, 0).group, 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Below API 23 permissions are granted at install, so the result is true; so it is for an
     * empty array. Zero is PERMISSION_GRANTED.
     */
    protected boolean hasPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // Ignores a click that follows the previous one within 500 ms
    protected boolean isClickAllowed() {
        // With the last accepted click at 10000 ms, a click at 10300 is rejected without updating
        // lastClickTime, so one at 10600 passes: the window counts from the last accepted click.
        if (this.lastClickTime > 0 && SystemClock.elapsedRealtime() - this.lastClickTime < 500) {
            return false;
        }
        this.lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Called by the error listener before finish; distinct from the onDialogDismissed(int)
     * overload that the loading dialog calls.
     */
    protected void onDialogDismissed() {
    }

    protected void finishActivity() {
        finish();
    }

    @Override
    public void onDialogDismissed(int event) {
    }

    protected void showNetworkErrorDialog(VolleyError error) {
        // A null result code gives a listener that finishes the activity when the dialog closes,
        // unless AppConfig disables it.
        showErrorDialog2(error, createErrorListener(null));
    }

    protected void showErrorDialog2(VolleyError error, DialogActionListener l) {
        RkLog.debug(TAG, "showErrorDialog() error : " + error + " , listener : " + l);
        showAlertDialog(ErrorMessageUtils.getConnectionErrorMessages(this, error), l);
    }

    protected void showResultErrorDialog(String resultCode) {
        // An empty code or one starting with "75" gets no listener, so its dialog closes without
        // finishing: "7513" keeps the screen open, while "0500" finishes it.
        showResultCodeDialog(resultCode, (TextUtils.isEmpty(resultCode) || resultCode.startsWith("75")) ? null : createErrorListener(resultCode));
    }

    protected void showResultCodeDialog(String resultCode, DialogActionListener l) {
        RkLog.debug(TAG, "showErrorDialog() resultCode : " + resultCode + " , listener : " + l);
        showAlertDialog(ErrorMessageUtils.getErrorMessages(this, resultCode), l);
    }

    @Override
    public void onActionEvent(int event) {
        // Event 0 from the action bar finishes the activity; other events are left to subclasses.
        if (event == 0) {
            finish();
        }
    }

    protected void showLoadingDialog(boolean isCancelable) {
        // A new dialog is made only when none is showing; hideLoadingDialog first clears a
        // leftover dialog that exists but is hidden.
        if (this.loadingDialog == null || !this.loadingDialog.isShowing()) {
            hideLoadingDialog();
            this.loadingDialog = (LoadingDialog) DialogFactory.createLoadingDialog(this, this, new DialogActionListener() {
                @Override
                public void onDialogAction(int i, int action, Object o) {
                    // Action 4 from the loading dialog goes through finishActivity, so a subclass
                    // can override what happens.
                    if (action == 4) {
                        BaseActivity.this.finishActivity();
                    }
                }
            }, isCancelable);
            this.loadingDialog.show();
        }
    }

    protected void showToastResource(int stringResourceId) {
        // Duration 0 is Toast.LENGTH_SHORT.
        showToastResourceWithDuration(stringResourceId, 0);
    }

    protected void showToastResourceWithDuration(int stringResourceId, int duration) {
        showToastWithDuration(getString(stringResourceId), duration);
    }

    protected void showToastText(String toastString) {
        showToastWithDuration(toastString, 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        RkLog.info(TAG, "attachBaseContext");
        // The base context is wrapped before it is attached, so this activity's resources resolve
        // in the chosen locale.
        super.attachBaseContext(AppUtils.createLocaleContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The security check starts before the locale and analytics calls, so its verdict may
        // arrive at any later point in the lifecycle.
        LoadSecurityChecker();
        AppUtils.applySavedLocale(this);
        FeatureAnalytics.logFeatureUsed(getApplicationContext(), getClass());
    }

    @Override
    protected void onDestroy() {
        // Clears both dialogs before super.onDestroy so neither outlives the activity's window.
        hideLoadingDialog();
        dismissAlertDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isPaused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RkLog.debug(TAG, "onRequestPermissionsResult() requestCode : " + requestCode);
        boolean hasPermission = false;
        boolean isDoNotShowAgainDialog = false;
        if (permissions != null) {
            if (requestCode != 5002) {
                for (String permission : permissions) {
                    RkLog.debug(TAG, "onRequestPermissionsResult() permissions : " + permission);
                    hasPermission = hasPermissions(new String[]{permission});
                    if (!hasPermission) {
                        break;
                    }
                }
            }
            // A denied permission without rationale means "don't ask again" was chosen
            int i = 0;
            while (i < permissions.length) {
                // -1 is PERMISSION_DENIED. For example, grants [0, -1] with no rationale for the
                // second permission set isDoNotShowAgainDialog.
                if (grantResults[i] != -1 || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    i++;
                } else {
                    isDoNotShowAgainDialog = true;
                    break;
                }
            }
        }
        RkLog.debug(TAG, "Check permission : " + hasPermission + " , isDoNotShowAgainDialog : " + isDoNotShowAgainDialog);
        onPermissionsChecked(requestCode, hasPermission, isDoNotShowAgainDialog);
    }

    @Override
    public void onResponseError(String requestId, Object object, VolleyError error) {
        // Only a failed OAuth token request is handled here; other request ids are left to
        // subclasses.
        if ("tag_oauth_token_failed".equals(requestId)) {
            hideLoadingDialog();
            showNetworkErrorDialog(error);
        }
    }

    @Override
    public void onResponseSuccess(String requestId, Object object, Object extra) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.isStopped) {
            dismissAlertDialog();
        }
        this.isPaused = false;
        this.isStopped = false;
    }

    @Override
    protected void onStop() {
        // Dismisses the alert, loading and AppUtils dialogs, so none of them is still showing when
        // the activity returns.
        super.onStop();
        this.isStopped = true;
        dismissAlertDialog();
        hideLoadingDialog();
        AppUtils.dismissDialog();
    }

    protected void requestPermissionsCompat(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    protected void sendRefreshBroadcast2(DeviceData deviceData) {
        // Sent only while the activity is not paused, and only within the app's process; receivers
        // read the device data under "key_device_data".
        if (!this.isPaused) {
            RkLog.debug(TAG, "sendRefreshBroadcast() : " + this + ", deviceData : " + deviceData);
            Intent intent = new Intent("com.misalor.streaming.action.local_broadcast_refresh");
            intent.putExtra("key_device_data", deviceData);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    protected void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // A disabled view is drawn at half opacity.
        view.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void showAccessibilityToast(String text) {
        View layout = getLayoutInflater().inflate(R.layout.view_toast, null);
        // 8 is View.GONE, so the toast's view is hidden even though its text is set. It uses the
        // application context and leaves toast and toastMessageView untouched.
        layout.setVisibility(8);
        ((TextView) layout.findViewById(R.id.tv_toast_msg)).setText(text);
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(0);
        toast.setView(layout);
        toast.show();
    }

    protected void showCameraInactiveDialog(DialogActionListener l) {
        // The last argument is true only when no listener is given.
        DialogFactory.createConfirmDialog(this, AppUtils.getLocalizedString(getApplicationContext(), "rk_pop_camera_inactive_w"), AppUtils.getLocalizedString(getApplicationContext(), "rk_pop_camera_inactive_indic_remote_control_s"), l, l == null).show();
    }

    protected void showToastWithDuration(String toastString, int duration) {
        // Each call replaces the toast field without cancelling the previous toast.
        this.toast = createToast(duration);
        this.toastMessageView.setText(toastString);
        this.toast.show();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Layouts without R.id.action_bar leave actionBar null, so action bar events never arrive
        // for them.
        this.actionBar = findViewById(R.id.action_bar);
        if (this.actionBar != null) {
            this.actionBar.setActionBarListener(this);
        }
    }
}
