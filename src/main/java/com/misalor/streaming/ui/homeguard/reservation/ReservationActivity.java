/*
 * Edits one reservation and sends it to the device. The screen has a TimePicker whose minute
 * column shows twelve five-minute steps, and seven day check boxes indexed 0 (Sunday) to 6
 * (Saturday). The save button is enabled only while the picker or the days differ from the held
 * reservation. On save, fillReservation copies the UI into the reservation and sendCommand sends
 * it. After a successful device result, pendingSave lets a matching TimeItem return the result
 * early, and a 15-second timer returns it anyway. Connection failure, offline data and a missing
 * device spec all show the offline dialog and then finish.
 */
package com.misalor.streaming.ui.homeguard.reservation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.databinding.DataBindingUtil;

import com.android.volley.VolleyError;
import com.misalor.streaming.R;
import com.misalor.streaming.binding.ReservationBaseBinding;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.mqtt.MqttListener;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.cmd.RkDeviceSpec;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;
import com.misalor.streaming.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReservationActivity extends DeviceControlActivity implements View.OnClickListener {
    private TimePicker timePicker;
    /**
     * The hour, minute and am/pm NumberPickers live inside timePicker and are found through
     * platform view ids. hourPicker and minutePicker are only assigned inside the setup methods.
     */
    NumberPicker hourPicker;
    NumberPicker minutePicker;
    NumberPicker amPmPicker;

    private Button okButton;
    /**
     * The list order is Sunday to Saturday, and that position is the index passed to
     * reservation.getDayFromIndex and compared with getDayIndexList.
     */
    private List<CheckBox> dayCheckBoxes = new ArrayList<>();
    /**
     * Starts as an empty TimeItem. It is replaced by the intent extra or the device snapshot, and
     * overwritten in place by fillReservation before sending.
     */
    private TimeItem reservation = new TimeItem();

    /**
     * Set only after a successful SetHomeGuardReserveInfo device result. Until then,
     * onTimeItemReceived ignores incoming items.
     */
    private boolean pendingSave;

    private int getPickerHour() {
        // getHour does not exist before API 23, so older releases use the deprecated
        // getCurrentHour.
        if (Build.VERSION.SDK_INT < 23){
            return timePicker.getCurrentHour();
        }
        return timePicker.getHour();
    }

    // the minute picker is shown in 5-minute steps
    private int getPickerMinute() {
        int minute;
        if (Build.VERSION.SDK_INT < 23){
            minute = timePicker.getCurrentMinute();
        }
        else {
            minute = timePicker.getMinute();
        }
        // The picker value is a step index from 0 to 11, so index 7 gives 35 minutes.
        return (minute * 5);
    }

    /**
     * Joins the codes of the checked boxes in index order with commas. For example, Monday and
     * Wednesday checked gives getDayFromIndex(1) + "," + getDayFromIndex(3). With no box checked
     * the result is "ONCE".
     */
    private String buildDaysString() {
        String daysString = "";
        for (int i = 0; i < dayCheckBoxes.size(); i++) {
            if (dayCheckBoxes.get(i).isChecked()) {
                String code = reservation.getDayFromIndex(i);
                // The first code gets no leading comma, and each later one is prefixed with ",".
                daysString += TextUtils.isEmpty(daysString) ? code : "," + code;
            }
        }
        return daysString.isEmpty() ? "ONCE" : daysString;
    }

    private void setupDayCheckBoxes() {
        // The add order fixes each box's index, so reordering these lines changes which day each
        // box sends.
        dayCheckBoxes.add((CheckBox) findViewById(R.id.cb_sunday));
        dayCheckBoxes.add((CheckBox) findViewById(R.id.cb_monday));
        dayCheckBoxes.add((CheckBox) findViewById(R.id.cb_tuesday));
        dayCheckBoxes.add((CheckBox) findViewById(R.id.cb_wednesday));
        dayCheckBoxes.add((CheckBox) findViewById(R.id.cb_thursday));
        dayCheckBoxes.add((CheckBox) findViewById(R.id.cb_friday));
        dayCheckBoxes.add((CheckBox) findViewById(R.id.cb_saturday));


        for (CheckBox checkBox : dayCheckBoxes) {
            // Clears the class name and the checkable flag, then appends a localized "button" word
            // and the current selected or not-selected word to the content description. The spoken
            // text therefore carries the state itself.
            checkBox.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View hostView, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(hostView, info);
                    info.setClassName("");
                    info.setCheckable(false);
                    String contentDescription = info.getContentDescription() + ", " + AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_button") + ", ";
                    if (checkBox.isChecked())
                        contentDescription += AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_selected");
                    else
                        contentDescription += AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_not_selected");
                    info.setContentDescription(contentDescription);
                }
            });
            // CompoundButton toggles its checked state before the click listener runs, so
            // updateOkButton already sees the new day selection.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateOkButton();
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked days are drawn bold, and each change is announced with the matching
                    // localized selected or not-selected string.
                    checkBox.setTypeface(checkBox.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    checkBox.announceForAccessibility(AppUtils.getLocalizedString(getApplicationContext(),
                            checkBox.isChecked() ?
                                    "rk_accessibility_selected" : "rk_accessibility_not_selected"));
                }
            });
        }
    }

    private void loadReservationFromIntent() {
        // A null extra passes through harmlessly, because applyReservation ignores null.
        if (getIntent() != null) {
            applyReservation((TimeItem) getIntent().getParcelableExtra("key_reservation_item"));
        }
    }

    /**
     * Delivers delayed spoken value announcements. Each picker change removes any queued message
     * first, so only the last value within 200 ms is read out.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String msgStr = (String) msg.obj;
            showAccessibilityToast(msgStr);
        }
    };

    private void setupHourPicker()
    {
        // Finds the platform's internal hour spinner by the system id "hour", then widens it and
        // adds a right margin.
        View hourView = timePicker.findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"));
        hourPicker = (NumberPicker) hourView;

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)hourPicker.getLayoutParams();
        lp.width = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dimen_63dp);
        lp.rightMargin = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dimen_32dp);
        hourPicker.setLayoutParams(lp);

        amPmPicker = timePicker.findViewById(Resources.getSystem().getIdentifier("amPm", "id",
                "android"));
        lp = (ViewGroup.MarginLayoutParams)amPmPicker.getLayoutParams();
        lp.width = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dimen_100dp);
        // For a language code containing "ko" the 20dp gap goes on the right of the am/pm column,
        // otherwise on its left.
        if (AppPrefs.getInstance().getLanguageCode().contains("ko")) {
            lp.rightMargin = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
        } else {
            lp.leftMargin = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
        }
        amPmPicker.setLayoutParams(lp);

        if (hourView != null && hourView instanceof NumberPicker) {
            // In 12-hour mode the hour spinner is pinned to 1..12 with labels "1" to "12".
            // Disabling state saving keeps a restore from overwriting this range.
            if (!timePicker.is24HourView()) {
                final String[] pickerVals = new String[12];
                for (int i = 0; i < pickerVals.length; i++) {
                    pickerVals[i] = String.format("%d", i + 1);
                }
                hourPicker.setSaveFromParentEnabled(false);
                hourPicker.setSaveEnabled(false);
                hourPicker.setMinValue(1);
                hourPicker.setMaxValue(12);
                hourPicker.setDisplayedValues(pickerVals);
            }

            hourPicker.setAccessibilityDelegate(new View.AccessibilityDelegate() {

                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        // Keeps only the digits of the focused item's text and round-trips them
                        // through parseInt, which drops leading zeros, so "05" becomes "5".
                        String content = Integer.toString(Integer.parseInt(event.getText().toString().replaceAll("[^0-9]","")));
                        final String hours = content;
                        // The announcement is posted 100 ms later on a new Handler. Returning true
                        // lets the original focus event continue to be sent.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                String announce = hours + AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_picker_hours");
                                timePicker.announceForAccessibility(announce);
                            }
                        }, 100);
                    }
                    return true;
                }
            });

            hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    updateOkButton();

                    // Drops any queued announcement before sending the new one, so fast scrolling
                    // produces one announcement.
                    uiHandler.removeCallbacksAndMessages(null);
                    Message msg = new Message();
                    // For the hour spinner newVal is the hour as displayed, for example 3 in
                    // 12-hour mode.
                    msg.obj = Integer.toString(newVal) + AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_picker_hours");
                    uiHandler.sendMessageDelayed(msg, 200);
                }
            });
        }
    }

    /**
     * Replaces the platform minute column with twelve entries labelled "00", "05" through "55".
     * The spinner value is the step index that getPickerMinute multiplies by five.
     */
    private void setupMinutePicker() {
        View minuteView = timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));

        if (minuteView != null && minuteView instanceof NumberPicker) {
            final String[] pickerVals = new String[12];
            for (int i = 0; i < pickerVals.length; i++) {
                int minute = i * 5;
                if (minute == 0) {
                    // For 0 the pattern prints the digit twice, giving "00".
                    pickerVals[i] = String.format("%d%d", minute, minute);
                }
                else {
                    // Only 5 falls in this branch, and it gets a leading zero as "05".
                    if (minute < 10) {
                        pickerVals[i] = String.format("0%d", minute);
                    }
                    else {
                        pickerVals[i] = String.format("%d", minute);
                    }
                }

            }
            minutePicker = (NumberPicker) minuteView;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)minutePicker.getLayoutParams();
            lp.width = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dimen_63dp);
            minutePicker.setLayoutParams(lp);

            // State saving is disabled so a restore does not push a 0..59 minute value into this
            // 0..11 range.
            minutePicker.setSaveFromParentEnabled(false);
            minutePicker.setSaveEnabled(false);
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(11);
            minutePicker.setDisplayedValues(pickerVals);
            minutePicker.setValue((int)(Calendar.getInstance().get(Calendar.MINUTE) / 5 + 1));

            minutePicker.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        // Same digit extraction as the hour spinner, so the label "05" is spoken
                        // as "5".
                        String content = Integer.toString(Integer.parseInt(event.getText().toString().replaceAll("[^0-9]","")));
                        final String minutes = content;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String announce = minutes + AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_picker_minutes");
                                timePicker.announceForAccessibility(announce);
                            }
                        }, 100);
                    }
                    return true;
                }
            });

            minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    updateOkButton();
                    uiHandler.removeCallbacksAndMessages(null);

                    Message msg = new Message();
                    // Uses getPickerMinute instead of newVal so the real minute is spoken: index 3
                    // is announced as 15.
                    msg.obj = Integer.toString(getPickerMinute()) + AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_picker_minutes");
                    uiHandler.sendMessageDelayed(msg, 200);
                }
            });
        }
    }

    private void setupTimePicker() {
        timePicker = findViewById(R.id.timePicker);
        if (timePicker != null) {
            // The 24-hour mode must be set before setupHourPicker, because that method reads
            // is24HourView to decide whether to relabel hours 1..12.
            timePicker.setIs24HourView(DateFormat.is24HourFormat(this)
                    ? Boolean.TRUE
                    : Boolean.FALSE);
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    updateOkButton();
                }
            });
            setupHourPicker();
            setupMinutePicker();

            // hide divider
            View dividerView = timePicker.findViewById(Resources.getSystem().getIdentifier("divider", "id", "android"));
            dividerView.setVisibility(View.GONE);
        }
    }

    /**
     * The data-binding layout must be inflated first, because setupTimePicker and
     * setupDayCheckBoxes look their views up by id. Save starts disabled until the UI differs from
     * the reservation.
     */
    private void initViews() {
        ReservationBaseBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_reservation);
        binding.setActivity(this);

        setTitle(AppUtils.getLocalizedString(this, "rk_title_homeguard_reservation_ui20_w"));
        actionBar.setModeWithTitle(ActionBarView.ActionBarMode.TITLE_HELP, AppUtils.getLocalizedString(getApplicationContext(), "rk_title_homeguard_reservation_ui20_w"));
        setupTimePicker();
        setupDayCheckBoxes();

        okButton = binding.saveButton;
        okButton.setOnClickListener(this);
        okButton.setEnabled(false);
        binding.cancelButton.setOnClickListener(this);
    }

    /**
     * True only when, for every box, being checked matches its index being in the reservation's
     * day list. An empty box list returns false.
     */
    private boolean daysMatchReservation() {
        ArrayList<Integer> dayIndexList = reservation.getDayIndexList();
        for (int i = 0; i < dayCheckBoxes.size(); i++) {
            if (dayCheckBoxes.get(i).isChecked()) {
                if (!dayIndexList.contains(i)) {
                    return false;
                }
            } else {
                if (dayIndexList.contains(i)) {
                    return false;
                }
            }
        }
        return !dayCheckBoxes.isEmpty();
    }

    /**
     * A reservation that is not set never counts as unchanged, so save stays enabled and back asks
     * to discard. HOUR and MINUTE are parsed to drop leading zeros: "09" and "05" match picker
     * values 9 and 5.
     */
    private boolean isReservationUnchanged() {
        boolean ret = false;
        if (reservation.isSet()) {
            String hour = String.valueOf(Integer.parseInt(reservation.HOUR));
            String minute = String.valueOf(Integer.parseInt(reservation.MINUTE));
            if (hour.equals(String.valueOf(getPickerHour())) && minute.equals(String.valueOf(getPickerMinute())) && daysMatchReservation()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Hands the reservation back under the same key the intent used to pass it in, then closes the
     * screen.
     */
    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("key_reservation_item", reservation);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Marks the reservation ON and copies the UI into it. Hour and minute are stored unpadded,
     * except that minute 0 becomes "00"; for example 7:05 is stored as "7" and "5".
     */
    private void fillReservation() {
        reservation.SET = "ON";
        reservation.HOUR = String.valueOf(getPickerHour());
        if (getPickerMinute() == 0) {
            reservation.MINUTE = "00";
        } else {
            reservation.MINUTE = String.valueOf(getPickerMinute());
        }

        reservation.DAY = buildDaysString();
    }

    private void updateOkButton() {
        // Re-evaluated after every picker, box or reservation change.
        if (reservation != null) {
            okButton.setEnabled(!isReservationUnchanged());
        }
    }

    /**
     * Adopts the given item as the held reservation. The stored minute maps to a step index, so 37
     * gives step 7, shown as 35. Stored days are checked, but boxes that are already checked are
     * left as they are.
     */
    private void applyReservation(TimeItem myReservation) {
        if (myReservation != null) {
            reservation = myReservation;
            if (!reservation.isEmptyTime()) {
                if (Build.VERSION.SDK_INT >= 23){
                    timePicker.setHour(reservation.getHour());
                    timePicker.setMinute((int)(reservation.getMin() / 5));
                }
                else {
                    timePicker.setCurrentHour(reservation.getHour());
                    timePicker.setCurrentMinute((int)(reservation.getMin() / 5));
                }

            }
            if (!reservation.isEmptyDay()) {
                for (int i : reservation.getDayIndexList()) {
                    dayCheckBoxes.get(i).setChecked(true);
                }
            }
            updateOkButton();
        }
    }

    private void showDiscardDialog(DialogActionListener listener) {
        Dialog dialog = DialogFactory.createCustomButtonDialog(
                this,
                null,
                AppUtils.getLocalizedString(getApplicationContext(), "RK_UX30_POP_DISCARD_CHANGE_S"),
                AppUtils.getLocalizedString(getApplicationContext(), "rk_pop_discard_answer_cancel_ui20_s"),
                AppUtils.getLocalizedString(getApplicationContext(), "rk_pop_discard_answer_discard_ui20_s"),
                listener,
                true
        );
        dialog.show();
    }

    @Override
    protected void onTimeItemReceived(TimeItem data) {
        // Returns as soon as the device reports a TimeItem whose text form equals the reservation
        // just sent, without waiting for the timer.
        if (pendingSave && reservation.toString().equals(data.toString())) {
            returnResult();
        }
    }

    @Override
    protected void onDeviceResult(boolean result, MqttMsgData data) {
        super.onDeviceResult(result, data);
        // On a successful save command it sets pendingSave and schedules returnResult after 15
        // seconds, in case no matching TimeItem arrives. Every other command or failure only falls
        // through.
        switch (pendingCommand) {
            case SetHomeGuardReserveInfo:
                if (result) {
                    pendingSave = true;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            returnResult();
                        }
                    }, 15000);
                }
                break;
            default:
                break;
        }
        // Cleared after every result so a later response is not attributed to this command again.
        pendingCommand = ControlCommand.NONE;
    }

    @Override
    public void onStateChanged(MqttListener.MqttConnectionState state, String context) {
        super.onStateChanged(state, context);
        // A failed or lost MQTT connection hides loading, runs offline handling and shows the
        // offline dialog. Any dialog action finishes the activity.
        if (state == MqttListener.MqttConnectionState.Fail || state == MqttListener.MqttConnectionState.ConnectionLost) {
            hideLoadingDialog();
            handleOffline();
            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int id, int action, Object data) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onActionEvent(int eventId) {
        // Event 0 behaves like the back key. Event 1 opens GuideDetailActivity with guide index 1.
        switch (eventId) {
            case 0:
                onBackPressed();
                break;

            case 1:
                final Intent intent = new Intent(this, GuideDetailActivity.class);
                intent.putExtra("key_guide_index", 1);
                startActivity(intent);
                break;

        }
    }

    @Override
    public void onMessage(String topic, MqttMsgData data) {
        super.onMessage(topic, data);
        // An online value of "false" is the device going offline.
        if ("false".equalsIgnoreCase(data.getAirQuality())){
            // The same offline sequence as a lost connection: hide loading, handle offline, then
            // finish from the dialog.
            hideLoadingDialog();
            handleOffline();
            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int id, int action, Object data) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes, the discard dialog finishes the screen only when the action equals
        // 3. Any other action keeps the user on the screen.
        if (!isReservationUnchanged()) {
            showDiscardDialog(new DialogActionListener() {
                @Override
                public void onDialogAction(int id, int action, Object data) {
                    if (action == 3) {
                        finish();
                    }
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_btn:
                // fillReservation runs first, so the JSON sent below comes from the reservation's
                // map after the UI has been copied in.
                fillReservation();
                if (deviceSpec != null) {
                    CmdData.Action action = deviceSpec.getCmdData().SetHomeGuardReserveInfo;

                    // Tagged SetHomeGuardReserveInfo so that onDeviceResult can recognise the
                    // reply.
                    sendCommand(action.ctrlKey,
                            action.command,
                            null,
                            mapToJson(reservation.getReservationSetMap()),
                            ControlCommand.SetHomeGuardReserveInfo, true);
                }
                else {
                    // Without a device spec nothing can be sent, so the offline dialog is shown
                    // instead.
                    hideLoadingDialog();
                    handleOffline();
                    showResultCodeDialog("offline", new DialogActionListener() {
                        @Override
                        public void onDialogAction(int id, int action, Object data) {
                            finish();
                        }
                    });
                }

                break;

            case R.id.cancel_btn:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onControlAction(RkDeviceSpec deviceSpec) {
        // The device spec is now available, so the loading dialog opened for it is dismissed.
        super.onControlAction(deviceSpec);
        hideLoadingDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must precede loadReservationFromIntent, because applyReservation sets
        // timePicker, the check boxes and okButton.
        super.onCreate(savedInstanceState);
        initViews();
        loadReservationFromIntent();
    }

    @Override
    public void onResponseError(String key, Object data, VolleyError err) {
        super.onResponseError(key, data, err);
        // An error on the control-sync request is routed as a failed device result, which also
        // clears pendingCommand.
        if ("/service/devices/%s/control-sync".equals(key)){
            onDeviceResult(false, null);
        }
        showNetworkErrorDialog(err);
        hideLoadingDialog();
    }

    @Override
    public void onResponseSuccess(String key, Object data, Object response) {
        super.onResponseSuccess(key, data, response);
        if ("/service/devices/%s/control-sync".equals(key)) {
            ControlData result = (ControlData) response;
            // HTTP success with any result code other than "0000" is handled as a failed device
            // result. A "0000" code does nothing here, and completion arrives later through
            // onDeviceResult.
            if (!"0000".equals(result.getResultCode())){
                onDeviceResult(false, null);
                showResultErrorDialog(result.getResultCode());
                hideLoadingDialog();
            }
        }
    }

    @Override
    protected void onDeviceData(DeviceData deviceData) {
        super.onDeviceData(deviceData);
        // When online, a snapshot reservation with a time replaces the held one and the save
        // button is re-evaluated against it. The pickers are not moved, and the refresh broadcast
        // is still sent. When offline, the offline dialog path runs.
        if (deviceOnline) {
            DeviceData.HomeMon homeMon = deviceData.getSnapshot().getHOME_MON();
            if (!homeMon.RESERVATION.isEmptyTime()){
                reservation = homeMon.RESERVATION;
                updateOkButton();
            }
            sendRefreshBroadcast2(deviceData);
        }
        else {
            hideLoadingDialog();
            handleOffline();
            showResultCodeDialog("offline", new DialogActionListener() {
                @Override
                public void onDialogAction(int id, int action, Object data) {
                    finish();
                }
            });
        }
    }
}
