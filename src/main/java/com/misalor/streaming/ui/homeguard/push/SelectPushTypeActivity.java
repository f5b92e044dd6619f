package com.misalor.streaming.ui.homeguard.push;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.android.volley.VolleyError;
import com.misalor.streaming.R;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.ResultData;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Chooses which motion events push a notification, "ALL" or "PERSON_ONLY". The two radios are kept
 * exclusive by hand, so every path sets both of them.
 */
public class SelectPushTypeActivity extends DeviceControlActivity implements View.OnClickListener {
	RadioButton allRadio;
	RadioButton personRadio;
	LinearLayout allPushLayout;
	LinearLayout personPushLayout;
	/** Set while the radios follow the device's own value, so that sends nothing. */
	private boolean updatingFromDevice;

	private void setupListeners() {
		// 전체 푸시 라디오 선택 이벤트
		allRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// setChecked only reaches this on a state change, so picking the option already
				// selected sends nothing.
				if (isChecked && !updatingFromDevice) {
					sendMotionDetection("ALL");
				}
			}
		});

		// 사람만 표시 라디오 선택 이벤트
		personRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && !updatingFromDevice) {
					sendMotionDetection("PERSON_ONLY");
				}
			}
		});
	}

	private void initViews() {
		// 레이아웃 설정
		setContentView(R.layout.activity_select_push_type);

		// 액션바 설정
		actionBar.setModeWithTitleRes(ActionBarView.ActionBarMode.BACK_TITLE, R.string.rk_term_homeguard_motion_detection_w);

		// 컴포넌트 초기화
		allRadio = findViewById(R.id.btn_radio_all);
		personRadio = findViewById(R.id.btn_radio_person);
		allPushLayout = findViewById(R.id.v_push_all);
		personPushLayout = findViewById(R.id.v_push_person);

		// 클릭 리스너 연결
		allPushLayout.setOnClickListener(this);
		personPushLayout.setOnClickListener(this);
	}

	/**
	 * Sends {"MOTION_DETECTION": value} as one control command. Nothing is sent while deviceSpec
	 * is null.
	 */
	private void sendMotionDetection(String motionDetectionValue) {
		// 장치 사양이 없으면 조기 반환
		if (deviceSpec == null) return;

		CmdData.Action action = deviceSpec.getCmdData().SetMotionDetection;
		// 모션 감지 설정 파라미터 생성
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("MOTION_DETECTION", motionDetectionValue);

		// 제어 명령 전송
		sendCommand(action.ctrlKey, action.command, null,
				mapToJson(params),
				DeviceControlActivity.ControlCommand.SetMotionDetection, false);
	}

	@Override
	protected void onDeviceResult(boolean success, MqttMsgData msg) {
		super.onDeviceResult(success, msg);
	}

	@Override
	public void onActionEvent(int flag) {
		// Only flag 0 is handled, and it closes the screen.
		switch (flag) {
			case 0:
				finish();
				break;
		}
	}

	// 장치로부터 메시지 수신 시 처리
	@Override
	public void onMessage(String topic, MqttMsgData msg) {
		super.onMessage(topic, msg);

		String airQuality = msg.getAirQuality();
		// A value of "false", in any case, is handled as the device going offline. Closing the
		// dialog ends the screen.
		if ("false".equalsIgnoreCase(airQuality)) {
			// 장치 연결이 끊어진 경우
			hideLoadingDialog();
			handleOffline();
			showResultCodeDialog("offline", new DialogActionListener() {
				@Override
				public void onDialogAction(int action, int tag, Object param) {
					finish();
				}
			});
		} else if (msg.isFlag()) {
			hideLoadingDialog();
		}
	}

	// 클릭 이벤트 처리
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.v_push_all:
				allRadio.setChecked(true);
				personRadio.setChecked(false);
				break;
			case R.id.v_push_person:
				allRadio.setChecked(false);
				personRadio.setChecked(true);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run first, because setupListeners attaches to the radios it looks up.
		super.onCreate(savedInstanceState);

		// UI 초기화
		initViews();
		// 이벤트 리스너 설정
		setupListeners();
	}

	// 네트워크 응답 오류 처리
	@Override
	public void onResponseError(String url, Object tag, VolleyError error) {
		super.onResponseError(url, tag, error);

		// url is compared with the template that still holds %s.
		if ("/service/devices/%s/control-sync".equals(url)) {
			// 제어 명령 전송 실패 처리
			onDeviceResult(false, null);
		}

		// Every error hides loading and shows the network dialog, whatever the url.
		hideLoadingDialog();
		// 네트워크 오류 다이얼로그 표시
		showNetworkErrorDialog(error);
	}

	// 네트워크 응답 성공 처리
	@Override
	public void onResponseSuccess(String url, Object tag, Object data) {
		super.onResponseSuccess(url, tag, data);
		if ("/service/devices/%s/control-sync".equals(url)) {
			// 제어 명령 응답 처리
			ResultData response = (ControlData) data;
			// data must be a ControlData here. Any result code other than "0000", null included,
			// is handled as a failed command.
			if (!"0000".equals(response.getResultCode())) {
				// 응답 코드가 성공이 아닌 경우 오류 처리
				onDeviceResult(false, null);
				showResultErrorDialog(response.getResultCode());
				hideLoadingDialog();
			}
		}
	}

	// 장치 데이터 수신 시 처리
	@Override
	protected void onDeviceData(DeviceData data) {
		super.onDeviceData(data);
		// Any value other than "ALL", null included, selects the person option. The radios only
		// follow the device here; nothing is sent back.
		if (deviceOnline) {
			updatingFromDevice = true;
			// 장치가 온라인 상태인 경우 현재 모션 감지 설정에 따라 UI 업데이트
			if ("ALL".equals(data.getSnapshot().getMOTION_DETECTION())) {
				allRadio.setChecked(true);
				personRadio.setChecked(false);
			} else {
				allRadio.setChecked(false);
				personRadio.setChecked(true);
			}
			updatingFromDevice = false;
			sendRefreshBroadcast2(data);
			hideLoadingDialog();
		} else {
			// 장치가 오프라인 상태인 경우 처리
			hideLoadingDialog();
			handleOffline();
			showResultCodeDialog("offline", new DialogActionListener() {
				@Override
				public void onDialogAction(int action, int tag, Object param) {
					finish();
				}
			});
		}
	}
}
