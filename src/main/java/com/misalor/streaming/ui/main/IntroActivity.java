package com.misalor.streaming.ui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lge.octopus.tentacles.lte.session.ServerConfig;
import com.lge.octopus.tentacles.lte.util.NetworkUtil;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.langpack.LanguagePackManager;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.constants.StorageConstants;
import com.misalor.streaming.dev.DeveloperActivity;
import com.misalor.streaming.network.http.data.GatewayUriData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.prefs.LanguagePrefs;
import com.misalor.streaming.network.ResponseCallback;
import com.misalor.streaming.network.ThinqApiService;
import com.misalor.streaming.ui.base.AppUpdateChecker;
import com.misalor.streaming.ui.base.BaseActivity;
import com.misalor.streaming.ui.homeguard.HomeGuardActivity;
import com.misalor.streaming.ui.homeguard.location.SetLocationActivity;
import com.misalor.streaming.ui.homeguard.map.HomeTailorActivity;
import com.misalor.streaming.ui.homeguard.photo.PhotoConfirmActivity;
import com.misalor.streaming.ui.homeview.HomeViewActivity;
import com.misalor.streaming.util.AppUtils;

public class IntroActivity extends BaseActivity {

    private static final String TAG = IntroActivity.class.getSimpleName();

    private String menuType;
    private boolean runSmartThinQ;
    
    private boolean cameraStart;

    private void showIpAddress() {
        if (!AppConfig.getInstance().debugMode) return;
        TextView tvIpAddress = findViewById(R.id.tv_ip_address);
        tvIpAddress.setText(String.format("Phone IP Address : %s", NetworkUtil.getLocalIpAddress()));
    }

    private void bindMenuButtons() {
        if( !AppConfig.getInstance().debugMode) {
            return;
        }
        findViewById(R.id.v_main).setVisibility(View.VISIBLE);

        showIpAddress();

        findViewById(R.id.btn_home_view).setOnClickListener(createMenuClickListener("HV"));
        findViewById(R.id.btn_home_guard).setOnClickListener(createMenuClickListener("HG"));
        findViewById(R.id.btn_pp).setOnClickListener(createMenuClickListener("PP"));
        findViewById(R.id.btn_pm).setOnClickListener(createMenuClickListener("PM"));


        findViewById(R.id.btn_developer).setOnClickListener(createMenuClickListener("DEV"));
    }

    @SuppressLint("StringFormatInvalid")
    private void showPermissionDialog(int requestCode) {
        String permissionName = getPermissionLabel(Manifest.permission.READ_PHONE_STATE) == null
                ? AppUtils.getLocalizedString(getApplicationContext(), "rk_term_permission_phone_state_w") : getPermissionLabel(Manifest.permission.READ_PHONE_STATE);
        String message = String.format(AppUtils.getLocalizedString(getApplicationContext(), "rk_term_no_permission_go_settings_s"), permissionName);
        Dialog dialog = DialogFactory.createCustomButtonDialog(
                IntroActivity.this,
                "",
                message,
                AppUtils.getLocalizedString(getApplicationContext(), "rk_button_cancel_w"),
                AppUtils.getLocalizedString(getApplicationContext(), "rk_streaming_go_to_setting_w"),
                new DialogActionListener() {
                    @Override
                    public void onDialogAction(int type, int which, Object userData) {
                        // 3: the go-to-settings button
                        if (which == 3) {
                            Intent appDetailIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appDetailIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(appDetailIntent, requestCode);
                        } else {
                            AppUtils.finishAffinity(IntroActivity.this);
                        }
                    }
                }, true);
        dialog.show();
    }

    private void handleStartIntent(Intent intent) {
        AppPrefs appPrefs = AppPrefs.getInstance();
        menuType = readStringExtra(intent, "START");
        String deviceId = readStringExtra(intent, "DEVICE_ID");
        String empToken = readStringExtra(intent, "X_EMP_TOKEN");
        String userNo = readStringExtra(intent, "X_USER_NO");
        String countryCode = readStringExtra(intent, "X_COUNTRY_CODE");
        String languageCode = readStringExtra(intent, "X_LANGUAGE_CODE");
        String servicePhase = readStringExtra(intent, "X_SERVICE_PHASE");
        String refreshToken = readStringExtra(intent, "REFRESH_TOKEN");
        String thinqServerUri = readStringExtra(intent, "THINQ_SERVER_URI");
        String oauthServerUri = readStringExtra(intent, "OAUTH_SERVER_URI");
        String reLogin = readStringExtra(intent, "RE_LOGIN");
        cameraStart = readBooleanExtra(intent, "CAMERA_START");

        RkLog.debug(TAG, "ThinQ START : " + menuType);
        RkLog.debug(TAG, "ThinQ DEVICE_ID : " + deviceId);
        RkLog.debug(TAG, "ThinQ X_EMP_TOKEN : " + (TextUtils.isEmpty(empToken) ? "empty" : "****"));
        RkLog.debug(TAG, "ThinQ X_USER_NO : " + userNo);
        RkLog.debug(TAG, "ThinQ X_COUNTRY_CODE : " + countryCode);
        RkLog.debug(TAG, "ThinQ X_LANGUAGE_CODE : " + languageCode);
        RkLog.debug(TAG, "ThinQ X_SERVICE_PHASE : " + servicePhase);
        RkLog.debug(TAG, "ThinQ REFRESH_TOKEN : " + (TextUtils.isEmpty(refreshToken) ? "empty" : "****"));
        RkLog.debug(TAG, "ThinQ THINQ_SERVER_URI : " + thinqServerUri);
        RkLog.debug(TAG, "ThinQ OAUTH_SERVER_URI : " + oauthServerUri);
        RkLog.debug(TAG, "ThinQ RE_LOGIN : " + reLogin);
        RkLog.debug(TAG, "ThinQ CAMERA START : " + cameraStart);

        appPrefs.setDeviceId(deviceId);
        appPrefs.setEmpToken(empToken);
        appPrefs.setRefreshToken(refreshToken);
        appPrefs.setUserNo(userNo);

        if (!appPrefs.getCountryCode().equals(countryCode)) {
            appPrefs.setMqttReset(true);
        }
        appPrefs.setCountryCode(countryCode);
        appPrefs.setLanguageCode(languageCode);
        appPrefs.setServicePhase(servicePhase);
        appPrefs.setThinqServerUri(thinqServerUri);
        appPrefs.setOauthServerUri(oauthServerUri);
        appPrefs.setThinqReLogin(reLogin);

        runSmartThinQ = !(TextUtils.isEmpty(menuType) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(empToken) || TextUtils.isEmpty(refreshToken) ||
                TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(languageCode) || TextUtils.isEmpty(servicePhase) || TextUtils.isEmpty(thinqServerUri) ||
                TextUtils.isEmpty(oauthServerUri));

        intent.removeExtra("DEVICE_ID");
        intent.removeExtra("X_EMP_TOKEN");
        intent.removeExtra("X_USER_NO");
        intent.removeExtra("X_COUNTRY_CODE");
        intent.removeExtra("X_LANGUAGE_CODE");
        intent.removeExtra("X_SERVICE_PHASE");
        intent.removeExtra("REFRESH_TOKEN");
        intent.removeExtra("THINQ_SERVER_URI");
        intent.removeExtra("OAUTH_SERVER_URI");
        intent.removeExtra("RE_LOGIN");
        intent.removeExtra("CAMERA_START");

        requestGatewayUri();
        /* lang pack */
        LanguagePrefs.getInstance().initForLanguage(IntroActivity.this, languageCode);
        LanguagePackManager.getInstance().init(IntroActivity.this);
        LanguagePackManager.getInstance().registerListener();
    }

    private boolean readBooleanExtra(Intent intent, String name) {
        return intent != null ? intent.getBooleanExtra(name, false) : false;
    }

    private String readStringExtra(Intent intent, String name) {
        return intent != null ? intent.getStringExtra(name) : null;
    }

    //for debugging
    private View.OnClickListener createMenuClickListener(final String startType) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class cls = HomeViewActivity.class;
                if ("HV".equals(startType)) {
                    cls = HomeViewActivity.class;
                } else if ("HG".equals(startType)) {
                    cls = HomeGuardActivity.class;
                }else if ("PP".equals(startType)) {
                    cls = PhotoConfirmActivity.class;
                }else if ("PM".equals(startType)) {
                    cls = HomeTailorActivity.class;
                } else if ("DEV".equals(startType)) {
                    cls = DeveloperActivity.class;
                }else if ("HG_SL".equals(startType)) {
                    cls = SetLocationActivity.class;
                }

                Intent intent = new Intent(IntroActivity.this, cls);
                intent.putExtra("key_is_run_smart_thinq", runSmartThinQ);
                intent.putExtra("key_start_type", startType);
                startActivity(intent);
            }
        };
    }

    private void navigateToStartScreen() {
        RkLog.debug(TAG, "MenuType : " + menuType + " , isRunSmartThinQ : " + runSmartThinQ);
        if (TextUtils.isEmpty(menuType)) {
            return;
        }

        Class cls = HomeViewActivity.class;
        if ("HV".equals(menuType)) {
            cls = HomeViewActivity.class;
            AppPrefs.getInstance().setCameraStart(cameraStart);
        } else if ("HG".equals(menuType)) {
            cls = HomeGuardActivity.class;
        } else if ("PP".equals(menuType)) {
            cls = PhotoConfirmActivity.class;
        } else if ("PM".equals(menuType)) {
            cls = HomeTailorActivity.class;
        } else if ("HG_SL".equals(menuType)) {
            cls = SetLocationActivity.class;
        }
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("key_is_run_smart_thinq", runSmartThinQ);
        intent.putExtra("key_start_type", menuType);
        startActivity(intent);
        finish();
    }

    private void runStartupFlow() {
        handleStartIntent(getIntent());

        AppUpdateChecker updateChecker = new AppUpdateChecker(this);
        updateChecker.start(new AppUpdateChecker.UpdateListener() {
            @Override
            public void onComplete() {
                if(!AppConfig.getInstance().debugMode) navigateToStartScreen();
            }
        }, runSmartThinQ);

        //for debugging
        bindMenuButtons();
    }

    @Override
    protected void onPermissionsChecked(int requestCode, boolean isPermissionReady, boolean isDenied) {
        if (isPermissionReady) {
            runStartupFlow();
        } else {
            if (isDenied) {
                showPermissionDialog(requestCode);
            } else {
                AppUtils.finishAffinity(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5002) {
            if (hasPermissions(StorageConstants.readPhoneStatePermission)) {
                runStartupFlow();
            } else {
                AppUtils.finishAffinity(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        clearPhotoCache();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.finishAffinity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showIpAddress();

        runStartupFlow();
    }

    public void requestGatewayUri() {
        ThinqApiService.getInstance().requestGatewayUri(new ResponseCallback() {
            @Override
            public void onResponseSuccess(String requestId, Object data, Object obj) {
                GatewayUriData uriData = (GatewayUriData) obj;

                if ("0000".equals(uriData.getResultCode())) {
                    GatewayUriData.Item item = uriData.getResult();
                    RkLog.debug(TAG, "data.racUri : " + item.racUri);
                    if (!TextUtils.isEmpty(item.racUri)) {
                        AppPrefs.getInstance().setThinqRacUri(item.racUri);
                    }

                    ServerConfig.getInstance().setRacServerUrl(AppPrefs.getInstance().getThinqRacUri());
                } else {
                    RkLog.debug(TAG, "error : "+uriData.getResultCode());
                }
            }

            @Override
            public void onResponseError(String requestId, Object data, VolleyError error) {
                RkLog.debug(TAG, "error : "+error);
            }
        }, "service_nuts");
    }
}
