/*
 * Shows a robot's home-guard monitoring state and lets the user start or stop it, set its
 * location, reservation and period, and open related screens. State comes from full device
 * snapshots (onDeviceData) and pushed messages (onMessage); both store robotState and batteryLevel
 * and go through setControlState2, which maps the state string to title and subtitle text, the
 * power button's look and enabled flag, reservation and location controls, a spoken announcement,
 * and the two elapsed-time timers. Cleaning and detecting states send time requests whose replies,
 * parsed in onResponseSuccess, restart a one-second timer. User actions send commands recorded by
 * the base class as pendingCommand, and onDeviceResult or onResponseError undo the disabled
 * controls when one fails. Reservation and period screens return their edited items through
 * onActivityResult.
 */
package com.misalor.streaming.ui.homeguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.android.volley.VolleyError;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.binding.HomeGuardBinding;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.bottomsheet.ListBottomSheet;
import com.misalor.streaming.bottomsheet.SheetItem;
import com.misalor.streaming.bottomsheet.SheetListAdapter;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.cmd.RkDeviceSpec;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.DeviceStatusData;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.ui.base.UpdateChecker;
import com.misalor.streaming.ui.homeguard.guide.GuideListActivity;
import com.misalor.streaming.ui.homeguard.location.IsSetItem;
import com.misalor.streaming.ui.homeguard.location.SetLocationActivity;
import com.misalor.streaming.ui.homeguard.map.HomeTailorActivity;
import com.misalor.streaming.ui.homeguard.period.PeriodActivity;
import com.misalor.streaming.ui.homeguard.photo.PhotoListActivity;
import com.misalor.streaming.ui.homeguard.push.SelectPushTypeActivity;
import com.misalor.streaming.ui.homeguard.reservation.ReservationActivity;
import com.misalor.streaming.ui.homeguard.reservation.TimeItem;
import com.misalor.streaming.ui.opensource.OpenSourceActivity;
import com.misalor.streaming.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeGuardActivity extends DeviceControlActivity implements View.OnClickListener {
	private static final String	TAG8	= HomeGuardActivity.class.getSimpleName();
	
	private View		controlLayout;
	private TextView	controlTitle;
	private TextView	controlTimeDesc;
	private TextView	controlSubDesc;
	
	private View		powerButton, switchLayout, locationLayout, reservationLayout, photoLayout;
	private TextView	powerDesc, locationDesc, reservationDesc, periodDesc;
	private Switch		reservationSwitch;

	/**
	 * Last state string from a snapshot or a pushed message; setControlState2 renders it and
	 * onClick chooses the power, location and switch actions from it.
	 */
	private String robotState;
	/**
	 * Set from each device snapshot and read only in the SLEEP branch, where the value "W" picks
	 * which title and subtitle pair is shown.
	 */
	private String deviceState;
	/**
	 * Kept as received; parsed as an integer only in the CHARGING branch. A message without a
	 * battery value leaves the previous one.
	 */
	private String	batteryLevel;
	private TimeItem		periodItem, reservationItem;
	/**
	 * hasPremiumAccess is only set by the bypass setting and picks the screen opened from the
	 * unset-position popup. reservationPending is true from a switch tap until an incoming
	 * reservation item's isSet matches the switch.
	 */
	private boolean hasPremiumAccess, isLocated, reservationPending;

	/**
	 * Each counter is incremented on its Timer thread and read in a posted UI runnable; stopping a
	 * timer also resets its counter to 0.
	 */
	private Timer homeGuardTimer, cleanTimer;
	private int	homeGuardElapsed, cleanElapsed;
	/**
	 * True when the launching intent's "key_start_type" extra is "HG"; cleared after the one
	 * update check in onResume or by any returning child screen in onActivityResult.
	 */
	private boolean		startedFromHomeGuardIntent;
	/**
	 * Key of the last spoken status; starts empty so the first status is always announced.
	 */
	private String	lastAnnouncement = "";

	/**
	 * Speaks the args joined by ", " unless the key matches the previous one, so repeated updates
	 * in the same state stay silent. Example: STANDBY, STANDBY, CHARGING speaks twice. An empty
	 * key is never treated as a repeat, because the isEmpty check skips the early return.
	 */
	private void announceStatus(String key, String... args) {
		if (!TextUtils.isEmpty(lastAnnouncement) && lastAnnouncement.equals(key)) {
			return;
		}
		lastAnnouncement = key;
		String message = TextUtils.join(", ", args);
		controlLayout.announceForAccessibility(message);
	}

	/**
	 * setOn true shows the start background and label, false the stop ones; only the
	 * MONITORING_MOVING and MONITORING_DETECTING branches pass false. The null checks let it run
	 * before or without the views being found.
	 */
	private void updatePowerButton(boolean setOn) {
		if (powerButton != null) {
			powerButton.setBackgroundResource(
					setOn ? R.drawable.sel_btn_robot_streaming_start : R.drawable.sel_btn_robot_streaming_stop);
			powerButton.setContentDescription(
					AppUtils.getLocalizedString(getApplicationContext(), setOn ? "rk_button_control_starthomeguard_w" : "rk_button_home_endhomeguard_w"));
		}
		if (powerDesc != null) {
			powerDesc.setText(
					AppUtils.getLocalizedString(getApplicationContext(), setOn ? "@rk_button_control_starthomeguard_w" : "@rk_button_home_endhomeguard_w"));
		}
	}

	/**
	 * Hours are not wrapped at 24. Example: 3725 gives "01:02:05", 90000 gives "25:00:00".
	 */
	private String formatTime(int totalSeconds) {
		return String.format("%02d:%02d:%02d", totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60);
	}

	/**
	 * Asks the base class for fresh device state; called from onCreate and again on each
	 * non-paused onResume.
	 */
	private void requestDeviceStatus3() {
		requestDeviceState(true);
	}
	
	/**
	 * The layout is bound through data binding, yet views are still looked up by id into fields.
	 * Every field used by setLocationEnabled, updatePowerButton and the click handlers must be
	 * found before those are called at the end.
	 */
	private void initViews() {
		HomeGuardBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_home_guard);
		binding.setActivity(this);

		// Actions from this bar arrive in onActionEvent, which handles ids 0, 1 and 2.
		actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE_MORE_HELP, AppUtils.getLocalizedString(this, "RK_TITLE_HOMEGUARD_W"));
		
		// Control
		controlLayout = findViewById(R.id.control_layout);
		controlTitle = findViewById(R.id.tv_control_title);
		controlTimeDesc = findViewById(R.id.tv_control_desc_time);
		controlSubDesc = findViewById(R.id.tv_control_desc_sub);
		
		powerButton = findViewById(R.id.iv_power);
		powerDesc = findViewById(R.id.tv_power_desc);
		updatePowerButton(true);

		locationLayout = findViewById(R.id.v_location);
		locationDesc = findViewById(R.id.tv_location_desc);

		reservationLayout = findViewById(R.id.v_reservation);
		reservationDesc = findViewById(R.id.tv_reservation_desc);

		reservationSwitch = findViewById(R.id.cb_reservation);
		switchLayout = findViewById(R.id.switch_layout);
		// Read by screen readers as "on or off, reservation title, switch"; the listener below
		// rebuilds it whenever the checked state changes.
		switchLayout
				.setContentDescription(
						AppUtils.getLocalizedString(getApplicationContext(), reservationSwitch.isChecked() ? "rk_accessibility_switch_on" : "rk_accessibility_switch_off")
								+ ", " + AppUtils
								.getLocalizedString(getApplicationContext(), "rk_title_homeguard_reservation_w") + ", " + AppUtils
								.getLocalizedString(getApplicationContext(), "rk_accessibility_switch"));
		// Also fires for programmatic setChecked calls that change the state, such as the sync in
		// updateReservationDesc and the revert in onDeviceResult, so those changes are announced
		// too.
		reservationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				reservationSwitch.announceForAccessibility(
						isChecked ? AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_switch_on") : AppUtils
								.getLocalizedString(getApplicationContext(), "rk_accessibility_switch_off"));
				switchLayout
						.setContentDescription(
								(isChecked ? AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_switch_on") : AppUtils
										.getLocalizedString(getApplicationContext(), "rk_accessibility_switch_off")) + ", " + AppUtils
										.getLocalizedString(getApplicationContext(), "rk_title_homeguard_reservation_w") + ", " + AppUtils
										.getLocalizedString(getApplicationContext(), "rk_accessibility_switch"));
			}
		});

		photoLayout = findViewById(R.id.v_photo);
		periodDesc = findViewById(R.id.tv_period_desc);

		// Power controls stay disabled until a state branch in setControlState2 enables them.
		powerButton.setEnabled(false);
		powerDesc.setEnabled(false);

		// All click targets share onClick; the period and push rows are not kept in fields because
		// nothing else touches them.
		powerButton.setOnClickListener(this);
		locationLayout.setOnClickListener(this);
		reservationLayout.setOnClickListener(this);
		switchLayout.setOnClickListener(this);
		photoLayout.setOnClickListener(this);
		findViewById(R.id.v_period).setOnClickListener(this);
		findViewById(R.id.v_select_push).setOnClickListener(this);
		
		// With AppConfig.locationEnabled set, this call enables the location and reservation
		// controls instead of disabling them.
		setLocationEnabled(false);
	}
	
	/**
	 * Same device command as requestCleanWorkingTime; only the ControlCommand differs, and
	 * onResponseSuccess uses it to start the clean timer frozen instead of ticking.
	 */
	private void requestCleanPauseTime() {
		sendControlCommand(deviceSpec.getCmdData().GetCleanTime, ControlCommand.GetCleanPauseTime, false);
	}
	
	/**
	 * The reply, handled under "GetCleanWorkingTime" in onResponseSuccess, restarts the clean
	 * timer from the device's count and lets it tick.
	 */
	private void requestCleanWorkingTime() {
		sendControlCommand(deviceSpec.getCmdData().GetCleanTime, ControlCommand.GetCleanWorkingTime, false);
	}
	
	/**
	 * The reply's HG_CLEAN_TIME restarts the home-guard timer in onResponseSuccess.
	 */
	private void requestHomeGuardTime() {
		sendControlCommand(deviceSpec.getCmdData().GetHomeGuardTime, ControlCommand.GetHomeGuardTime,
				false);
	}

	/**
	 * Returns with the UI unchanged unless deviceSpec and its State and Emergency option maps
	 * exist. Reservation controls are first set from isLocated, then one branch per state group
	 * sets texts, buttons and the announcement, an error block may overwrite the title and
	 * subtitle, and the last two blocks stop any timer whose state no longer applies. Each call in
	 * a cleaning, paused or detecting state sends a new time request.
	 */
	private void setControlState2(String state) {
		RkLog.debug(TAG8, "setControlState() state : " + state + " , mDeviceSpec : " + deviceSpec);
		if (deviceSpec == null) {
			return;
		}

		if( deviceSpec.getValue() == null ||
				deviceSpec.getValue().State == null || deviceSpec.getValue().Emergency == null ){
			return;
		}

		// Localized label for the state from the spec's State options; stays empty when the spec
		// has no entry for this state.
		String robotNickState = "";
		if( null != deviceSpec.getValue().State)
		{
			String rkState = deviceSpec.getValue().State.option.get(state);
			if (!TextUtils.isEmpty(rkState)) {
				robotNickState = AppUtils.getLocalizedString(this, rkState);
			}
		}

		// This baseline is applied first; several branches below disable the reservation controls
		// again for states that block it.
		if( isLocated )
		{
			reservationLayout.setEnabled(true);

			if( null != reservationItem )
			{
				String desc = reservationItem.getSettingDesc(this);
				String accDesc = reservationItem.getAccessibilitySettingDesc(this);
				if (!TextUtils.isEmpty(desc)) {
					reservationDesc.setText(desc);
					reservationDesc.setContentDescription(accDesc);
				}
			}

			reservationSwitch.setEnabled(true);
			switchLayout.setSoundEffectsEnabled(true);
		}
		else
		{
			reservationLayout.setEnabled(false);
			reservationDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "rk_term_set_home_guard_location_s"));
			reservationDesc.setContentDescription(AppUtils.getLocalizedString(getApplicationContext(), "rk_term_set_home_guard_location_s"));
			reservationSwitch.setEnabled(false);
			switchLayout.setSoundEffectsEnabled(false);
		}

		// Standby is the state from which a tap on the power button offers to send the robot home.
		if ("STANDBY".equals(state)) {// 대기
			controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_READY_W"));
			controlTitle.setVisibility(View.VISIBLE);
			controlTimeDesc.setVisibility(View.GONE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_TRY_RUNNING_ROBOT_CLEANER_MESSAGE"));

			powerButton.setEnabled(true);
			powerDesc.setEnabled(true);
			setLocationEnabled(true);

			updatePowerButton(true);
			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		} else if ("RECOVERY_WORKING".equals(state)
				|| "BACKMOVING_JOY".equals(state) || "BACKMOVING_INIT".equals(state)
				|| "MONITORING".equals(state) || "INITAILIZING".equals(state)
				|| "RECOVERY_WORKING".equals(state)) {// 준비중
			controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_PREPARE_W"));
			controlTitle.setVisibility(View.VISIBLE);

			// The state's own label replaces the prepare title set just above, so the title is
			// empty when the spec has no label for the state.
			controlTitle.setText(robotNickState);
			controlTimeDesc.setVisibility(View.GONE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_DASHBOARD_WAIT"));

			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);

			reservationLayout.setEnabled(false);
			switchLayout.setSoundEffectsEnabled(false);
			reservationSwitch.setEnabled(false);
			setLocationEnabled(false);

			updatePowerButton(true);
			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		} else if ("WORKING".equals(state) || "CLEAN_EDGE".equals(state)
				|| "CLEAN_SPIRAL".equals(state) || "CLEAN_SELECT".equals(state)
				|| "CLEAN_ZIGZAG".equals(state) || "CLEAN_LEARNING".equals(state)) {
			// 청소 중 작동
			controlTitle.setVisibility(View.GONE);
			controlTimeDesc.setVisibility(View.VISIBLE);

			// Chosen from the localized label or the raw state. Example: CLEAN_SELECT shows the
			// designate text, CLEAN_LEARNING the learning text, and WORKING with any other label
			// the generic cleaning text.
			String showState = robotNickState;
			if (AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_CLEAN_DESIGNATE_W").equals(robotNickState) || "CLEAN_SELECT".equals(state)) {
				// 지정 영역
				showState = AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_CLEAN_DESIGNATE_W");
			} else if( AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_CLEAN_LEARNING_W").equals(robotNickState)
							|| "CLEAN_LEARNING".equals(state)
			) {
				// 학습 청소
				showState = AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_CLEAN_LEARNING_W");
			} else {
				showState = AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_CLEAN_W");
			}
			controlSubDesc.setText(showState);
			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);
			setLocationEnabled(false);

			// The reply restarts the clean timer at the device's elapsed seconds and lets it tick.
			requestCleanWorkingTime();

			updatePowerButton(true);
			announceStatus(state, "" + controlSubDesc.getText());
		} else if ("HOMING_PAUSE".equals(state)) {// 충전스테이션 복귀 일시정지
			controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_PAUSECLEAN_W"));
			controlTitle.setVisibility(View.VISIBLE);
			controlTimeDesc.setVisibility(View.GONE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_PAUSE_HOMING_MESSAGE"));

			updatePowerButton(true);
			powerButton.setEnabled(true);
			powerDesc.setEnabled(true);
			setLocationEnabled(true);

			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		} else if ("PAUSE".equals(state) || "PAUSE_EDGE".equals(state)
				|| "PAUSE_ZIGZAG".equals(state) || "PAUSE_SELECT".equals(state)
				|| "PAUSE_LEARNING".equals(state)) {// 일시정지
			controlTitle.setVisibility(View.GONE);
			controlTimeDesc.setVisibility(View.VISIBLE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_PAUSECLEAN_W"));

			powerButton.setEnabled(true);
			powerDesc.setEnabled(true);
			setLocationEnabled(true);

			// The reply shows the paused elapsed time without ticking.
			requestCleanPauseTime();

			updatePowerButton(true);
			announceStatus(state, "" + controlSubDesc.getText());
		} else if( AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_DIAGNOSIS_W").equals(robotNickState) ){
			// 진단중
			controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_DIAGNOSIS_W"));
			controlTitle.setVisibility(View.VISIBLE);
			controlTimeDesc.setVisibility(View.GONE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_DASHBOARD_WAIT"));

			setLocationEnabled(false);
			reservationLayout.setEnabled(false);
			switchLayout.setSoundEffectsEnabled(false);
			reservationSwitch.setEnabled(false);

			updatePowerButton(true);
			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);
			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		} else if ("HOMING".equals(state) || "DOCKING".equals(state)
				|| "RECOVERY_HOMING".equals(state) || "HOMING_LEARNING".equals(state)) {
			// 복귀중
			controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_MOVING_W"));
			controlTitle.setVisibility(View.VISIBLE);
			controlTimeDesc.setVisibility(View.GONE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_HOMING_MESSAGE"));

			updatePowerButton(true);
			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);
			setLocationEnabled(false);

			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		} else if ("CHARGING".equals(state)) {// 충전
			controlTitle.setVisibility(View.VISIBLE);
			controlTimeDesc.setVisibility(View.GONE);
			// An empty or missing battery level counts as still charging.
			if (!TextUtils.isEmpty(batteryLevel) && Integer.parseInt(batteryLevel) >= 5) {  // 배터리 값이 5 이상이면 충전완료
				controlTitle.setText(
						AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_FULLY_CHARGED_W"));
				controlSubDesc.setText(
						AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_BATTERY_CHARGING_COMPLETE"));
			} else {
				controlTitle.setText(
						AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_CHARGE_W"));
				controlSubDesc.setText(
						AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_BATTERY_CHARGING_MESSAGE"));
			}

			updatePowerButton(true);
			powerButton.setEnabled(true);
			powerDesc.setEnabled(true);
			setLocationEnabled(true);

			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		} else if ("MONITORING_MOVING".equals(state)) {// 이동중
			controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_MOVING_W"));
			controlTitle.setVisibility(View.VISIBLE);
			controlTimeDesc.setVisibility(View.GONE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_MOVING_HOMEGUARD_LOCATION"));

			// One of two states showing the stop look; the power button stays enabled so a tap
			// sends StopHomeGuard from onClick.
			updatePowerButton(false);
			powerButton.setEnabled(true);
			powerDesc.setEnabled(true);
			setLocationEnabled(false);

			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		} else if ("MONITORING_DETECTING".equals(state)) { // 동작감지
			controlTitle.setVisibility(View.GONE);
			controlTimeDesc.setVisibility(View.VISIBLE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_HOMEGUARD_W"));

			updatePowerButton(false);
			powerButton.setEnabled(true);
			powerDesc.setEnabled(true);
			setLocationEnabled(false);

			// The reply's HG_CLEAN_TIME starts the ticking home-guard timer.
			requestHomeGuardTime();

			announceStatus(state, "" + controlSubDesc.getText());
		} else if ("MONITORING_POSITIONING".equals(state)) { // 위치 설정중
			controlTitle.setVisibility(View.VISIBLE);
			controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_POSITIONING_W"));
			controlTimeDesc.setVisibility(View.GONE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_DASHBOARD_WAIT"));

			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);
			setLocationEnabled(false);

			updatePowerButton(true);

			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		} else if ("SLEEP".equals(state)) { // 절전
			// deviceState comes from the last device snapshot.
			if( deviceState.equals("W") )
			{
				controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_TITLE_POWER_SAVING_UI20_W"));
				controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_POWER_SAVING_MESSAGE"));
			} else {
				controlTitle.setText(
						AppUtils.getLocalizedString(getApplicationContext(), "@RK_UX30_POWER_SAVING_MESSAGE"));

				controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_DASHBOARD_WAIT"));
			}
			controlTitle.setVisibility(View.VISIBLE);
			controlTimeDesc.setVisibility(View.GONE);

			updatePowerButton(true);
			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);

			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		} else if ("WATER_REMOVAL".equals(state)) { // 물떼기 작동중
			controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_WATER_REMOVAL_W"));
			controlTitle.setVisibility(View.VISIBLE);
			controlTimeDesc.setVisibility(View.GONE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_WATER_REMOVAL_S"));

			updatePowerButton(true);
			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);

			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		} else if ("SETDATE".equals(state) || "RESERVATION".equals(state)) { // 예약 및 앱 작동
			controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_REMOTE_CON_W"));
			controlTitle.setVisibility(View.VISIBLE);
			controlTimeDesc.setVisibility(View.GONE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_DASHBOARD_WAIT"));

			updatePowerButton(true);
			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);

			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		}
		else if ( "MACROSECTOR".equals(state) ) { // 마이 스페이스
			controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_STATE_MONITORING_MYSPACE_W"));
			controlTitle.setVisibility(View.VISIBLE);
			controlTimeDesc.setVisibility(View.GONE);
			controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_DASHBOARD_WAIT"));

			updatePowerButton(true);
			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);

			announceStatus(state, "" + controlTitle.getText(), "" + controlSubDesc.getText());
		} else {
			// Unlisted states only disable controls; title, subtitle and announcement keep their
			// previous values unless the error block below sets them.
			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);
			setLocationEnabled(false);
			updatePowerButton(true);
		}

		// Runs after the branch chain, so for these states it overwrites whatever the chain set,
		// usually after the final else branch.
		if( "NONE".equals(state) || "ROBOT_LIFT".equals(state)
				|| "AGITATOR_STUCK".equals(state) || "SUCTION_STUCK".equals(state)
				|| "DUSTBIN_OFF".equals(state) || "DUSTBIN_FULL".equals(state)
				|| "BATTERY_MOVELESS".equals(state) || "ROBOT_STUCK".equals(state)
				|| "WHEELLEFT_STUCK".equals(state) || "WHEELRIGHT_STUCK".equals(state)
				|| "WHEEL_ENCODERERR".equals(state) || "CLIFT".equals(state)
				|| "SUCTION_FILTER".equals(state) )
		{
			String caution = deviceSpec.getValue().Emergency.option.get(state);
			controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), caution));
			controlTitle.setVisibility(View.VISIBLE);
			controlTimeDesc.setVisibility(View.GONE);

			// The subtitle key is derived from the caution key. Example: "@RK_TITLE_ERROR_ABC_W"
			// becomes "@RK_INDIC_ERROR_ABC_W", then drops its last character and gains "S", giving
			// "@RK_INDIC_ERROR_ABC_S".
			String indicKey =  caution.replace("@RK_TITLE_ERROR", "@RK_INDIC_ERROR");
			String indicKeyBase = indicKey.substring(0, indicKey.length()-1);

			String friendlyName = AppPrefs.getInstance().getRemoteNickName();
			// The localized text is used as a format pattern with the stored remote nickname as
			// its argument.
			controlSubDesc.setText(
					String.format(
							AppUtils.getLocalizedString(getApplicationContext(), indicKeyBase+"S"),
							friendlyName
					)
			);

			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);
			setLocationEnabled(false);

			// disable reservation layout
			reservationLayout.setEnabled(false);
			switchLayout.setSoundEffectsEnabled(false);
			reservationSwitch.setEnabled(false);

			updatePowerButton(true);
			announceStatus(state, AppUtils.getLocalizedString(getApplicationContext(),
					"@RK_ACCESSIBILITY_PRODUCT_REQUIRES_ATTENTION"));
		}

		// stop home guard timer if not detecting
		if (!"MONITORING_DETECTING".equals(state)) {
			// For cleaning and paused states this also blanks the time text; the time reply
			// requested in their branch, or the next clean tick, writes it again.
			stopHomeGuardTimer();
			controlTimeDesc.setText("");
		}

		// stop clean timer if not cleaning or paused
		if (!"WORKING".equals(state) && !"CLEAN_EDGE".equals(state)
				&& !"CLEAN_SPIRAL".equals(state) && !"CLEAN_SELECT".equals(state)
				&& !"CLEAN_ZIGZAG".equals(state) && !"CLEAN_LEARNING".equals(state)
				&& !"PAUSE".equals(state) && !"PAUSE_EDGE".equals(state)
				&& !"PAUSE_ZIGZAG".equals(state) && !"PAUSE_SELECT".equals(state)
				&& !"PAUSE_LEARNING".equals(state)) {
			// The clean timer survives only the cleaning and pause states listed, whose branches
			// requested a new time.
			stopCleanTimer();
			controlTimeDesc.setText("");
		}
	}

	/**
	 * deviceOnline is kept by the base class; offline always shows the disconnected view instead
	 * of the last robotState.
	 */
	private void updateControlState() {
		if (deviceOnline) {
			setControlState2(robotState);
		} else {
			showDisconnected();
		}
	}

	/**
	 * Its announcement key is the title text, so repeated disconnect updates are spoken once.
	 */
	private void showDisconnected() {
		controlTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_TITLE_DISCONNECT_W"));
		controlTitle.setVisibility(View.VISIBLE);
		controlTimeDesc.setVisibility(View.GONE);
		controlSubDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), "@RK_DESC_DISCONNECT_S"));

		powerButton.setEnabled(false);
		powerDesc.setEnabled(false);
		setLocationEnabled(false);
		reservationLayout.setEnabled(false);
		switchLayout.setSoundEffectsEnabled(false);
		reservationSwitch.setEnabled(false);

		announceStatus("" + controlTitle.getText(), AppUtils.getLocalizedString(getApplicationContext(), "@RK_ACCESSIBILITY_DISCONNECTED"));

		stopHomeGuardTimer();
		controlTimeDesc.setText("");
	}
	
	/**
	 * With AppConfig.locationEnabled set, the argument is ignored and location and reservation
	 * controls are all enabled; otherwise only the location row follows the argument. Order
	 * matters for callers: disabling reservation controls after this call keeps them disabled,
	 * while disabling them before it is undone when the flag is set.
	 */
	private void setLocationEnabled(boolean enabled) {
		if (AppConfig.getInstance().locationEnabled) {
			locationLayout.setEnabled(true);
			reservationLayout.setEnabled(true);
			reservationSwitch.setEnabled(true);
		} else {
			locationLayout.setEnabled(enabled);
		}
	}
	
	private void updateLocationDesc() {
		if (locationDesc != null) {
			// isLocated must be set before this is called, as onIsSetItemReceived and onDeviceData
			// do.
			locationDesc.setText(AppUtils.getLocalizedString(getApplicationContext(), isLocated ? "@rk_term_homeguard_located_w" : "@rk_term_setting_req_w"));
		}
	}
	
	/**
	 * CYCLE "60" is the one-hour item and any other value a minute count, as PeriodActivity reads
	 * it; the row shows it as the period picker does, e.g. "0:30" or "1:00".
	 */
	private void updatePeriod(String cycle) {
		// An empty or null cycle leaves the current periodItem and its text untouched.
		if (!TextUtils.isEmpty(cycle)) {
			periodItem = "60".equals(cycle) ? new TimeItem("", "1", "", "") : new TimeItem("", "", cycle, "");
			updatePeriodDesc();
		}
	}

	private void updatePeriodDesc() {
		// Nothing is shown until both the view and an item exist.
		if (periodDesc != null && periodItem != null) {
			periodDesc.setText(String.format("%d:%02d", periodItem.getHour(), periodItem.getMin()));
		}
	}

	/**
	 * While a switch tap is pending, the incoming item is awaited rather than applied: once its
	 * isSet matches the switch, the loading dialog is hidden and the wait ends. Otherwise the item
	 * wins and the switch is set to its isSet. Example: the user turns the switch on, then an item
	 * with isSet true ends the wait, while one with isSet false leaves it pending. The description
	 * text is replaced only when the item gives a non-empty one.
	 */
	private void updateReservationDesc() {
		if( null == reservationItem )
		{
			return;
		}

		if (reservationPending) {
			if (reservationSwitch.isChecked() == reservationItem.isSet()) {
				hideLoadingDialog();
				reservationPending = false;
			}
		} else {
			if (reservationSwitch.isChecked() != reservationItem.isSet())
				reservationSwitch.setChecked(reservationItem.isSet());
		}
		
		if (null != reservationItem) {
			String desc = reservationItem.getSettingDesc(this);
			String accDesc = reservationItem.getAccessibilitySettingDesc(this);
			if (!TextUtils.isEmpty(desc)) {
				reservationDesc.setText(desc);
				reservationDesc.setContentDescription(accDesc);
			}
		}
	}
	
	/**
	 * Only button index 3 acts. hasPremiumAccess decides between the map tailoring screen (request
	 * 1001) and starting the camera; a "StartCamera" reply with result "0000" opens
	 * SetLocationActivity.
	 */
	private void showNotSetPositionPopup() {
		DialogFactory.createCustomButtonDialog(this, "", AppUtils.getLocalizedString(this, "RK_UX30_POP_NOT_SET_HOMEGUARD_POS_DES"), AppUtils.getLocalizedString(this, "RK_BUTTON_CANCEL_W"), AppUtils.getLocalizedString(this, "RK_STREAMING_GO_TO_SETTING_W"), new DialogActionListener() {
			@Override
			public void onDialogAction(int dialogId, int btnIndex, Object extra) {
				if (btnIndex == 3) {
					powerButton.setEnabled(false);
					powerDesc.setEnabled(false);
					if( hasPremiumAccess )
					{
						AppUtils.startActivityForResult(HomeGuardActivity.this, HomeTailorActivity.class, 1001);
					} else {
						startCameraDelayed();
					}
				}
			}
		}, true).show();
	}
	
	/**
	 * Offered from standby or pause; the confirm button sends the robot home and disables the
	 * power button until a result or new state arrives.
	 */
	private void showMoveHomePopup() {
		DialogFactory.createCustomButtonDialog(this, "", AppUtils.getLocalizedString(this, "RK_UX30_POP_MOVE_HOME_AND_RETRY"), AppUtils.getLocalizedString(this, "RK_BUTTON_CANCEL_W"), AppUtils.getLocalizedString(this, "RK_UX30_POP_MOVE_CHARGE"), new DialogActionListener() {
			@Override
			public void onDialogAction(int dialogId, int btnIndex, Object extra) {
				if (btnIndex == 3) {
					powerButton.setEnabled(false);
					powerDesc.setEnabled(false);
					sendControlCommand(deviceSpec.getCmdData().SetHoming, ControlCommand.SetHoming,
							false);
				}
			}
		}, true).show();
	}

	/**
	 * Same homing command as showMoveHomePopup, shown from the location row with a message about
	 * setting the location.
	 */
	private void showMoveHomeSetLocationPopup() {
		DialogFactory.createCustomButtonDialog(
				this, "", AppUtils.getLocalizedString(this, "RK_UX30_POP_MOVE_HOME_AND_SET_LOCATION"),
				AppUtils.getLocalizedString(this, "RK_BUTTON_CANCEL_W"),
				AppUtils.getLocalizedString(this, "RK_UX30_POP_MOVE_CHARGE"),
				new DialogActionListener() {
					@Override
					public void onDialogAction(int dialogId, int btnIndex, Object extra) {
						if (btnIndex == 3) {
							powerButton.setEnabled(false);
							powerDesc.setEnabled(false);
							sendControlCommand(deviceSpec.getCmdData().SetHoming, ControlCommand.SetHoming,
									false);
						}
					}
				}, true).show();
	}

	/**
	 * Any previous timer is cancelled first, so only one clean timer runs. The start value is
	 * shown at once; a ticking timer then adds one second per second after a one-second delay, and
	 * when isWorking is false the value stays frozen. Example: 125 shows "00:02:05", then
	 * "00:02:06".
	 */
	private void startCleanTimer(int elapsedSeconds, boolean isWorking) {
		stopCleanTimer();
		cleanElapsed = elapsedSeconds;
		controlTimeDesc.setText(formatTime(elapsedSeconds));

		if (isWorking) {
			// A new Timer is needed each time because a cancelled java.util.Timer cannot schedule
			// again.
			cleanTimer = new Timer();
			cleanTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					cleanElapsed++;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							controlTimeDesc.setText(formatTime(cleanElapsed));
						}
					});
				}
			}, 1000, 1000);
		}
	}

	/**
	 * A null or non-numeric value makes parseInt throw; it is caught and printed, and any running
	 * clean timer keeps going.
	 */
	private void parseCleanTime(String cleanTime, boolean isWorking) {
		try {
			startCleanTimer(Integer.parseInt(cleanTime), isWorking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the clean timer, this one always ticks, starting one second after it is shown.
	 */
	private void startHomeGuardTimer(int elapsedSeconds) {
		stopHomeGuardTimer();
		homeGuardElapsed = elapsedSeconds;
		controlTimeDesc.setText(formatTime(elapsedSeconds));

		homeGuardTimer = new Timer();
		homeGuardTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				homeGuardElapsed++;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						controlTimeDesc.setText(formatTime(homeGuardElapsed));
					}
				});
			}
		}, 1000, 1000);
	}

	/**
	 * A value that does not parse leaves the current timer running and prints the exception.
	 */
	private void parseHomeGuardTime(String guardTime) {
		try {
			startHomeGuardTimer(Integer.parseInt(guardTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works with no timer running; the counter is always reset to 0.
	 */
	private void stopCleanTimer() {
		if (cleanTimer != null) {
			cleanTimer.cancel();
			cleanTimer = null;
		}
		cleanElapsed = 0;
	}

	private void stopHomeGuardTimer() {
		if (homeGuardTimer != null) {
			homeGuardTimer.cancel();
			homeGuardTimer = null;
		}
		homeGuardElapsed = 0;
	}
	
	@Override
	protected void onIsSetItemReceived(IsSetItem item) {
		if( item != null ){
			isLocated = "true".equals(item.isLocate);
			updateLocationDesc();
		}
	}
	
	@Override
	protected void onInfoReceived(String cycle) {
		updatePeriod(cycle);
	}

	@Override
	protected void onTimeItemReceived(TimeItem item) {
		reservationItem = item;
		updateReservationDesc();
	}

	@Override
	protected void onDeviceResult(boolean message, MqttMsgData data) {
		super.onDeviceResult(message, data);
		
		switch (pendingCommand) {
		case StartHomeGuard:
			if( !message)
			{
				powerButton.setEnabled(true);
				powerDesc.setEnabled(true);
			}
			hideLoadingDialog();
			break;
		case StopHomeGuard:
			if( message )
			{
				stopHomeGuardTimer();
			}
			else
			{
				powerButton.setEnabled(true);
				powerDesc.setEnabled(true);
			}
			hideLoadingDialog();
			break;
		case SetHomeGuardReserveInfo:
			if( !message )
			{
				reservationSwitch.setChecked(!reservationSwitch.isChecked());
			}
			reservationSwitch.setEnabled(true);
			break;
		default:
			hideLoadingDialog();
			break;
		}

		pendingCommand = ControlCommand.NONE;
	}
	
	@Override
	public void finish() {
		AppUtils.finishAffinity(this);
	}

	@Override
	public void onActionEvent(int actionId) {
		switch (actionId) {
		case 0:
			finish();
			break;
		case 2:
			AppUtils.startActivityForResult(this, GuideListActivity.class, 1005);
			break;
		case 1:
			openSourceLicenses();
			break;
		}
	}
	
	@Override
	public void onMessage(String topic, MqttMsgData data) {
		super.onMessage(topic, data);
		
		if (data.isFlag() && !"0000".equals(data.getRoute())) {
			hideLoadingDialog();
		}
		
		// When the message's online value, read as true or false, disagrees with deviceOnline, the
		// whole state is fetched again and the rest of this message is ignored. Nothing is
		// re-fetched while isPaused is set or when the message has no online value.
		if (!isPaused && !TextUtils.isEmpty(data.getAirQuality()) && deviceOnline != "true".equalsIgnoreCase(data.getAirQuality())) {
			requestDeviceState(true);
			return;
		}
		
		if (!TextUtils.isEmpty(data.getBattery())) {
			batteryLevel = data.getBattery();
		}
			
		if (!TextUtils.isEmpty(data.getRobotState())) {
			robotState = data.getRobotState();
			setControlState2(robotState);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// onActivityResult runs before onResume, so clearing the flag skips the update check after
		// any child screen returns.
		super.onActivityResult(requestCode, resultCode, data);
		startedFromHomeGuardIntent = false;

		// The reservation and period screens return data; their item replaces the current one and
		// refreshes its text.
		switch (requestCode) {
		// Request 1002 is the period screen and 1003 the reservation screen, matching the codes
		// passed in onClick.
		case 1002:
			if (resultCode == Activity.RESULT_OK && data != null) {
				periodItem = data.getParcelableExtra("key_period_item");
				updatePeriodDesc();
			}
			break;
		case 1003:
			if (resultCode == Activity.RESULT_OK && data != null) {
				reservationItem = data.getParcelableExtra("key_reservation_item");
				updateReservationDesc();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		if( !isClickAllowed() ) return;

		switch (v.getId()) {
		case R.id.iv_power:
			if ("CHARGING".equals(robotState)) {  // 충전
				if (!isLocated) {
					showNotSetPositionPopup();
					return;
				} else {
					CmdData.Action	cmd = deviceSpec.getCmdData().StartHomeGuard;
					Map<String, Object> value = new HashMap<String, Object>();
					// The START value is sent as the string "0" inside a JSON object built by
					// mapToJson.
					value.put("START", "0");
					sendCommand(cmd.ctrlKey, cmd.command, null, mapToJson(value), ControlCommand.StartHomeGuard,
							false);
				}
			} else if ("MONITORING_MOVING".equals(robotState)
					|| "MONITORING_DETECTING".equals(robotState)
			) {  //충전스테이션 이동중, 동작감지중
				sendControlCommand(deviceSpec.getCmdData().StopHomeGuard, ControlCommand.StopHomeGuard,
						false);
			} else if (!"PAUSE".equals(robotState) && !"PAUSE_EDGE".equals(robotState)
					&& !"PAUSE_ZIGZAG".equals(robotState) && !"PAUSE_SELECT".equals(robotState)
					&& !"PAUSE_LEARNING".equals(robotState) && !"HOMING_PAUSE".equals(robotState)
			&& !"STANDBY".equals(robotState)) {
				return;
			} else {  // 대기, 일시정지
				showMoveHomePopup();
				return;
			}
			
			powerButton.setEnabled(false);
			powerDesc.setEnabled(false);
			break;
		case R.id.v_location:
			// With a camera available, the location screen opens directly. Otherwise, unless the
			// robot is charging or location is bypassed, standby and pause states get the
			// move-home popup and other states are ignored; a locked camera shows its dialog
			// instead of starting.
			if( AppConfig.getInstance().cameraAvailable )
			{
				AppUtils.startActivityForResult(this, SetLocationActivity.class, 1001);
			}
			else
			{
				if (!"CHARGING".equals(robotState) && !AppConfig.getInstance().bypassLocation) {
					if (!"PAUSE".equals(robotState) && !"PAUSE_EDGE".equals(robotState)
							&& !"PAUSE_ZIGZAG".equals(robotState) && !"PAUSE_SELECT".equals(robotState)
							&& !"PAUSE_LEARNING".equals(robotState) && !"HOMING_PAUSE".equals(robotState)
							&& !"STANDBY".equals(robotState))
						return;

					showMoveHomeSetLocationPopup();

					return;
				}

				if (cameraLocked) {
					showCameraInactiveDialog(null);
					return;
				}

				startCameraDelayed();
			}
			break;
		case R.id.v_reservation:
		{
			AppUtils
					.startActivityWithExtra(this, ReservationActivity.class, "key_reservation_item", reservationItem,
							1003);
		}
			break;
		case R.id.v_period:
			AppUtils
					.startActivityWithExtra(this, PeriodActivity.class, "key_period_item", periodItem,
							1002);
			break;
		case R.id.switch_layout:
		{
			// Offline, unlocated, preparing, error and diagnosis states ignore the tap.
			if (!deviceOnline || !isLocated
					|| "RECOVERY_WORKING".equals(robotState) || "BACKMOVING_JOY".equals(robotState)
					|| "BACKMOVING_INIT".equals(robotState) || "MONITORING".equals(robotState)
					|| "INITAILIZING".equals(robotState)
					|| "RECOVERY_WORKING".equals(robotState) || "NONE".equals(robotState)
					|| "ROBOT_LIFT".equals(robotState) || "AGITATOR_STUCK".equals(robotState)
					|| "SUCTION_STUCK".equals(robotState) || "DUSTBIN_OFF".equals(robotState)
					|| "DUSTBIN_FULL".equals(robotState) || "BATTERY_MOVELESS".equals(robotState)
					|| "ROBOT_STUCK".equals(robotState) || "WHEELLEFT_STUCK".equals(robotState)
					|| "WHEELRIGHT_STUCK".equals(robotState) || "WHEEL_ENCODERERR".equals(robotState)
					|| "CLIFT".equals(robotState) || "SUCTION_FILTER".equals(robotState)
					|| "DIAGNOSIS".equals(robotState)
			)
				return;

			// Only a reservation with a time can be toggled in place. Example: switch off and a
			// time set, so the switch turns on, SET becomes "ON", the command is sent, and the tap
			// stays pending until an item with isSet true arrives. Without a time, the switch is
			// forced off and the reservation screen opens.
			boolean isOnlineWithTimer = reservationItem != null && !reservationItem.isEmptyTime();
			if (isOnlineWithTimer) {
				reservationPending = true;
				reservationSwitch.setEnabled(false);
				reservationSwitch.setChecked(!reservationSwitch.isChecked());
			} else {
				// no reservation time yet: open the reservation screen
				reservationSwitch.setChecked(false);
				AppUtils
						.startActivityWithExtra(this, ReservationActivity.class, "key_reservation_item", reservationItem,
								1003);
				break;
			}

			CmdData.Action	cmd = deviceSpec.getCmdData().SetHomeGuardReserveInfo;
			// SET is written on the held reservationItem before the map is built, so the local
			// item holds the new value even if the command later fails.
			reservationItem.SET = reservationSwitch.isChecked() ? "ON" : "OFF";

			sendCommand(cmd.ctrlKey, cmd.command, null,
					mapToJson(reservationItem.getReservationSetMap()), ControlCommand.SetHomeGuardReserveInfo,
					true);
		}
			
			break;	
		case R.id.v_photo:
			AppUtils.startActivityForResult(HomeGuardActivity.this, PhotoListActivity.class, 1008);
			break;
		case R.id.v_select_push:
			AppUtils.startActivityForResult(this, SelectPushTypeActivity.class, -1);
			break;
		}
	}

	@Override
	public void onControlAction(RkDeviceSpec rkDevice) {
		super.onControlAction(rkDevice);
		updateControlState();
		hideLoadingDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Read before initViews; onResume, which follows onCreate, requests state again and runs
		// the update check once.
		startedFromHomeGuardIntent = intent != null && "HG".equals(intent.getStringExtra("key_start_type"));

		setTitle(AppUtils.getLocalizedString(this, "rk_title_homeguard_w"));

		initViews();
		requestDeviceStatus3();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopHomeGuardTimer();
		stopCleanTimer();
		disconnectMqtt();
		clearPhotoCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResponseError(String id, Object tag, VolleyError error) {
		super.onResponseError(id, tag, error);
		if ("/service/devices/%s/control-sync".equals(id)) {
			onDeviceResult(false, null);
		} else if ("/service/devices/%s".equals(id)) {
			showDisconnected();
		}
		showNetworkErrorDialog(error);
		hideLoadingDialog();
	}

	@Override
	public void onResponseSuccess(String id, Object tag, Object object) {
		super.onResponseSuccess(id, tag, object);

		// A "StartCamera" reply is handled first; then any result code other than "0000" counts as
		// a failed command and stops processing. Time replies are read as
		// {"data":{"CLEAN_TIME":...}} or {"data":{"HG_CLEAN_TIME":...}}; a missing key leaves the
		// timers as they are. Example: CLEAN_TIME "90" under GetCleanWorkingTime starts a ticking
		// clock at "00:01:30".
		if ("/service/devices/%s/control-sync".equals(id)) {
			ControlData data = (ControlData) object;
			if (tag.equals("StartCamera")) {
				if ("0000".equals(data.getResultCode())) {
					AppUtils.startActivityForResult(this, SetLocationActivity.class, 1001);
				} else if( "7513".equals(data.getResultCode()) ) {  // 카메라 Launching Error 체크
					showResultErrorDialog("error_camerastart_7513");
				}
			}	

			if (!"0000".equals(data.getResultCode())) {
				onDeviceResult(false, null);
				showResultErrorDialog(data.getResultCode());
				hideLoadingDialog();
				return;
			}

			if (tag.equals("GetHomeGuardTime")) {
				try {
					JSONObject json = new JSONObject(data.getResult());
					if( json.has("data") )
					{
						json = json.getJSONObject("data");
						if( json.has("HG_CLEAN_TIME") )
						{
							parseHomeGuardTime(json.optString("HG_CLEAN_TIME"));
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (tag.equals("GetCleanWorkingTime")) {
				try {
					JSONObject json = new JSONObject(data.getResult());
					if( json.has("data") )
					{
						json = json.getJSONObject("data");
						if( json.has("CLEAN_TIME") )
						{
							parseCleanTime(json.optString("CLEAN_TIME"), true);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (tag.equals("GetCleanPauseTime")) {
				try {
					JSONObject json = new JSONObject(data.getResult());
					if( json.has("data") )
					{
						json = json.getJSONObject("data");
						if( json.has("CLEAN_TIME") )
						{
							parseCleanTime(json.optString("CLEAN_TIME"), false);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return;
		} else if ("/service/devices/%s".equals(id)) {
			DeviceStatusData data = (DeviceStatusData) object;

			if (!"0000".equals(data.getResultCode())) {
				showDisconnected();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// While isPaused is set, resuming neither fetches state nor runs the update check.
		if (isPaused) {
			return;
		}
		
		// Fetching on every resume shows state changes that happened while another screen was in
		// front.
		requestDeviceStatus3();
		
		// The update check runs at most once, and never while isPaused is set, since that
		// case returns earlier.
		if( startedFromHomeGuardIntent ) {
			UpdateChecker.getInstance().setActivity(this);
			UpdateChecker.getInstance().requestLatestVersion();
			startedFromHomeGuardIntent = false;
		}
	}

	/**
	 * A one-item sheet; selecting any position opens the open-source license screen.
	 */
	public void openSourceLicenses() {
		ArrayList<SheetItem> items = new ArrayList<>();
		items.add(new SheetItem(AppUtils.getLocalizedString(getApplicationContext(), "rk_term_open_source_license")));
		ListBottomSheet.Builder builder = new ListBottomSheet.Builder();
		builder.setItems(items);

		builder.setSelectionListener(new SheetListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				AppUtils.startActivityForResult(HomeGuardActivity.this, OpenSourceActivity.class, 1006);
			}
		});

		ListBottomSheet sheet = builder.build();
		sheet.show(getSupportFragmentManager(), "bottomSheetDialog");
	}

	@Override
	protected void onDeviceData(final DeviceData data) {
		super.onDeviceData(data);

		deviceState = data.getDeviceState();

		if (deviceOnline) {
			DeviceData.Snapshot snapshot = data.getSnapshot();

			robotState = snapshot.getROBOT_STATE();
			DeviceData.HomeMon homeMon = snapshot.getHOME_MON();
			batteryLevel = snapshot.getBATT();
			updatePeriod(homeMon.CYCLE);

			RkLog.debug(TAG8, "homeMon : " + homeMon.ISSET);

			AppPrefs.getInstance().setThinqFileKey(data.getKey());

			if( "true".equals(homeMon.ISSET.isLocate) ) {
				isLocated = true;
			} else {
				isLocated = false;
			}
			updateLocationDesc();

			// An empty reservation time leaves the previous item in place and only turns the
			// switch off.
			if ( ! homeMon.RESERVATION.isEmptyTime() ) {
				reservationItem = homeMon.RESERVATION;  // 예약설정을 해 놓았을때만 처리
				updateReservationDesc();
			} else {
				reservationSwitch.setChecked(false);
			}

			// bypass
			if (AppConfig.getInstance().bypassLocation) {
				isLocated = true;
				hasPremiumAccess = true;
			}

			setLocationEnabled(true);

			// enable photo layout
			photoLayout.setEnabled(true);

		} else {
			data.getSnapshot();

			AppPrefs.getInstance().setThinqFileKey(data.getKey());
		}

		// update control.
		updateControlState();
	}

	@Override
	protected void showErrorFromCode(String code) {
	}
}
