// Stand-in for the ThinQ app that starts this one (test class path only; its name matches none of
// surefire's test patterns, so `mvn test` does not run it). It starts the stand-ins, launches
// IntroActivity under Robolectric with the extras the ThinQ app passes (START from -Dstart, the
// device from -Ddevice), runs until the started screen has loaded the device and prints the screen's
// class and its visible texts:
//   mvn -B test -Dtest=Launcher -Dstart=HG -Dsurefire.failIfNoSpecifiedTests=false
// Tests call start() once each: each start plays a fresh process in the test's fresh application.
package com.misalor.streaming.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.octopus.tentacles.lte.RacAgentService;
import com.misalor.streaming.mqtt.MqttManager;
import com.misalor.streaming.network.cmd.CmdManager;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.base.ForegroundTracker;
import com.misalor.streaming.ui.base.UpdateChecker;
import com.misalor.streaming.ui.main.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.MqttBroker;
import standin.RacServer;
import standin.Robot;
import standin.RobotPeer;
import standin.ThinqServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Launcher {

    /** The stand-ins of one start and the screen it reached; close() stops them. */
    public static final class Run implements AutoCloseable {
        public final Robot robot;
        public final ThinqServer thinq;
        public final MqttBroker mqtt;
        public final RobotPeer peer;
        public final RacServer rac;
        private final ServiceController<RacAgentService> racService;
        public Intent introIntent;
        public Activity screen;
        public boolean loaded;
        private ActivityController<? extends Activity> screenController;

        Run(String deviceId) throws Exception {
            robot = new Robot(deviceId);
            thinq = new ThinqServer(robot).start();
            mqtt = new MqttBroker(ThinqServer.caCertificate(), ThinqServer.caKeys().getPrivate());
            thinq.broker = mqtt;
            peer = new RobotPeer(robot.alias);
            rac = new RacServer(peer);
            thinq.racUri = rac.host();
            // the host's part of bindService
            Application app = RuntimeEnvironment.getApplication();
            racService = Robolectric.buildService(RacAgentService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, RacAgentService.class), racService.get().onBind(null));
        }

        @Override
        public void close() throws Exception {
            // the screen ends as the app's would, leaving no listener behind in the app's singletons
            if (screenController != null && !screen.isDestroyed()) {
                screenController.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            MqttManager.getInstance().stop();
            racService.destroy();
            rac.close();
            peer.close();
            mqtt.stop();
            thinq.stop();
        }
    }

    /** The launch extras of the ThinQ app, its servers being the stand-in's. */
    public static Intent thinqIntent(String start, Run run) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class);
        intent.putExtra("START", start);
        intent.putExtra("DEVICE_ID", run.robot.deviceId);
        intent.putExtra("X_EMP_TOKEN", run.thinq.empToken);
        intent.putExtra("X_USER_NO", "user-1");
        intent.putExtra("X_COUNTRY_CODE", "US");
        intent.putExtra("X_LANGUAGE_CODE", "en-US");
        intent.putExtra("X_SERVICE_PHASE", "OP");
        intent.putExtra("REFRESH_TOKEN", run.thinq.refreshToken);
        intent.putExtra("THINQ_SERVER_URI", run.thinq.thinqUri());
        intent.putExtra("OAUTH_SERVER_URI", run.thinq.oauthUri());
        intent.putExtra("RE_LOGIN", "N");
        intent.putExtra("CAMERA_START", false);
        return intent;
    }

    /** Starts the stand-ins and IntroActivity, then the screen it opens, until it has the device. */
    public static Run start(String start, String deviceId) throws Exception {
        return start(start, deviceId, run -> { });
    }

    /** The same, the stand-ins and the launch intent first set up by before. */
    public static Run start(String start, String deviceId, Consumer<Run> before) throws Exception {
        Run run = new Run(deviceId);
        // a fresh process: no screen started yet, no model spec held, no MQTT or relay session
        Field started = ForegroundTracker.class.getDeclaredField("startedCount");
        started.setAccessible(true);
        started.setInt(ForegroundTracker.getInstance(), 0);
        CmdManager.getInstance().clearDeviceSpec();
        MqttManager.getInstance().stop();
        Field mqttListeners = MqttManager.class.getDeclaredField("listeners");
        mqttListeners.setAccessible(true);
        ((List<?>) mqttListeners.get(MqttManager.getInstance())).clear();
        Field racSession = RacAgentService.class.getDeclaredField("session");
        racSession.setAccessible(true);
        Object oldSession = racSession.get(null);
        if (oldSession != null) {
            oldSession.getClass().getMethod("disconnect").invoke(oldSession);
            racSession.set(null, null);
        }
        // the store page the version check reads, at the installed version
        run.thinq.files.put("store", ("<div class=\"htlgb\">1.4.0</div>" + " ".repeat(120)).getBytes(StandardCharsets.UTF_8));
        UpdateChecker.getInstance().setStoreUrl(run.thinq.baseUri() + "/files/store?id=%s");

        run.introIntent = thinqIntent(start, run);
        before.accept(run);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, run.introIntent).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        if (next == null) {
            return run;
        }
        runUntil(() -> !AppPrefs.getInstance().getThinqRacUri().isEmpty(), 3000);
        run.screenController = Robolectric.buildActivity(classOf(next), next).setup();
        run.screen = run.screenController.get();
        final Activity screen = run.screen;
        run.loaded = runUntil(() -> hasDevice(screen), 15000);
        return run;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Runs the main looper in step with the clock until condition holds or limitMs of looper time
     * have passed (the security verdict closes a screen about 20 s after it opens).
     */
    public static boolean runUntil(BooleanSupplier condition, long limitMs) throws InterruptedException {
        for (long spent = 0; spent < limitMs; spent += 20) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return condition.getAsBoolean();
    }

    /** The device's spec (device screens) or its remote link (HomeView) is in, no loading dialog is up. */
    static boolean hasDevice(Activity screen) {
        boolean device = false;
        for (Class<?> c = screen.getClass(); c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(screen);
                    if (field.getName().equals("loadingDialog") && value != null && ((Dialog) value).isShowing()) {
                        return false;
                    }
                    if (field.getName().equals("deviceSpec") && value != null
                            || field.getName().equals("isRemoteConnected") && Boolean.TRUE.equals(value)) {
                        device = true;
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // not a field this check reads
                }
            }
        }
        return device;
    }

    /** Texts shown on the screen and in its showing dialogs, in view order. */
    public static List<String> visibleTexts(Activity screen) {
        Set<String> texts = new LinkedHashSet<>();
        collect(screen.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return new ArrayList<>(texts);
    }

    private static void collect(View view, Set<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    @Test
    public void run() throws Exception {
        try (Run run = start(System.getProperty("start", "HV"), System.getProperty("device", "robot-1"))) {
            if (run.screen == null) {
                System.out.println("No screen opened");
                return;
            }
            System.out.println("Screen: " + run.screen.getClass().getName() + (run.loaded ? "" : " (device not loaded)"));
            for (String text : visibleTexts(run.screen)) {
                System.out.println("  " + text);
            }
        }
    }
}
