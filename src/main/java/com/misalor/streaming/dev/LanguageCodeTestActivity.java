/*
 * A development screen for picking the app language. A background task parses a bundled JSON asset
 * of country and language items with Gson, and the items fill a spinner sorted by description. The
 * spinner's apply button, or a button with a fixed code, stores the chosen code in AppPrefs,
 * applies the saved locale and rewrites five description texts. A successful response on the
 * country-language request path rebuilds the same spinner from server data.
 */
package com.misalor.streaming.dev;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.network.http.data.CountryCodeData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.util.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LanguageCodeTestActivity extends DeviceControlActivity implements View.OnClickListener {
    private static final String TAG = LanguageCodeTestActivity.class.getSimpleName();

    /**
     * Filled from either the asset or a server response. populateSpinner sorts it in place.
     */
    private List<CountryCodeData.Item> countryItems = new ArrayList<>();

    /**
     * Parallel lists: index i of languageCodes holds the code whose label sits at index i of
     * languageLabels, so a spinner position maps straight to a code.
     */
    private List<String> languageCodes = new ArrayList<String>();
    private List<String> languageLabels = new ArrayList<String>();

    private ArrayAdapter<String> languageAdapter;
    private Spinner languageSpinner;
    /**
     * Tracks the spinner selection, and btn_apply applies whatever value it holds at the moment of
     * the press.
     */
    private String selectedCode = "";
    private String appliedCode;


    private void loadLanguageCodes() {
        LanguageLoadTask task = new LanguageLoadTask();
        task.execute();
    }


    /**
     * The code is written to AppPrefs first, and only then is AppUtils.applySavedLocale called and
     * the texts refreshed.
     */
    private void applyLanguage(String langCode) {
        AppPrefs.getInstance().setLanguageCode(langCode);
        AppUtils.applySavedLocale(this);
        updateDescriptions();
    }


    /**
     * A null or empty list only shows a toast. Otherwise both lists are cleared and rebuilt, so
     * filling from the asset and then from the server does not duplicate entries. An item with
     * description Korean and code ko-KR becomes the label "Korean(ko-KR)". The first code is
     * preselected to match the spinner's initial position.
     */
    private void populateSpinner() {
        if (countryItems == null || countryItems.isEmpty()) {
            showToastText("Country Code is empty");

        } else {
            Collections.sort(countryItems, new DescriptionComparator());
            languageCodes.clear();
            languageLabels.clear();

            for (CountryCodeData.Item item : countryItems) {
                languageCodes.add(item.languageCode);
                languageLabels.add(item.description + "(" + item.languageCode + ")");
            }

            selectedCode = languageCodes.get(0);

            languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, languageLabels);
            languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(languageAdapter);
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedCode = languageCodes.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }


    /**
     * setText with a resource id looks the string up when it is called, so these texts follow the
     * resources in effect after the locale has been applied.
     */
    private void updateDescriptions() {
        ((TextView) findViewById(R.id.tv_01)).setText(
            R.string.rk_pop_hometailor_create_desc_1_s);
        ((TextView) findViewById(R.id.tv_02)).setText(
            R.string.rk_pop_hometailor_create_desc_2_s);
        ((TextView) findViewById(R.id.tv_03)).setText(
            R.string.rk_pop_hometailor_create_desc_3_s);
        ((TextView) findViewById(R.id.tv_04)).setText(
            R.string.rk_pop_hometailor_create_desc_4_s);
        ((TextView) findViewById(R.id.tv_05)).setText(
            R.string.rk_pop_hometailor_create_desc_5_s);
    }


    /**
     * The spinner button uses selectedCode and each of the other buttons uses a fixed code. Any
     * other view id returns before applyLanguage.
     */
    @Override
    public void onClick(View view) {
        String languageCode = "";
        switch (view.getId()) {
            case R.id.btn_apply:
                languageCode = selectedCode;
                break;

            case R.id.btn_ko_apply:
                languageCode = "ko-KR";
                break;

            case R.id.btn_ar_apply:
                languageCode = "ar";
                break;

            case R.id.btn_fa_apply:
                languageCode = "fa";
                break;

            case R.id.btn_he_apply:
                languageCode = "he";
                break;

            case R.id.btn_ur_apply:
                languageCode = "ur";
                break;

            default:
                return;
        }

        applyLanguage(languageCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lanuage_code_test);
        actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE, "Language Code");

        languageSpinner = findViewById(R.id.spinner);
        // Kept so that leaving the screen writes back the service phase it found.
        appliedCode = AppPrefs.getInstance().getServicePhase();

        findViewById(R.id.btn_apply).setOnClickListener(this);
        findViewById(R.id.btn_ko_apply).setOnClickListener(this);
        findViewById(R.id.btn_ar_apply).setOnClickListener(this);
        findViewById(R.id.btn_fa_apply).setOnClickListener(this);
        findViewById(R.id.btn_he_apply).setOnClickListener(this);
        findViewById(R.id.btn_ur_apply).setOnClickListener(this);

        loadLanguageCodes();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppPrefs.getInstance().setServicePhase(appliedCode);
    }


    /**
     * Every failed request closes the loading dialog and shows the error text from
     * ErrorMessageUtils.
     */
    @Override
    public void onResponseError(String requestUrl, Object reqData, VolleyError error) {
        super.onResponseError(requestUrl, reqData, error);

        hideLoadingDialog();
        showToastText(ErrorMessageUtils.describeError(requestUrl, error));
    }


    @Override
    public void onResponseSuccess(String requestUrl, Object reqData, Object resultObj) {
        super.onResponseSuccess(requestUrl, reqData, resultObj);

        // Only the country-language path is handled. Result code "0000" replaces the list and
        // rebuilds the spinner, and any other code is shown in a toast after the URL. The loading
        // dialog is hidden for every successful response.
        if ("/service/application/country-language".equals(requestUrl)) {
            CountryCodeData result = (CountryCodeData) resultObj;
            if ("0000".equals(result.getResultCode())) {
                countryItems = result.getResult();
                populateSpinner();

            } else {
                showToastText(requestUrl + " [" + result.getResultCode() + "]");
            }
        }

        hideLoadingDialog();
    }


    /**
     * Orders items by description with String.compareTo, which compares UTF-16 code units, so
     * upper-case letters sort before lower-case ones.
     */
    static class DescriptionComparator implements Comparator<CountryCodeData.Item> {

        @Override
        public int compare(CountryCodeData.Item o1, CountryCodeData.Item o2) {
            return o1.description.compareTo(o2.description);
        }
    }


    /**
     * Reads the asset line by line into one string and parses it into CountryCodeData. Any
     * exception is logged and the task returns false, but onPostExecute still calls
     * populateSpinner. That shows the empty-list toast when nothing was loaded.
     */
    class LanguageLoadTask extends AsyncTask<Void, Void, Boolean> {
        public LanguageLoadTask() {
            showLoadingDialog(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            AssetManager am = getAssets();
            String line;
            InputStream is = null;
            Reader reader = null;
            BufferedReader bufferedReader = null;
            StringBuilder sb = new StringBuilder();

            try {
                is = am.open("language_code_180405");
                reader = new InputStreamReader(is);
                bufferedReader = new BufferedReader(reader);

                while ((line = bufferedReader.readLine()) != null) {
                    // Line breaks are dropped, which JSON accepts because whitespace between
                    // tokens carries no meaning.
                    sb.append(line);
                }

                Gson gson = new Gson();
                CountryCodeData codes = gson.fromJson(sb.toString(), CountryCodeData.class);
                countryItems = codes.getResult();

            } catch (Exception e) {
                RkLog.error(TAG, e.getMessage());
                return false;

            } finally {
                // Closing the BufferedReader also closes the InputStreamReader and the asset
                // stream it wraps.
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }

                    if (reader != null) {
                        reader.close();
                    }

                } catch (IOException e) {
                    RkLog.error(TAG, e.getMessage());
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            populateSpinner();
            hideLoadingDialog();
        }
    }
}
