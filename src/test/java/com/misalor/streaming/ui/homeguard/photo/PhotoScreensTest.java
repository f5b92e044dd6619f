/*
 * Exercises the photo list and photo view screens under Robolectric against an in-process MQTT
 * broker, the base class's server and its robot with a photo store. Screens are opened through
 * open(), which records each controller for teardown, and until() then runs the main looper in 20
 * ms steps while real time passes, because replies come from other threads. The list is read back
 * as "date|time" strings through rows(), the photo view through page() and shown(), and toasts
 * through texts(), so tests compare plain values. One test changes the SDK level, which is
 * process-wide, and restores it in finally.
 */
package com.misalor.streaming.ui.homeguard.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.misalor.streaming.R;
import com.misalor.streaming.constants.StorageConstants;
import com.misalor.streaming.dialog.LoadingDialog;
import com.misalor.streaming.network.ThinqTestBase;
import com.misalor.streaming.RkApplicationTest;
import com.misalor.streaming.mqtt.MqttManager;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;
import com.misalor.streaming.ui.homeview.HomeViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MqttBroker;
import standin.Robot;
import uk.co.senab.photoview.PhotoView;

/** The photo screens against the ThinQ stand-in's robot and its photo store. */
public class PhotoScreensTest extends ThinqTestBase {

    private MqttBroker broker;
    /**
     * Kept apart from screens so openPhoto can pause the list when the photo view covers it.
     */
    private ActivityController<PhotoListActivity> listScreen;
    /**
     * Each controller opened, destroyed in teardown in opening order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startBroker() throws Exception {
        broker = startMqttBroker();
        RkApplicationTest.resetForegroundTracker();
    }

    @After
    public void stopBroker() {
        // the screens leave the MQTT listeners and the looper as they found them
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        MqttManager.getInstance().stop();
        broker.stop();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume before the controller is
        // recorded.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** Runs the main looper in step with the clock until condition holds (8 s of looper time at most). */
    private static void until(BooleanSupplier condition) {
        // spent counts looper time, not wall time, and is checked before each step, so the loop
        // gives up after 401 steps, when spent reaches 8020 and exceeds 8000.
        for (int spent = 0; !condition.getAsBoolean(); spent += 20) {
            if (spent > 8000) {
                throw new AssertionError("timed out");
            }
            try {
                // The real sleep lets broker and server threads deliver replies, which the looper
                // then handles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(20);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A click as the user makes it, past the screens' 500 ms click throttle. */
    private static void click(Activity screen, int id) {
        // 600 ms of looper time first, past the throttle, then 20 ms so the work the click posts
        // runs.
        idle(600);
        screen.findViewById(id).performClick();
        idle(20);
    }

    /** Opens the list as HomeGuardActivity's photo row does and waits for the robot's photos. */
    private PhotoListActivity openList() {
        listScreen = open(PhotoListActivity.class, new Intent(app, PhotoListActivity.class));
        PhotoListActivity list = listScreen.get();
        // Loaded means the server has seen a fileList request and no loading dialog is showing.
        until(() -> server.requests.stream().anyMatch(r -> r.endsWith("/fileList")) && !loading());
        return list;
    }

    private static boolean loading() {
        // Any LoadingDialog still showing counts, whichever screen showed it.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing());
    }

    /** The rows shown: "date|time" for a row that opens a date group, "|time" for the others. */
    private static List<String> rows(PhotoListActivity list) {
        RecyclerView view = list.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        // An empty list when the recycler is hidden, as in the empty-store case; only rows laid
        // out as children are read.
        for (int i = 0; view.getVisibility() == View.VISIBLE && i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            String date = row.findViewById(R.id.v_top).getVisibility() == View.VISIBLE
                    ? ((TextView) row.findViewById(R.id.tv_top)).getText().toString() : "";
            rows.add(date + "|" + ((TextView) row.findViewById(R.id.tv_title)).getText());
        }
        return rows;
    }

    private static void tapRow(PhotoListActivity list, int i) {
        // The same 600 ms wait as click(), then the row's own v_row view is clicked.
        idle(600);
        ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(i).findViewById(R.id.v_row).performClick();
    }

    /** Opens the photo view from row i of the list, as a tap on it does. */
    private PhotoConfirmActivity openPhoto(PhotoListActivity list, int i) {
        tapRow(list, i);
        // The intent the row tap started goes to a new controller, and the list is paused first as
        // it would be when covered.
        Intent next = shadowOf(list).getNextStartedActivity();
        listScreen.pause();
        PhotoConfirmActivity confirm = open(PhotoConfirmActivity.class, next).get();
        // Returns only once page 0 shows a bitmap.
        until(() -> shown(confirm, 0) != null);
        return confirm;
    }

    /** The photo view of page i, once its photo is in. */
    private static PhotoView page(PhotoConfirmActivity confirm, int i) {
        CustomViewPager pager = confirm.findViewById(R.id.view_pager);
        PhotoPagerAdapter adapter = (PhotoPagerAdapter) pager.getAdapter();
        // null until the adapter, the page's fragment and that fragment's view all exist, so
        // until() can poll it while pages load.
        if (adapter == null || adapter.getFragmentAt(i) == null || adapter.getFragmentAt(i).getView() == null) {
            return null;
        }
        return adapter.getFragmentAt(i).getView().findViewById(R.id.iv_photo);
    }

    private static Bitmap shown(PhotoConfirmActivity confirm, int i) {
        PhotoView view = page(confirm, i);
        // null also while the photo view has no drawable yet.
        return view == null || view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The latest toast's texts in List.toString form, so a single text reads "[text]".
        return toast == null ? null : texts(toast.getView()).toString();
    }

    /**
     * Depth first, in child order; views that are neither TextView nor ViewGroup add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void listShowsTheRobotsPhotosByDateNewestFirst() {
        PhotoListActivity list = openList();
        // Three photos in two date groups: only the first row of each group shows its date, so the
        // second row is "|8:05 AM".
        assertEquals(Arrays.asList("Dec 14, 2026|9:40 PM", "|8:05 AM", "Dec 13, 2026|9:15 AM"), rows(list));
        assertEquals(View.GONE, list.findViewById(R.id.v_empty_photo).getVisibility());

        // the robot takes new photos and says so: the list is loaded again
        robot.takePhoto(new Robot.Photo("3", "26.12.15", "07", "30", new int[][]{{64, 48}}));
        server.publishReports();
        until(() -> rows(list).size() == 4);
        assertEquals("Dec 15, 2026|7:30 AM", rows(list).get(0));
    }

    @Test
    public void emptyStoreGivesTheEmptyView() {
        // No photos on the robot before the list opens.
        robot.photos.clear();
        PhotoListActivity list = openList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.v_empty_photo).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void deleteRemovesTheSelectedPhotosHereAndOnTheRobot() {
        PhotoListActivity list = openList();
        // Selection mode, rows 0 and 2 selected, delete confirmed: the list keeps only the middle
        // row, the robot only photo "1", and RESULT_OK is set.
        click(list, R.id.btn_right_second);
        tapRow(list, 0);
        tapRow(list, 2);
        click(list, R.id.delete_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        until(() -> rows(list).size() == 1);
        assertEquals(Arrays.asList("Dec 14, 2026|8:05 AM"), rows(list));
        assertEquals(1, robot.photos.size());
        assertEquals("1", robot.photos.get(0).index);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void photoViewShowsTheDecryptedPhotoWithItsGroupSwipesAndZooms() {
        // Row 1 opens an 80 x 60 photo from a group of three, so thumbnail covers 01 to 03 are
        // enabled, 04 is not, and 01 is selected.
        PhotoConfirmActivity confirm = openPhoto(openList(), 1);
        Bitmap bitmap = shown(confirm, 0);
        assertEquals(80, bitmap.getWidth());
        assertEquals(60, bitmap.getHeight());
        // the group's three photos in the thumbnails, the other two slots empty
        until(() -> ((ImageView) confirm.findViewById(R.id.iv_thumb_03)).getDrawable() instanceof BitmapDrawable);
        assertTrue(confirm.findViewById(R.id.iv_cover_03).isEnabled());
        assertFalse(confirm.findViewById(R.id.iv_cover_04).isEnabled());
        assertTrue(confirm.findViewById(R.id.iv_cover_01).isSelected());

        CustomViewPager pager = confirm.findViewById(R.id.view_pager);
        pager.beginFakeDrag();
        // Dragging left by 80% of the width pages to item 1, the 88 px wide photo, and moves the
        // selection to cover 02.
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        until(() -> pager.getCurrentItem() == 1 && shown(confirm, 1) != null);
        assertEquals(88, shown(confirm, 1).getWidth());
        assertTrue(confirm.findViewById(R.id.iv_cover_02).isSelected());

        // a tap gives the clean view, where a double tap zooms to 3x
        PhotoView photo = page(confirm, 1);
        View dummy = ((View) photo.getParent()).findViewById(R.id.v_dummy);
        // A tap on the page's v_dummy view at time 0, then 400 ms of looper time, puts the screen
        // in clean view.
        tap(dummy, 0);
        idle(400);
        assertTrue(confirm.isCleanView());
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart, stamped with explicit times, make a double tap that zooms the
        // photo to 3x.
        tap(photo, t);
        tap(photo, t + 150);
        assertEquals(3f, photo.getScale(), 0.01f);
    }

    private static void tap(View view, long time) {
        // Both events carry down time time, and the UP comes 50 ms later, both at (50, 50).
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void saveWritesTheShownPhotoToTheGallery() {
        // the second of the group's three photos, paged to as a swipe does
        PhotoConfirmActivity confirm = openPhoto(openList(), 1);
        CustomViewPager pager = confirm.findViewById(R.id.view_pager);
        // Item 1 is the 88 x 66 photo the saved file is checked against.
        pager.setCurrentItem(1);
        until(() -> shown(confirm, 1) != null);
        click(confirm, R.id.btn_save);
        until(() -> toast() != null);
        assertEquals("[Photo is saved at gallery]", toast());
        // MediaStore holds one image whose IS_PENDING is 0, so the write was completed, and its
        // file decodes to the shown photo's size.
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(0, row.getInt(1));
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(row.getString(0), size);
            assertEquals(88, size.outWidth);
            assertEquals(66, size.outHeight);
        }
    }

    /** Before Android 10 the photo is copied to the app's folder, and one already there is not copied again. */
    @Test
    public void savingAgainBeforeAndroid10FindsThePhotoAlreadySaved() {
        // SDK_INT is a static field, so the finally block puts 35 back for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Storage permissions granted for the pre-Android 10 path.
            shadowOf(app).grantPermissions(StorageConstants.storagePermissions);
            PhotoConfirmActivity confirm = openPhoto(openList(), 0);
            click(confirm, R.id.btn_save);
            until(() -> ShadowToast.shownToastCount() == 1);
            assertEquals("[Photo is saved at gallery]", toast());
            // The first save scans one file under the app directory; the second shows the same
            // toast but scans nothing new.
            assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
            assertTrue(new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next()).getPath().startsWith(StorageConstants.appDirectory));
            click(confirm, R.id.btn_save);
            until(() -> ShadowToast.shownToastCount() == 2);
            assertEquals("[Photo is saved at gallery]", toast());
            assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** START=PP: IntroActivity opens the photo view on the robot's newest photo. */
    @Test
    public void recentPhotoStartShowsTheNewestPhoto() {
        AppPrefs.getInstance().setThinqFileKey("");
        // The intent carries the flags and extras of a "PP" start.
        Intent intent = new Intent(app, PhotoConfirmActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("key_is_run_smart_thinq", true);
        intent.putExtra("key_start_type", "PP");
        PhotoConfirmActivity confirm = open(PhotoConfirmActivity.class, intent).get();
        until(() -> shown(confirm, 0) != null);
        // The newest photo is 104 px wide, and the pager holds two pages.
        assertEquals(104, shown(confirm, 0).getWidth());
        assertEquals(2, ((CustomViewPager) confirm.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals("Dec 14, 2026, 9:40 PM", ((TextView) confirm.findViewById(R.id.tv_new_photo_date)).getText().toString());
    }

    @Test
    public void photoViewActionsOpenHomeViewDialAndHelp() {
        PhotoConfirmActivity confirm = openPhoto(openList(), 0);
        // The third button dials, the first opens guide 3, and the second sends control-sync to
        // the server and then opens HomeViewActivity with start type "PP".
        click(confirm, R.id.btn_right_third);
        assertEquals(Intent.ACTION_DIAL, shadowOf(confirm).getNextStartedActivity().getAction());
        click(confirm, R.id.btn_right_first);
        Intent help = shadowOf(confirm).getNextStartedActivity();
        assertEquals(GuideDetailActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(3, help.getIntExtra("key_guide_index", -1));
        click(confirm, R.id.btn_right_second);
        // Both the request and the started activity are awaited, since the activity opens only
        // after the request.
        until(() -> server.requests.stream().anyMatch(r -> r.endsWith("/control-sync")) && shadowOf(confirm).peekNextStartedActivity() != null);
        Intent homeView = shadowOf(confirm).getNextStartedActivity();
        assertEquals(HomeViewActivity.class.getName(), homeView.getComponent().getClassName());
        assertEquals("PP", homeView.getStringExtra("key_start_type"));
    }
}
