/*
 * Screen with one button that asks the connected device to create a map, then reacts to how that
 * request ends. The click sends the device's CreateHomeTailorMap control command with a CMD
 * parameter, tagged with ControlCommand.CreateHomeTailorMap. When onDeviceResult sees that pending
 * command with reportDone set, it calls AppUtils.launchNutsApp. The error paths are an
 * unsuccessful control-sync response, a network error, an offline device and a lost MQTT
 * connection; each hides the loading dialog and shows a dialog. In the offline cases, the screen
 * closes when that dialog reports an action.
 */
package com.misalor.streaming.ui.homeguard.map;

import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.misalor.streaming.R;
import com.misalor.streaming.mqtt.MqttListener;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.ResultData;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.util.AppUtils;
import com.misalor.streaming.dialog.DialogActionListener;

import java.util.HashMap;
import java.util.Map;

public class CreateMapActivity extends DeviceControlActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_map);

        actionBar.setModeWithTitleRes(ActionBarView.ActionBarMode.BACK_TITLE, R.string.rk_term_homeguard_position_w);

        findViewById(R.id.btn_create_map).setOnClickListener(this);
    }

    @Override
    public void onActionEvent(int event){
    	// Only event 0 is handled, by closing the screen; other events do nothing here.
    	switch (event) {
        case 0:
        	finish();
            break;
    }
    }

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.btn_create_map:
                // Without a device spec there is no command definition to send, so the tap is
                // ignored.
                if (deviceSpec == null) return;

                CmdData.Action cmd = deviceSpec.getCmdData().CreateHomeTailorMap;
                Map<String, Object> params = new HashMap<>();
                params.put("CMD", "CREATE_MAP");
                // mapToJson turns the map into the request body, here a single CMD entry set to
                // CREATE_MAP.
                sendCommand(cmd.ctrlKey, cmd.command, null, mapToJson(params), ControlCommand.CreateHomeTailorMap, true);
                break;
        }
    }

    @Override
    protected void onDeviceData(DeviceData data)
    {
        super.onDeviceData(data);

        // When online, the data is passed on through sendRefreshBroadcast2. When offline, the
        // offline state is handled and the screen closes on the dialog's action.
        if (deviceOnline) {
            sendRefreshBroadcast2(data);
            hideLoadingDialog();
        } else {
            hideLoadingDialog();
            handleOffline();
            showResultCodeDialog("offline", new DialogActionListener() {
	            @Override
	            public void onDialogAction(int action, int arg, Object object)
	            {
		            finish();
	            }
            });
        }
    }

    @Override
    protected void onDeviceResult(boolean reportDone, MqttMsgData mqttMsgData)
    {
	    super.onDeviceResult(reportDone, mqttMsgData);

        // Only the create-map command reacts here, and only when the device reported completion.
        switch (pendingCommand) {
            case CreateHomeTailorMap:
            	if (reportDone) {
		            AppUtils.launchNutsApp(this, true);
	            }
                break;
        }

        // The pending command is cleared after every result, so a later result that comes with no
        // new command does not repeat the launch.
        pendingCommand = ControlCommand.NONE;
    }

    @Override
    public void onResponseSuccess(String url, Object arg1, Object object)
    {
	    super.onResponseSuccess(url, arg1, object);

	    if ("/service/devices/%s/control-sync".equals(url))
	    {
		    ResultData data = (ControlData)object;
		    // Any result code other than "0000" counts as a failed command: calling onDeviceResult
		    // with false clears the pending command without launching, and the error dialog then
		    // shows that code.
		    if (!"0000".equals(data.getResultCode()))
		    {
			    onDeviceResult(false, null);
			    hideLoadingDialog();
			    showResultErrorDialog(data.getResultCode());
		    }
	    }
    }

    @Override
    public void onResponseError(String url, Object arg1, VolleyError error) {
        super.onResponseError(url, arg1, error);

        // Only control-sync failures clear the pending command, but for any failed URL the loading
        // dialog is hidden and the network error is shown.
        if ("/service/devices/%s/control-sync".equals(url)) {
            onDeviceResult(false, null);
        }

        hideLoadingDialog();
	    showNetworkErrorDialog(error);
    }

    @Override
    public void onStateChanged(MqttListener.MqttConnectionState state, String info){
    	super.onStateChanged(state, info);

    	switch (state)
	    {
            // A connection failure and a lost connection are both treated like an offline device:
            // the same dialog appears, and the screen closes on its action.
            case Fail:
            case ConnectionLost:
                hideLoadingDialog();
                handleOffline();
                showResultCodeDialog("offline", new DialogActionListener() {
	                @Override
	                public void onDialogAction(int action, int arg, Object object)
	                {
		                finish();
	                }
                });
                break;
        }
    }
}
