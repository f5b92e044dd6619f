/*
 * Drives the home map screen under Robolectric against an in-process MQTT broker and the base
 * class's test robot, whose recorded command strings and state the tests read back. Each test
 * opens the screen through open(), which runs the main looper until the map view reaches NORMAL,
 * then acts through synthetic touches, clicks and dialog buttons. Touch points come from at(),
 * which turns robot map coordinates into view pixels, so taps, pins and drawn outlines can be
 * checked against the robot's own rectangles. Private view state is read by reflection, and every
 * controller opened is kept in screens so teardown can destroy it before the MQTT client and
 * broker stop.
 */
package com.misalor.streaming.ui.homeguard.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalor.streaming.R;
import com.misalor.streaming.RkApplicationTest;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.mqtt.MqttManager;
import com.misalor.streaming.network.ThinqTestBase;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;
import com.misalor.streaming.prefs.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPath;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.MqttBroker;

/** The home map screen (START=PM) against the ThinQ stand-in, its robot and the broker. */
public class HomeTailorActivityTest extends ThinqTestBase {
    /**
     * Started before each test and stopped last in teardown, after the MQTT client.
     */
    private MqttBroker broker;
    /**
     * Both set by open(); at(), draw() and the reflection helpers read map, so they only work
     * after open().
     */
    private HomeTailorActivity screen;
    private HomeTailorMapView map;
    /**
     * Every controller built here, in opening order; teardown destroys them all, and the help test
     * reaches the first one as index 0.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startBroker() throws Exception {
        broker = startMqttBroker();
        RkApplicationTest.resetForegroundTracker();
        // Stored before any screen opens, so every test starts from the same guide preference.
        AppPrefs.getInstance().setHomeguardGuideNotShowAgain(true);
    }

    @After
    public void stopBroker() {
        // the screens leave the MQTT listeners and the looper as they found them
        for (ActivityController<?> opened : screens) {
            opened.pause().stop().destroy();
        }
        // The demo flag is process-wide, so it is cleared here or the next test would open the
        // demo map instead of asking the robot.
        AppConfig.getInstance().useDemoMap = false;
        MqttManager.getInstance().stop();
        broker.stop();
    }

    /** Opens the screen as IntroActivity does for "PM" and waits for the robot's map. */
    private void open() throws InterruptedException {
        Intent intent = new Intent(app, HomeTailorActivity.class).putExtra("key_start_type", "PM");
        ActivityController<HomeTailorActivity> controller = Robolectric.buildActivity(HomeTailorActivity.class, intent).setup();
        screens.add(controller);
        screen = controller.get();
        map = screen.findViewById(R.id.map);
        // The robot's map arrives over MQTT from other threads, so each round drains the main
        // looper and then sleeps 5 ms of real time, for up to 30 s; the assertion after the loop
        // fails the test if the map never reached NORMAL.
        long end = System.currentTimeMillis() + 30000;
        while (map.getMode() != HomeTailorMapView.MapMode.NORMAL && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(HomeTailorMapView.MapMode.NORMAL, map.getMode());
    }

    /** The view point of a map point (source units, y up), as the map format places it. */
    private float[] at(int[] rect, float x, float y) {
        // Scale is map units per view pixel, the larger of the two ratios so the whole rectangle
        // fits, and the spare axis is centred. Example with a 500 x 500 view and rect {0, 0, 5000,
        // 4000}: scale = max(10, 8) = 10, the map is 500 x 400 px, offX = 0 and offY = 50, so map
        // point (3000, 700) lands at (300, 50 + 3300 / 10) = (300, 380).
        int width = map.getWidth();
        int height = map.getHeight();
        float rectWidth = rect[2] - rect[0];
        float rectHeight = rect[3] - rect[1];
        float scale = Math.max(rectWidth / width, rectHeight / height);
        float mapWidth = (rect[2] - rect[0]) / scale;
        float mapHeight = (rect[3] - rect[1]) / scale;
        float offX = width > mapWidth ? (width - mapWidth) / 2 : 0;
        // The vertical offset applies only when the width is filled, the one case where the height
        // can have room left over.
        float offY = width <= mapWidth && height > mapHeight ? (height - mapHeight) / 2 : 0;
        // Y is measured down from the rectangle's top edge rect[3], turning the map's y-up into
        // the view's y-down.
        return new float[]{offX + (x - rect[0]) / scale, offY + (rect[3] - y) / scale};
    }

    private static void touch(View view, int action, float x, float y) {
        // Both the down time and the event time are the current shadowed uptime, so a DOWN and the
        // UP sent right after it are 0 ms apart.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A single tap (after the double-tap time since the last one). */
    private static void tap(View view, float[] point) {
        // Advancing the looper clock also advances the uptime the touch events are stamped with,
        // so this tap is not read as the second half of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        touch(view, MotionEvent.ACTION_DOWN, point[0], point[1]);
        touch(view, MotionEvent.ACTION_UP, point[0], point[1]);
        // Runs what the tap posted before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The robot records each command as its name, a space and a JSON payload; this returns the
     * payload of the first one with that name whose TYPE matches, any TYPE when type is null, or
     * null when none was sent.
     */
    private JsonObject sent(String command, String type) {
        // The list is read under its own lock because commands can arrive while the test reads it.
        synchronized (robot.commands) {
            for (String c : robot.commands) {
                if (c.startsWith(command + " ")) {
                    JsonObject set = JsonParser.parseString(c.substring(command.length() + 1)).getAsJsonObject();
                    if (type == null || type.equals(set.get("TYPE").getAsString())) {
                        return set;
                    }
                }
            }
        }
        return null;
    }

    private boolean sent(String command) {
        synchronized (robot.commands) {
            // Matches a command sent bare, such as GetHomeTailorMap, or one with a payload after a
            // space.
            return robot.commands.stream().anyMatch(c -> c.equals(command) || c.startsWith(command + " "));
        }
    }

    /** One frame of the map on a canvas that keeps the paths drawn (sections, then sub-sections). */
    private ShadowLegacyCanvas draw() {
        // A bitmap canvas the size of the map view; its shadow records every path drawn, in order,
        // and the path indexes in assertOutline refer to that order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        return Shadow.extract(canvas);
    }

    private static void assertOutline(float[][] expected, ShadowLegacyCanvas canvas, int path) {
        // The points of the path drawn at index path, compared one by one within 0.01 px once the
        // counts match.
        List<ShadowPath.Point> points = ((ShadowPath) Shadow.extract(canvas.getDrawnPath(path))).getPoints();
        assertEquals(expected.length, points.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], points.get(i).getX(), 0.01);
            assertEquals(expected[i][1], points.get(i).getY(), 0.01);
        }
    }

    /** A room's outline as the map draws it: corners 1, 2, 3, 0 of (left, bottom, right, top). */
    private float[][] outline(int[] rect, int[] room) {
        // For a room {left, bottom, right, top} = {3000, 0, 5000, 2000} the corners are (5000, 0),
        // (5000, 2000), (3000, 2000), (3000, 0), each passed through at().
        return new float[][]{at(rect, room[2], room[1]), at(rect, room[2], room[3]), at(rect, room[0], room[3]), at(rect, room[0], room[1])};
    }

    /** The map view's own state: the station, the robot and the pan/zoom/turn matrix. */
    private Object field(String name) throws Exception {
        // A renamed field fails here with NoSuchFieldException rather than in an assertion.
        Field field = HomeTailorMapView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(map);
    }

    private HomeTailorMapView.LocationPoint point(String name) throws Exception {
        return (HomeTailorMapView.LocationPoint) field(name);
    }

    private float[] matrix() throws Exception {
        // The standard 3 x 3 Matrix layout, which the tests index with Matrix.MSCALE_X and
        // Matrix.MSKEW_Y.
        float[] values = new float[9];
        ((Matrix) field("matrix")).getValues(values);
        return values;
    }

    private static MotionEvent pinch(int action, float... xs) {
        // Pointer ids follow the array index and every pointer sits at y = 150, so the distance
        // between two pointers is just the difference of their x values.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 150;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void showsTheRobotsMapStationAndRobotAndZoomsAndTurns() throws Exception {
        open();
        // The screen asks the robot for its map, and the robot answers in more than one packet,
        // which the view must put together before it draws.
        assertTrue(sent("GetHomeTailorMap"));
        assertTrue(robot.mapPackets().size() > 1);
        ShadowLegacyCanvas canvas = draw();
        // Three paths: the two rooms at indexes 0 and 1, then the obstacle at 2.
        assertEquals(3, canvas.getPathPaintHistoryCount());
        assertOutline(outline(robot.mapRect, robot.rooms[0]), canvas, 0);
        assertOutline(outline(robot.mapRect, robot.rooms[1]), canvas, 1);
        assertOutline(outline(robot.mapRect, robot.obstacle), canvas, 2);
        // station and robot at the stand-in's HOMETAILOR pose (map-relative, y down)
        assertEquals(1000, point("stationPoint").posX, 0);
        assertEquals(2500, point("stationPoint").posY, 0);
        assertEquals(1000, point("robotPoint").posX, 0);
        assertEquals(2500, point("robotPoint").posY, 0);

        // fingers 180 px apart, then 220 (the pinch starts), then 440: twice the size
        map.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 70));
        map.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 250));
        map.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 50, 270));
        map.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, -60, 380));
        // The length of the matrix's first column is the scale whatever the turn: 440 / 220 = 2.
        assertEquals(2.0, Math.hypot(matrix()[Matrix.MSCALE_X], matrix()[Matrix.MSKEW_Y]), 0.01);

        screen.findViewById(R.id.iv_rotate).performClick();
        // A quarter turn of the 2x scale: cos 90° x 2 = 0 in MSCALE_X and sin 90° x 2 = 2 in
        // MSKEW_Y.
        float[] turned = matrix();
        assertEquals(0, turned[Matrix.MSCALE_X], 0.001);
        assertEquals(2.0, turned[Matrix.MSKEW_Y], 0.01);
    }

    @Test
    public void tapInARoomSendsAddSaveKeepsTheReachedPositionAsAPinAndEditMovesIt() throws Exception {
        open();
        // Save starts disabled because nothing has been placed yet.
        assertFalse(screen.findViewById(R.id.btn_save).isEnabled());
        // These two points produce no SetHomeGuardMultiLocation command, even after 500 ms of
        // looper time.
        tap(map, at(robot.mapRect, 3000, 700));
        tap(map, at(robot.mapRect, 1000, 1500));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(sent("SetHomeGuardMultiLocation"));

        // The third tap sends ADD with the point in y-down form, X 400 and Y 3000 - 600 = 2400,
        // which is also where the robot reports itself afterwards.
        tap(map, at(robot.mapRect, 400, 600));
        await(() -> screen.findViewById(R.id.btn_save).isEnabled());
        JsonObject add = sent("SetHomeGuardMultiLocation", "ADD");
        assertEquals(400, Float.parseFloat(add.get("X").getAsString()), 1);
        assertEquals(3000 - 600, Float.parseFloat(add.get("Y").getAsString()), 1);
        // Once the robot has arrived, the joystick is enabled and the moving notice is hidden.
        assertTrue(screen.findViewById(R.id.v_control).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.v_moving_noti).getVisibility());
        assertEquals(400, point("robotPoint").posX, 1);
        assertEquals(2400, point("robotPoint").posY, 1);

        // Saving adds one pin, sends SaveHomeGuardPosition, sets the result flag and disables save
        // until the next move.
        screen.findViewById(R.id.btn_save).performClick();
        await(() -> map.getLocationPointSize() == 1);
        assertTrue(sent("SaveHomeGuardPosition"));
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("key_is_location_position", false));
        assertFalse(screen.findViewById(R.id.btn_save).isEnabled());

        // move it: tap the pin, confirm, tap its new place in the other room, save
        draw();
        float[] pin = at(robot.mapRect, 400, 600);
        // The tap goes 5 px above the pin's map point (400, 600).
        tap(map, new float[]{pin[0], pin[1] - 5});
        // Confirming the dialog puts the map into EDIT mode for that pin.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertEquals(HomeTailorMapView.MapMode.EDIT, map.getMode());
        // The new spot sends EDIT for pin index 1, and after save the pin stands at y-down (3000,
        // 3000 - 2200 = 800).
        tap(map, at(robot.mapRect, 3000, 2200));
        await(() -> screen.findViewById(R.id.btn_save).isEnabled());
        assertEquals("1", sent("SetHomeGuardMultiLocation", "EDIT").get("INDEX").getAsString());
        screen.findViewById(R.id.btn_save).performClick();
        await(() -> map.getMode() == HomeTailorMapView.MapMode.NORMAL);
        HomeTailorMapView.LocationPoint moved = ((List<HomeTailorMapView.LocationPoint>) field("locationPoints")).get(0);
        assertEquals(1, map.getLocationPointSize());
        assertEquals(3000, moved.posX, 1);
        assertEquals(800, moved.posY, 1);
    }

    @Test
    public void deleteModeTapOnAPinAndConfirmSendsDeleteAndDropsThePin() throws Exception {
        // One saved entry on the robot before the screen opens, in y-down form: Y 2400 is drawn at
        // map y 3000 - 2400 = 600, where the pin is tapped below.
        JsonObject saved = new JsonObject();
        saved.addProperty("Index", "1");
        saved.addProperty("X", "400");
        saved.addProperty("Y", "2400");
        saved.addProperty("Theta", "0");
        robot.homeMon.getAsJsonArray("LOCATE_LIST").add(saved);
        open();
        assertEquals(1, map.getLocationPointSize());

        // 600 ms of looper time pass before the click, as the photo tests' click helper waits to
        // get past a 500 ms click throttle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        screen.findViewById(R.id.btn_right_second).performClick();
        assertEquals(HomeTailorMapView.MapMode.DELETE, map.getMode());
        draw();
        float[] pin = at(robot.mapRect, 400, 600);
        tap(map, new float[]{pin[0], pin[1] - 5});
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // Confirming removes the pin, sends DELETE with its index and empties the robot's list.
        await(() -> map.getLocationPointSize() == 0);
        JsonObject delete = sent("SetHomeGuardMultiLocation", "DELETE");
        assertEquals("1", delete.get("INDEX").getAsString());
        assertEquals(0, robot.homeMon.getAsJsonArray("LOCATE_LIST").size());
    }

    @Test
    public void joystickRepeatsSetJoyEvery4sAndThePictureEnlargesOnTap() throws Exception {
        open();
        // The joystick stays disabled until the robot has moved to a tapped place.
        tap(map, at(robot.mapRect, 400, 600));
        await(() -> screen.findViewById(R.id.v_control).isEnabled());

        View joystick = screen.findViewById(R.id.v_control);
        // A press at the top centre, 10% down, is a forward push, and it sends the first FORWARD
        // at once.
        touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f, joystick.getHeight() * 0.1f);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> robot.drives.size() == 1);
        // 3900 ms of looper time give no repeat; the next 100 ms reach 4 s and bring the second
        // FORWARD.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, robot.drives.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> robot.drives.size() == 2);
        // Lifting the finger sends RELEASE and ends the repeats.
        touch(joystick, MotionEvent.ACTION_UP, joystick.getWidth() / 2f, joystick.getHeight() * 0.1f);
        await(() -> robot.drives.size() == 3);
        assertEquals(List.of("FORWARD", "FORWARD", "RELEASE"), robot.drives);

        VideoGestureLayout picture = screen.findViewById(R.id.scale_panel);
        // The picture panel starts at a fifth of its size, and one tap plus 300 ms of looper time
        // bring it to full size.
        assertEquals(0.2f, picture.getScaleX(), 0.001);
        tap(picture, new float[]{10, 10});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1.0f, picture.getScaleX(), 0.001);
    }

    @Test
    public void backWithAnUnsavedMoveAsksAndCancelsThePositionBeforeClosing() throws Exception {
        open();
        tap(map, at(robot.mapRect, 400, 600));
        await(() -> sent("SetHomeGuardMultiLocation"));

        // With a move sent but not saved, back only opens a dialog; confirming it finishes the
        // screen and sends CancelHomeGuardPosition.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertTrue(screen.isFinishing());
        await(() -> sent("CancelHomeGuardPosition"));
    }

    @Test
    public void helpOpensTheGuideAndTheScreenStaysForTheWayBack() throws Exception {
        open();
        // The same 600 ms wait before a click as in the delete test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        screen.findViewById(R.id.btn_right_first).performClick();
        assertEquals(GuideDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // the guide covers the screen
        screens.get(0).pause();
        // Pausing, as the guide covering the screen does, must not finish it, so the user comes
        // back to the same map.
        assertFalse(screen.isFinishing());
        screens.get(0).resume();
    }

    @Test
    public void newMapConfirmedSendsCreateMapAndHandsOverToTheThinqApp() throws Exception {
        open();
        // A new map needs confirming; then the screen sends CREATE_MAP, the robot turns to
        // CLEAN_LEARNING and an ACTION_VIEW intent opens another app's store page.
        screen.findViewById(R.id.iv_new_draw).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(screen).peekNextStartedActivity().getAction()));
        assertEquals("CREATE_MAP", sent("CreateHomeTailorMap", null).get("CMD").getAsString());
        assertEquals("CLEAN_LEARNING", robot.state());
        assertEquals("market://details?id=com.misalor.nuts", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void createMapScreenButtonSendsCreateMapAndHandsOver() throws Exception {
        ActivityController<CreateMapActivity> controller = Robolectric.buildActivity(CreateMapActivity.class).setup();
        screens.add(controller);
        CreateMapActivity create = controller.get();
        // deviceSpec is a private field inherited from DeviceControlActivity, and it is filled
        // only after setup returns, so the button is clicked once it is set.
        Field spec = DeviceControlActivity.class.getDeclaredField("deviceSpec");
        spec.setAccessible(true);
        await(() -> {
            try {
                return spec.get(create) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        create.findViewById(R.id.btn_create_map).performClick();
        await(() -> shadowOf(create).peekNextStartedActivity() != null);
        assertEquals("CREATE_MAP", sent("CreateHomeTailorMap", null).get("CMD").getAsString());
        assertEquals("market://details?id=com.misalor.nuts", shadowOf(create).getNextStartedActivity().getDataString());
    }

    @Test
    public void mapSetBeforeTheFirstLayoutIsParsedThen() {
        // A bare view with no size keeps the map data set now and parses it only once layout gives
        // it 320 x 357.
        HomeTailorMapView view = new HomeTailorMapView(app, null);
        view.setMapByteData(robot.floorMap());
        assertEquals(HomeTailorMapView.MapMode.NONE, view.getMode());
        view.layout(0, 0, 320, 357);
        assertEquals(HomeTailorMapView.MapMode.NORMAL, view.getMode());
    }

    @Test
    public void demoMapShowsTheAssetWithoutAskingTheRobot() throws Exception {
        // Set before the screen opens; teardown clears it again.
        AppConfig.getInstance().useDemoMap = true;
        open();
        assertFalse(sent("GetHomeTailorMap"));
        ShadowLegacyCanvas canvas = draw();
        // FloorMap3.dat: three rooms in 5000 x 4000, a table in the first
        int[] rect = {0, 0, 5000, 4000};
        // Four paths, three rooms and then the table, so index 1 is the second room and index 3
        // the table.
        assertEquals(4, canvas.getPathPaintHistoryCount());
        assertOutline(outline(rect, new int[]{3000, 0, 5000, 2000}), canvas, 1);
        assertOutline(outline(rect, new int[]{1800, 800, 2400, 1400}), canvas, 3);
    }
}
