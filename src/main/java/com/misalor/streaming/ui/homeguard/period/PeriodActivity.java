/*
 * Lets the user pick a home-guard cycle of 10 to 60 minutes on a narrowed time picker and sends it
 * to the device as a SetCycle command. The period item from the launching intent seeds the check
 * that keeps Save disabled for a zero or unchanged choice, and device state can replace that item.
 * Save sends CYCLE as "60" for hour 1, or as the picked tens of minutes otherwise. A successful
 * device result copies the picker into the item, returns it under "key_period_item" with RESULT_OK
 * and closes the screen. Network errors, an offline device or a lost MQTT connection hide the
 * loading dialog and show a dialog that closes the screen.
 */
package com.misalor.streaming.ui.homeguard.period;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.android.volley.VolleyError;
import com.misalor.streaming.R;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.mqtt.MqttListener;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.ResultData;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.ui.custom.CommandBottomButton;
import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;
import com.misalor.streaming.ui.homeguard.reservation.TimeItem;
import com.misalor.streaming.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class PeriodActivity extends DeviceControlActivity implements View.OnClickListener {
    private TimePicker timePicker;
    private CommandBottomButton saveButton;

    /**
     * Period being edited. It is read from the launching intent or created empty, and replaced
     * when device data carries a CYCLE. It is filled from the picker just before it is returned.
     * It is never null after onCreate, which updateSaveButton relies on.
     */
    private TimeItem periodItem;

    @Override
    public void onActionEvent(int eventId) {
        // Event 0 closes the screen and event 1 opens the guide page at index 1; other ids do
        // nothing.
        switch (eventId) {
            // back
            case 0:
                finish();
                break;
            // help
            case 1:
                Intent helpIntent = new Intent(this, GuideDetailActivity.class);
                helpIntent.putExtra("key_guide_index", 1);
                startActivity(helpIntent);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save: {
                // The spec arrives after the device state; until then a tap sends nothing.
                if (deviceSpec == null) {
                    break;
                }
                // Control key and command come from the device spec, and the params carry only
                // CYCLE. The SetCycle tag passed here is the case that onDeviceResult acts on.
                CmdData.Action action = deviceSpec.getCmdData().SetCycle;
                sendCommand(action.ctrlKey, action.command, null, mapToJson(buildCycleParams()), ControlCommand.SetCycle, true);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must exist first, since loadPeriodItem sets the picker and the Save button state.
        initViews();

        loadPeriodItem();
    }

    @SuppressWarnings("deprecation")
    private int getPickerHour() {
        // TimePicker's getters were renamed in API 23 (M), so older releases use getCurrentHour.
        // With the hour column narrowed in setupTimePicker, the result is 0 or 1.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? timePicker.getCurrentHour() : timePicker.getHour();
    }

    @SuppressWarnings("deprecation")
    private int getPickerMinute() {
        // The minute column holds indices 0 to 5 shown as 00 to 50, so the index is scaled by ten;
        // index 3 yields 30.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? timePicker.getCurrentMinute() : timePicker.getMinute()) * 10;
    }

    @SuppressWarnings("deprecation")
    private void setPickerHour(int hour) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
        } else {
            timePicker.setCurrentHour(hour);
        }
    }

    @SuppressWarnings("deprecation")
    private void setPickerMinute(int minute) {
        // Takes a column index, not minutes: 1 selects the "10" entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentMinute(minute);
        }
    }

    @Override
    public void onResponseSuccess(String reqUrl, Object tag, Object result) {
        super.onResponseSuccess(reqUrl, tag, result);

        // Only the synchronous control call is checked here. Any code other than "0000" counts as
        // a failed device result, which also resets the pending command, and the code is shown to
        // the user. On "0000" nothing happens here and the loading dialog stays up.
        if ("/service/devices/%s/control-sync".equals(reqUrl)) {
            ResultData resultData = (ControlData) result;
            if (!"0000".equals(resultData.getResultCode())) {
                onDeviceResult(false, null);
                showResultErrorDialog(resultData.getResultCode());
                hideLoadingDialog();
            }
        }
    }

    @Override
    public void onResponseError(String reqUrl, Object tag, VolleyError error) {
        super.onResponseError(reqUrl, tag, error);

        // A failed control call is reported as a failed device result so the pending command is
        // dropped. For every failing URL the loading dialog closes and a network error dialog is
        // shown.
        if ("/service/devices/%s/control-sync".equals(reqUrl)) {
            onDeviceResult(false, null);
        }

        hideLoadingDialog();
        showNetworkErrorDialog(error);
    }

    @Override
    protected void onDeviceData(DeviceData deviceData) {
        super.onDeviceData(deviceData);

        if (deviceOnline) {
            DeviceData.HomeMon homeMon = deviceData.getSnapshot().getHOME_MON();

            // An empty CYCLE keeps the current item. "60" builds an item with "1" as its second
            // argument, and any other value builds one with the cycle as its third. Save is then
            // re-checked against the picker's current time.
            if (!TextUtils.isEmpty(homeMon.CYCLE)) {
                periodItem = "60".equals(homeMon.CYCLE) ? new TimeItem("", "1", "", "") : new TimeItem("", "", homeMon.CYCLE, "");
                updateSaveButton(getPickerHour(), getPickerMinute());
            }
            sendRefreshBroadcast2(deviceData);
            hideLoadingDialog();
        } else {
            // Offline device: the dialog's action ends the screen whichever button is pressed.
            hideLoadingDialog();
            handleOffline();

            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int itemId, int buttonId, Object tag) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDeviceResult(boolean success, MqttMsgData deviceResult) {
        super.onDeviceResult(success, deviceResult);

        // Only a successful SetCycle reply closes the screen; a failure leaves the picker open for
        // another try. Every call then resets pendingCommand, so a later reply is not treated as a
        // SetCycle reply unless another save is sent.
        switch (pendingCommand) {
            case SetCycle: {
                if (success) {
                    // The item must take the picked values before it is put into the result
                    // intent.
                    applyPickedTime();

                    Intent data = new Intent();
                    data.putExtra("key_period_item", periodItem);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            }
        }

        pendingCommand = ControlCommand.NONE;
    }

    @Override
    public void onMessage(String type, MqttMsgData deviceResult) {
        super.onMessage(type, deviceResult);

        // A getAirQuality value of "false", in any letter case, is handled as the device going
        // offline. Otherwise a message with its flag set only hides the loading dialog.
        if ("false".equalsIgnoreCase(deviceResult.getAirQuality())) {
            hideLoadingDialog();
            handleOffline();

            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int itemId, int buttonId, Object tag) {
                    finish();
                }
            });
        } else if (deviceResult.isFlag()) {
            hideLoadingDialog();
        }
    }

    @Override
    public void onStateChanged(MqttListener.MqttConnectionState state, String deviceType) {
        super.onStateChanged(state, deviceType);

        // Both a failed connection and a lost one end the screen through the offline dialog. Other
        // states are handled only by the base class.
        if (state == MqttListener.MqttConnectionState.Fail || state == MqttListener.MqttConnectionState.ConnectionLost) {
            hideLoadingDialog();
            handleOffline();

            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int itemId, int buttonId, Object tag) {
                    finish();
                }
            });
        }
    }

    private Map<String, Object> buildCycleParams() {
        String hour = String.valueOf(getPickerHour());
        String min = String.valueOf(getPickerMinute());
        // Hour 1 always means 60 minutes, since the listener forces the minutes to 00 then.
        // Otherwise the tens value is sent: hour 0 with index 4 gives "40".
        String cycle = "1".equals(hour) ? "60" : min;
        Map<String, Object> params = new HashMap<>();
        params.put("CYCLE", cycle);
        return params;
    }

    private void applyPickedTime() {
        periodItem.HOUR = String.valueOf(getPickerHour());
        periodItem.MINUTE = String.valueOf(getPickerMinute());
    }

    private void loadPeriodItem() {
        Intent intent = getIntent();

        if (intent != null) {
            periodItem = intent.getParcelableExtra("key_period_item");
        }

        if (periodItem == null) {
            periodItem = new TimeItem();
        }

        // The picker starts at 0:10 whatever the incoming item holds. The item is used only to
        // disable Save when the pick matches it.
        setPickerHour(0);
        setPickerMinute(1);
        updateSaveButton(getPickerHour(), getPickerMinute());
    }

    private void setupTimePicker() {
        timePicker = findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Hour 1 allows only 1:00, so the minute column is reset to index 0.
                if (hourOfDay == 1) {
                    setPickerMinute(0);
                }
                // The listener reports the column index, so it is scaled to minutes before the
                // check.
                updateSaveButton(hourOfDay, minute * 10);
            }
        });

        // The spinner's internal hour and minute NumberPickers are looked up by their framework
        // ids. If either is missing or is not a NumberPicker, that column keeps its stock range.
        View hour = timePicker.findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"));
        View minute = timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));

        // Restricts hours to 0 and 1. Turning off state saving stops a restored value from landing
        // outside this range.
        if (hour != null && hour instanceof NumberPicker) {
            String[] nums = new String[2];
            for (int i = 0; i < nums.length; i++)
                nums[i] = String.format("%d", i);
            NumberPicker numberPicker = (NumberPicker) hour;
            numberPicker.setSaveFromParentEnabled(false);
            numberPicker.setSaveEnabled(false);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(1);
            numberPicker.setDisplayedValues(nums);
            numberPicker.setValue(0);
        }

        if (minute != null && minute instanceof NumberPicker) {
            // Six entries: index 0 is shown as "00" and indices 1 to 5 as "10" to "50", while the
            // stored value stays the index.
            String[] nums = new String[6];
            for (int i = 0; i < nums.length; i++)
                if (i == 0)
                    nums[i] = String.format("%d%d", i, i);
                else
                    nums[i] = String.format("%d", i * 10);
            NumberPicker numberPicker = (NumberPicker) minute;
            numberPicker.setSaveFromParentEnabled(false);
            numberPicker.setSaveEnabled(false);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(5);
            numberPicker.setDisplayedValues(nums);
            numberPicker.setValue(0);
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_period);

        actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE_HELP, AppUtils.getLocalizedString(getApplicationContext(), "rk_term_homeguard_time_w"));

        setupTimePicker();

        saveButton = findViewById(R.id.btn_save);
        // Save stays disabled until updateSaveButton finds a nonzero time that differs from the
        // item.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(this);
    }

    private void updateSaveButton(int hour, int minute) {
        // Hour and minute arrive as real minutes, for example 0 and 30. Save is disabled for 0:00
        // and whenever periodItem.isComparePeriodTime reports a match with the picked time.
        boolean enabled = !(hour == 0 && minute == 0) && !periodItem.isComparePeriodTime(hour, minute);
        saveButton.setEnabled(enabled);
    }
}
