/*
 * Runs a short chain of checks before a screen may go on, using the activity for package checks
 * and dialogs. start stores the listener and the forced flag, then enters runStep, which passes
 * from UPDATE_STREAMING straight to INSTALL_THINQ. There a forced run only calls the listener;
 * otherwise an installed hard-coded package leads to RUN_THINQ and the terms dialog, and a missing
 * one leads to an install dialog. As a ResponseCallback, gateway-uri responses tagged
 * "service_streaming" or "service_nuts" either resume the chain at INSTALL_THINQ or RUN_THINQ, or
 * show an update dialog when the result reports one. runStep, each dialog method and both response
 * handlers return at once when the activity is null or finishing.
 */
package com.misalor.streaming.ui.base;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.misalor.streaming.constants.StorageConstants;
import com.misalor.streaming.network.http.data.GatewayUriData;
import com.misalor.streaming.network.ResponseCallback;
import com.misalor.streaming.util.AppUtils;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogFactory;

public class AppUpdateChecker implements StorageConstants, ResponseCallback {
    /**
     * Used for every package check and dialog; when it is null or finishing, every step and dialog
     * is skipped.
     */
    private Activity activity;
    /**
     * Set by start and read only at INSTALL_THINQ; it may stay null, and then a forced run ends
     * without calling anything.
     */
    private UpdateListener listener;
    /**
     * Set by start; when true, INSTALL_THINQ skips the package check and every dialog.
     */
    private boolean forced;
    public enum UpdateStep {
        UPDATE_STREAMING,
        INSTALL_THINQ,
        UPDATE_THINQ,
        RUN_THINQ
    }

    public interface UpdateListener {
        void onProceed();
    }

    public AppUpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Recursion is shallow and has no cycle: at most UPDATE_STREAMING, then INSTALL_THINQ, then
     * RUN_THINQ.
     */
    private void runStep(UpdateStep step) {
        if (isActivityGone()) { return; }

        switch (step) {
            case UPDATE_STREAMING:
                runStep(UpdateStep.INSTALL_THINQ);
                break;
            case INSTALL_THINQ:
                if (forced) {
                    if (listener != null) {
                        listener.onProceed();
                    }
                } else if (AppUtils.isPackageInstalled(activity, "com.misalor.nuts")) {
                    runStep(UpdateStep.RUN_THINQ);
                } else {
                    showInstallDialog();
                }
                break;
            case RUN_THINQ:
                // The chain ends here with the terms dialog, and the listener is not called on
                // this path.
                AppUtils.showTermsDialog(activity);
                break;
            default:
                break;
        }
    }

    private boolean isActivityGone() {
        return activity == null || activity.isFinishing();
    }

    private void showInstallDialog() {
        if (isActivityGone()) { return; }

        // Every button ends in AppUtils.finishAffinity; only button index 3 first opens the market
        // page for the hard-coded package.
        DialogFactory.createCustomButtonDialog(activity, "",
                AppUtils.getLocalizedString(activity, "rk_term_smartthinq_download_s"), AppUtils.getLocalizedString(activity, "rk_button_cancel_w"),
                AppUtils.getLocalizedString(activity, "rk_term_download_w"), new DialogActionListener() {
                    @Override
                    public void onDialogAction(int dialogId, int buttonIndex, Object payload) {
                        if (buttonIndex == 3) {
                            AppUtils.openMarket(activity, "com.misalor.nuts");
                        }
                        AppUtils.finishAffinity(activity);
                    }
                }, false).show();
    }

    /**
     * Works like showInstallDialog but with the update message. It is reached only from a
     * successful "service_nuts" response whose result has appUpdateYn "Y".
     */
    private void showUpdateDialog() {
        if (isActivityGone()) { return; }

        DialogFactory.createCustomButtonDialog(activity, "",
                AppUtils.getLocalizedString(activity, "rk_term_smartthinq_update_s"), AppUtils.getLocalizedString(activity, "rk_button_cancel_w"),
                AppUtils.getLocalizedString(activity, "rk_term_download_w"), new DialogActionListener() {

            @Override
            public void onDialogAction(int id, int buttonIndex, Object payload) {
                if (buttonIndex == 3) {
                    AppUtils.openMarket(activity, "com.misalor.nuts");
                }
                AppUtils.finishAffinity(activity);
            }
        }, false).show();
    }

    /**
     * Offers the market page for this app's own package. Button index 3 opens it and then calls
     * finishAffinity; any other index resumes the chain at INSTALL_THINQ.
     */
    private void showAppUpdateDialog() {
        if (isActivityGone()) { return; }

        DialogFactory.createCustomButtonDialog(activity, "",
                AppUtils.getLocalizedString(activity, "rk_term_app_update_exist_s"), AppUtils.getLocalizedString(activity, "rk_button_cancel_w"),
                AppUtils.getLocalizedString(activity, "rk_term_update_w"), new DialogActionListener() {
            @Override
            public void onDialogAction(int id, int buttonIndex, Object payload) {
                if (buttonIndex == 3) {
                    AppUtils.openMarket(activity, activity.getPackageName());
                    AppUtils.finishAffinity(activity);
                } else {
                    runStep(UpdateStep.INSTALL_THINQ);
                }
            }
        }, false).show();
    }

    /**
     * Both fields are set before runStep because INSTALL_THINQ reads them in the same call.
     * Responses that arrive before start see forced false and a null listener.
     */
    public void start(UpdateListener listener, boolean forced) {
        this.listener = listener;
        this.forced = forced;
        runStep(UpdateStep.UPDATE_STREAMING);
    }

    @Override
    public void onResponseError(String url, Object extra, VolleyError error) {
        if (isActivityGone()) { return; }

        // extra names the service that was asked. An error for "service_streaming" resumes at
        // INSTALL_THINQ, and one for "service_nuts" resumes at RUN_THINQ. Any other tag, including
        // a null extra (which String.valueOf turns into "null"), is ignored.
        if ("/service/application/gateway-uri".equals(url)) {
            final String service = String.valueOf(extra);
            UpdateStep step = null;
            if ("service_streaming".equals(service)) {
                step = UpdateStep.INSTALL_THINQ;
            } else if ("service_nuts".equals(service)) {
                step = UpdateStep.RUN_THINQ;
            }
            if (step != null) {
                runStep(step);
            }
        }
    }

    @Override
    public void onResponseSuccess(String url, Object extra, Object response) {
        if (isActivityGone()) { return; }

        if ("/service/application/gateway-uri".equals(url)) {
            final String service = String.valueOf(extra);
            final GatewayUriData uriData = (GatewayUriData) response;
            // A result code other than "0000", or a null result, is handled like an error
            // response. For example, code "0000" with appUpdateYn "Y" and extra
            // "service_streaming" shows showAppUpdateDialog.
            if (!"0000".equals(uriData.getResultCode()) || uriData.getResult() == null) {
                UpdateStep step = null;
                if ("service_streaming".equals(service)) {
                    step = UpdateStep.INSTALL_THINQ;
                } else if ("service_nuts".equals(service)) {
                    step = UpdateStep.RUN_THINQ;
                }
                if (step != null) {
                    runStep(step);
                }
            } else if ("Y".equals(uriData.getResult().appUpdateYn)) {
                if ("service_streaming".equals(service)) {
                    showAppUpdateDialog();
                } else if ("service_nuts".equals(service)) {
                    showUpdateDialog();
                }
            } else {
                UpdateStep step = null;
                if ("service_streaming".equals(service)) {
                    step = UpdateStep.INSTALL_THINQ;
                } else if ("service_nuts".equals(service)) {
                    step = UpdateStep.RUN_THINQ;
                }
                if (step != null) {
                    runStep(step);
                }
            }
        }
    }

}
