/*
 * Runs the AE sync screen CameraAeSyncTest on the rear cameras and reads its outcome from the
 * records it writes to persist and from its static lastResult. setUp clears the three records,
 * writes the serial number file, resets the product line flags and sets lastResult to -1, so the
 * polling loops can tell when a run has ended. One case calibrates main, wide and tele in turn and
 * reports a pass. The other makes the HAL refuse the EEPROM write and expects a failure.
 */
package com.oppo.engineermode.camera.aesynctest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.camera2.CaptureResult;
import android.widget.TextView;

import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.util.ExternFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraAeSyncScreenTest {
    private static final String ACTION = "com.oplus.engineercamera.action.";
    private static final String PERSIST = "/mnt/vendor/persist/camera/";
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"master.bin", "wide.bin", "tele.bin"}) {
            // The records are removed so that any record found later was written by this run.
            new File(PERSIST + name).delete();
        }
        // The module's serial number, kept in persist by the factory.
        Files.write(new File(PERSIST + "rear_camera_SN.bin").toPath(), "SN-MAIN-000000017".getBytes());
        ExternFunction.resetProductLineTestFlag();
        // -1 is neither 0 nor 1, the fail and pass values the tests wait for.
        CameraAeSyncTest.lastResult = -1;
    }

    private void start(int cameraType) throws InterruptedException {
        // The data copy is deleted first so the wait below can only end on a fresh copy.
        new File("/data/engineercamera/rear_camera_SN.bin").delete();
        host.start(ACTION + "CameraAeSyncTest", Host.extras(Arrays.asList("camera_type=" + cameraType)));
        // The screen copies the serial numbers out of persist on a background thread.
        for (int i = 0; i < 100 && !new File("/data/engineercamera/rear_camera_SN.bin").exists(); i++) {
            Thread.sleep(50);
        }
        host.waitFor(0.5);
    }

    /**
     * Returns a record as its lines; the checks below expect five.
     */
    private List<String> record(String name) throws Exception {
        return Files.readAllLines(new File(PERSIST + name).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void calibratesMainWideAndTeleInTurnAndReportsThePass() throws Exception {
        start(0);
        assertEquals("Rear main", host.top().getTitle().toString());
        host.tap("shutter_button_id");
        // Each camera steps its exposure until R/G lands in (196, 212), writes its record, and the
        // next camera follows 3 s after its preview.
        for (int i = 0; i < 40 && CameraAeSyncTest.lastResult != 1; i++) {
            host.waitFor(1);
        }
        assertEquals(1, CameraAeSyncTest.lastResult);
        assertEquals("com.oppo.engineermode.manualtest.modeltest.ModelTestResultReport",
                host.outside.get(0).getComponent().getClassName());
        assertTrue(host.finished.get(0).startsWith("CameraAeSyncTest"));

        // version, R/G, ISO, exposure in us (the main camera started at 24 ms), serial number
        List<String> master = record("master.bin");
        assertEquals("2.0", master.get(0));
        int rg = Integer.parseInt(master.get(1));
        assertTrue(master.toString(), rg > 196 && rg < 212);
        assertEquals("150", master.get(2));
        // Worked example: 27000 us is 27 ms, which is 3 ms above the 24 ms the main camera started
        // from.
        assertEquals("27000", master.get(3));
        assertEquals("SN-MAIN-000000017", master.get(4));
        assertEquals(5, record("wide.bin").size());
        assertEquals(5, record("tele.bin").size());
        assertTrue(new File("/sdcard/camera_ae_sync/tele.bmp").length() > 0);
        // The pass is stored as TEST_PASS_NV_FLAG in slot 106 of the product line flags.
        assertEquals(ExternFunction.TEST_PASS_NV_FLAG, ExternFunction.getProductLineTestFlag()[106]);
    }

    @Test
    public void aRefusedEepromWriteFailsTheRunOnTheFirstCamera() throws Exception {
        // The device reports 3 for the EEPROM AE sync mode key, which the screen treats as a
        // refused write.
        Device.setResult(new CaptureResult.Key<>("com.oplus.engineercamera.eeprom.aesync.mode", int[].class),
                new int[] {3});
        start(2);
        assertEquals("Rear aux", host.top().getTitle().toString());
        // The shutter arrives as a broadcast limited to the app's package instead of a tap on the
        // button.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION + "SHUTTER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        for (int i = 0; i < 20 && CameraAeSyncTest.lastResult != 0; i++) {
            host.waitFor(1);
        }
        assertEquals(0, CameraAeSyncTest.lastResult);
        assertEquals("Fail", ((TextView) host.view("camera_ae_sync_result")).getText().toString());
        // The wide record is complete but tele.bin never appears, and nothing is reported outside
        // the app.
        assertTrue(record("wide.bin").size() == 5);
        assertFalse(new File(PERSIST + "tele.bin").exists());
        assertTrue(host.outside.isEmpty());

        // The failure flag is checked only after back has left the screen.
        host.back();
        assertEquals(ExternFunction.TEST_FAIL_NV_FLAG, ExternFunction.getProductLineTestFlag()[106]);
    }
}
