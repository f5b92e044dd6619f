/*
 * Provides a test screen for the shared MqttManager. The connect and disconnect buttons drive the
 * manager, and the activity listens to it so that each connection-state message and each incoming
 * topic and message is added to a scrolling text log. The log is held in a StringBuilder and
 * redrawn in full on every append. Registering as a listener is paired with connecting, and
 * unregistering with disconnecting, both on the buttons and in onDestroy.
 */
package com.misalor.streaming.dev;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.misalor.streaming.R;
import com.misalor.streaming.mqtt.MqttListener;
import com.misalor.streaming.mqtt.MqttManager;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.ui.base.ActionBarView;
import com.misalor.streaming.ui.base.DeviceControlActivity;

public class MqttTestActivity extends DeviceControlActivity implements View.OnClickListener, MqttListener {

    private TextView logView;
    private StringBuilder logBuilder;

    /**
     * Does nothing until onCreate has set logView. Each entry is prefixed with a newline, so the
     * log text starts with an empty line.
     */
    private void appendLog(String msg) {
        if (logView != null) {
            logBuilder.append("\n");
            logBuilder.append(msg);
            logView.setText(logBuilder.toString());
        }
    }

    @Override
    public void onStateChanged(MqttConnectionState state, String message) {
        appendLog(message);
    }

    @Override
    public void onActionEvent(int id) {
        // Id 0 closes this screen and id 1 opens CmdTestActivity; any other id is ignored.
        switch (id) {
        case 0:
            finish();
            break;
        case 1:
            Intent intent = new Intent(this, CmdTestActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    public void onMessage(String topic, MqttMsgData msg) {
        appendLog(topic + "\n" + msg.getFullMsg() + "\n");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_mqtt_connect:
            appendLog("Start Connecting...");
            // Registers before calling connect so that state messages raised while connecting can
            // reach the log.
            MqttManager.getInstance().addListener(this);
            MqttManager.getInstance().connect(true);
            break;
        case R.id.btn_mqtt_disconnect:
            appendLog("Start Disconnecting...");
            // Disconnects before unregistering so that the disconnect's own state messages can
            // still be logged.
            MqttManager.getInstance().disconnect();
            MqttManager.getInstance().removeListener(this);
            break;
        case R.id.btn_clear_log:
            logBuilder = new StringBuilder();
            logView.setText("");
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mqtt_test);

        actionBar.setModeWithTitle(ActionBarView.ActionBarMode.BACK_TITLE_HELP, "MQTT 테스트");

        logView = findViewById(R.id.tv_test);
        logView.setMovementMethod(ScrollingMovementMethod.getInstance());
        logBuilder = new StringBuilder();

        findViewById(R.id.btn_mqtt_connect).setOnClickListener(this);
        findViewById(R.id.btn_mqtt_disconnect).setOnClickListener(this);
        findViewById(R.id.btn_clear_log).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager comes from getInstance and is not tied to this activity, so the connection
        // is closed and the listener removed to stop further callbacks into a destroyed screen.
        MqttManager.getInstance().disconnect();
        MqttManager.getInstance().removeListener(this);
    }

    @Override
    protected void onDeviceData(DeviceData dev) {
        // Device data only closes the loading dialog; its content is not used here.
        hideLoadingDialog();
    }
}
