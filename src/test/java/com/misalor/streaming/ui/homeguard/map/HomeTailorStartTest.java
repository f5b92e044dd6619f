/*
 * Starts the whole app through Launcher as a "PM" start for one robot and checks that the robot's
 * video and its map come up together. The test polls the screen's private isVideoConnected flag
 * and the map mode through Launcher.runUntil with a limit of 10000, then checks that StartCamera
 * was sent, and try-with-resources closes the run.
 */
package com.misalor.streaming.ui.homeguard.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misalor.streaming.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;

/** The home map as the ThinQ app opens it (START=PM), against all the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeTailorStartTest {

    @Test
    public void theRobotsPicturePlaysBesideItsMap() throws Exception {
        try (Launcher.Run run = Launcher.start("PM", "robot-1")) {
            // run.screen is the activity the launch ended on, cast to the map screen.
            HomeTailorActivity screen = (HomeTailorActivity) run.screen;
            HomeTailorMapView map = screen.findViewById(com.misalor.streaming.R.id.map);
            Field playing = HomeTailorActivity.class.getDeclaredField("isVideoConnected");
            playing.setAccessible(true);
            assertTrue(Launcher.runUntil(() -> {
                try {
                    return playing.getBoolean(screen) && map.getMode() == HomeTailorMapView.MapMode.NORMAL;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }, 10000));
            assertTrue(run.robot.commands.contains("StartCamera"));
        }
    }
}
