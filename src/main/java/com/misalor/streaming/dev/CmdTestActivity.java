/*
 * A developer screen for sending raw device control commands by hand. onCreate binds the four text
 * fields and the clear and send buttons, then requests device state. When a device spec reaches
 * onControlAction, its command map is cached in commandMap, the sorted command names fill the
 * spinner, and the first command's values are copied into the fields. Picking another name refills
 * the fields through updateFieldsForSelection, and the send button passes the field texts to
 * sendCommand. The loading dialog raised there is closed by onResponseSuccess, which shows a
 * control-sync reply in an alert, or by onResponseError, which shows an error toast.
 */
package com.misalor.streaming.dev;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.errors.ErrorMessageUtils;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.network.ThinqApiService;
import com.misalor.streaming.network.cmd.RkDeviceSpec;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.DeviceStatusData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CmdTestActivity extends DeviceControlActivity implements View.OnClickListener {
    private static final String TAG = CmdTestActivity.class.getSimpleName();

    /**
     * Editable copies of the selected command's ctrlKey, command and dataValue entries plus a JSON
     * data set; whatever they hold when send is tapped is exactly what gets sent.
     */
    private EditText ctrlKeyEdit, commandEdit, dataValueEdit, dataSetEdit;
    private Spinner commandSpinner;

    /**
     * The spinner's adapter is built over this same list, so onControlAction clears and refills it
     * before setupSpinner builds a new adapter.
     */
    private List<String> commandNames = new ArrayList<>();
    private ArrayAdapter<String> commandAdapter;
    private String selectedCommand;
    /**
     * Command map from the last device spec, keyed by command name; each value is itself a map
     * read for its ctrlKey, command and dataValue keys. It stays null until onControlAction runs.
     */
    private Map<String, Object> commandMap;

    /**
     * Turns the data set field into the dataset argument: a JSONObject when the text parses,
     * otherwise an empty string. For example {"mode":1} yields a JSONObject, while an empty field
     * or text such as mode=1 yields "", with the parse error only printed.
     */
    private Object getJsonFromText(EditText edittext) {
        if (edittext == null || edittext.length() == 0) {
            return "";
        }

        try {
            return new JSONObject(edittext.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Null-tolerant text read, so the send checks and the sent arguments never hold null.
     */
    private String getTextOrEmpty(EditText edittext) {
        if (edittext == null) {
            return "";
        }

        return edittext.getText().toString();
    }

    /**
     * Builds a fresh adapter over commandNames each time a spec arrives and enables the spinner
     * that onCreate left disabled. Each selection stores the name in selectedCommand, which later
     * also titles the reply alert, and then refills the fields.
     */
    private void setupSpinner() {
        commandAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, commandNames);
        commandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        commandSpinner.setAdapter(commandAdapter);
        commandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCommand = commandAdapter.getItem(position);
                updateFieldsForSelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        commandSpinner.setEnabled(true);
    }

    /**
     * The device id is read from AppPrefs at call time rather than kept by this screen. Only the
     * request is started here; a loading dialog shown because loadingDialog is true stays up until
     * a response or error callback hides it.
     */
    protected void sendCommand(String ctrlKey, String cmd, String value, Object dataset, boolean loadingDialog) {
        if (loadingDialog) {
            showLoadingDialog(true);
        }

        String deviceId = AppPrefs.getInstance().getDeviceId();
        ThinqApiService.getInstance().sendControl(this, deviceId, ctrlKey, cmd, value, dataset);
    }

    /**
     * Plain String.compareTo order, so names sort by character code and capitals come first:
     * StartCamera sorts before getStatus because 'S' is 83 and 'g' is 103.
     */
    static class CommandNameComparator implements Comparator<String> {
        @Override
        public int compare(String s1, String s2) {
            return s1.compareTo(s2);
        }
    }

    /**
     * Returns without change until a spec with a command map has been stored. For StartCamera the
     * spec value is overridden: the data value becomes the token from AppPrefs and the data set
     * field is emptied.
     */
    public void updateFieldsForSelection() {
        if (this.deviceSpec == null || deviceSpec.getCmdMap() == null) {
            return;
        }

        Map<String, Object> commands = (Map<String, Object>) commandMap.get(selectedCommand);
        ctrlKeyEdit.setText((CharSequence) commands.get("ctrlKey"));
        commandEdit.setText((CharSequence) commands.get("command"));
        dataValueEdit.setText((CharSequence) commands.get("dataValue"));
        dataSetEdit.setText((CharSequence) commands.get("dataValue"));

        if ("StartCamera".equals(selectedCommand)) {
            dataValueEdit.setText(AppPrefs.getInstance().getEmpToken());
            dataSetEdit.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_remove_ctrlkey:
                ctrlKeyEdit.setText("");
                break;

            case R.id.btn_remove_command:
                commandEdit.setText("");
                break;

            case R.id.btn_remove_datavalue:
                dataValueEdit.setText("");
                break;

            case R.id.btn_remove_datasetlist:
                dataSetEdit.setText("");
                break;

            case R.id.btn_send:
                // Control key and command are required, and the toast asks for a command; data
                // value and data set may be empty, in which case empty strings are sent.
                if (TextUtils.isEmpty(getTextOrEmpty(ctrlKeyEdit)) || TextUtils.isEmpty(getTextOrEmpty(commandEdit))) {
                    showToastText("Command 를 입력해 주세요.");
                    return;
                }

                sendCommand(getTextOrEmpty(ctrlKeyEdit), getTextOrEmpty(commandEdit), getTextOrEmpty(dataValueEdit), getJsonFromText(dataSetEdit), true);
                break;
        }
    }

    @Override
    public void onControlAction(RkDeviceSpec deviceSpec) {
        // A null spec is the failure answer: the base shows its error.
        if (deviceSpec == null) {
            super.onControlAction(null);
            return;
        }

        this.deviceSpec = deviceSpec;

        // Stays at the download-failure text unless the spec carries a command map.
        String resultText = "ModelJson 다운로드 실패";

        if (deviceSpec.getCmdMap() != null) {
            RkLog.dumpLong("mDeviceSpec.getCmdMap() : " + deviceSpec.getCmdMap().toString());
            if(deviceSpec.getInfo() != null) {
                ((TextView)findViewById(R.id.tv_version)).setText(deviceSpec.getInfo().version);
            }

            // Old names are dropped so a repeated spec doesn't duplicate spinner entries.
            commandNames.clear();
            commandMap = deviceSpec.getCmdMap();
            for (Map.Entry<String, Object> entry : deviceSpec.getCmdMap().entrySet()) {
                commandNames.add(entry.getKey());
            }

            Collections.sort(commandNames, new CommandNameComparator());

            // The first sorted command fills the fields right away, so the screen shows values
            // before the user touches the spinner.
            selectedCommand = commandNames.get(0);
            Map<String, Object> commands = (Map<String, Object>) commandMap.get(commandNames.get(0));
            ctrlKeyEdit.setText((CharSequence) commands.get("ctrlKey"));
            commandEdit.setText((CharSequence) commands.get("command"));
            dataValueEdit.setText((CharSequence) commands.get("dataValue"));
            dataSetEdit.setText((CharSequence) commands.get("dataValue"));

            setupSpinner();

            resultText = "ModelJson 다운로드 성공";

        }

        showToastText(resultText);

        hideLoadingDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmd_test);

        this.actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE, "CMD TEST");

        this.ctrlKeyEdit = findViewById(R.id.et_ctrlkey);
        this.commandEdit = findViewById(R.id.et_command);
        this.dataValueEdit = findViewById(R.id.et_datavalue);
        this.dataSetEdit = findViewById(R.id.et_datasetlist);

        this.commandSpinner = findViewById(R.id.spinner);
        // Kept disabled until onControlAction has names to offer; setupSpinner turns it back on.
        commandSpinner.setEnabled(false);

        findViewById(R.id.btn_remove_ctrlkey).setOnClickListener(this);
        findViewById(R.id.btn_remove_command).setOnClickListener(this);
        findViewById(R.id.btn_remove_datavalue).setOnClickListener(this);
        findViewById(R.id.btn_remove_datasetlist).setOnClickListener(this);

        findViewById(R.id.btn_send).setOnClickListener(this);

        requestDeviceState(true);
    }

    @Override
    public void onResponseError(String idKey, Object transactionId, VolleyError errorData) {
        super.onResponseError(idKey, transactionId, errorData);

        // Closes the dialog sendCommand may have shown and toasts the text ErrorMessageUtils
        // builds from the request key and the Volley error.
        hideLoadingDialog();
        showToastText(ErrorMessageUtils.describeError(idKey, errorData));
    }

    @Override
    public void onResponseSuccess(String url, Object transactionId, Object responseData) {
        super.onResponseSuccess(url, transactionId, responseData);

        // The url is compared with the unformatted path templates, %s included, rather than a
        // concrete device path.
        if ("/service/devices/%s".equals(url)) {
            DeviceStatusData deviceStatus = (DeviceStatusData) responseData;
            String resultCode = deviceStatus.getResultCode();
            // The result code is compared but the outcome is not acted on.
            "0000".equals(resultCode);
        } else if ("/service/devices/%s/control-sync".equals(url)) {
            // The alert is titled with the current spinner selection and shows the reply's
            // toString; the loading dialog from sendCommand is closed after it.
            DialogFactory.createAlertDialog(CmdTestActivity.this, selectedCommand, responseData.toString()).show();

            hideLoadingDialog();
        }
    }

    @Override
    protected void onDeviceData(DeviceData data) {
        // Device data is only logged; its arrival just closes the loading dialog.
        RkLog.debug(TAG, "onDeviceStatus : " + data.toString());
        hideLoadingDialog();
    }
}
