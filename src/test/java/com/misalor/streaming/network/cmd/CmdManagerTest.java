/*
 * Checks how CmdManager obtains a robot's model file. It asks the server's modeljson endpoint
 * about the model, downloads /files/modeljson only when the version differs from the one saved in
 * AppPrefs, and hands the parsed RkDeviceSpec to the callback. An unparsable file gives a null
 * spec that is not kept.
 */
package com.misalor.streaming.network.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misalor.streaming.network.ThinqTestBase;
import com.misalor.streaming.prefs.AppPrefs;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CmdManagerTest extends ThinqTestBase {

    /**
     * The in-memory spec is cleared on each call so that every load goes to the server. A null
     * spec also makes the list non-empty, so the wait ends for failed loads too.
     */
    private RkDeviceSpec load() {
        List<RkDeviceSpec> specs = new ArrayList<>();
        CmdManager.getInstance().clearDeviceSpec();
        CmdManager.getInstance().getControlAction(spec -> specs.add(spec), robot.modelName);
        await(() -> !specs.isEmpty());
        return specs.get(0);
    }

    private long downloads() {
        // Counts downloads of the model file itself, as opposed to the metadata request.
        return server.requests.stream().filter("GET /files/modeljson"::equals).count();
    }

    @Test
    public void modelFileIsDownloadedWhenItsVersionChanges() {
        RkDeviceSpec spec = load();
        assertEquals("basicCtrl", spec.getCmdData().SetCleanStart.ctrlKey);
        assertEquals("CLEAN_START", spec.getCmdData().SetCleanStart.dataValue);
        assertTrue(spec.getModule_option().SMART_TURBO);
        assertEquals("@RK_STATE_MONITORING_READY_W", spec.getValue().State.option.get("STANDBY"));
        assertTrue(server.requests.contains("GET /v1/service/application/modeljson?modelName=RK-STANDIN&deviceId=robot-1"));
        assertEquals(1, downloads());

        // A second load at the same version downloads nothing.
        load();
        assertEquals(1, downloads());

        // Raising the robot's version to 2.0 makes the next load download again and save 2.0.
        robot.modelJsonVer = "2.0";
        assertEquals("2.0", load().getInfo().version);
        assertEquals(2, downloads());
        assertEquals("2.0", AppPrefs.getInstance().getModelJsonVer());
    }

    @Test
    public void unreadableModelFileGivesNoSpecAndIsNotKept() {
        // The file's Info object is empty, so parsing yields no spec.
        server.files.put("modeljson", "{\"Info\":{}}".getBytes(StandardCharsets.UTF_8));
        assertNull(load());
        assertNull(CmdManager.getInstance().getDeviceSpec());
    }
}
