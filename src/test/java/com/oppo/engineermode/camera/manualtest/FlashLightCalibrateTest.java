/*
 * Robolectric tests that drive the flash calibration screen through a Host, which starts it by
 * intent action, taps its views, answers its dialogs and advances simulated time. The outcome of
 * each round is chosen before the launch or tap, through the HAL result set with Device.setResult,
 * the LED output set on FlashBox, the board property or a camera disconnect. The tests then read
 * the verdict dialog's title, bytes 67 and 101 of the product-line test flag, the static
 * FlightLightCalibrate.calibrationResult, toasts, a system property and the result lines the Host
 * records when a screen finishes.
 */
package com.oppo.engineermode.camera.manualtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.os.SystemProperties;

import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.device.FlashBox;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.util.ExternFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlashLightCalibrateTest {
    private static final String ACTION = "com.oplus.engineercamera.action.FlashLightCalibrate";
    /** The HAL's verdict on the LED calibration capture (on this platform 1 passes), set for a fault. */
    private static final CaptureResult.Key<int[]> LED_RESULT =
            new CaptureResult.Key<>("com.oplus.engineercamera.led.calibration.result", int[].class);
    /**
     * The Host writes its log to a null stream, so a run prints nothing.
     */
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    /**
     * Each extra is a "key=value" string that Host.extras turns into intent extras. The half
     * second of simulated time lets the screen open its camera before the test taps anything.
     */
    private void start(String action, String... extras) {
        host.start(action, Host.extras(Arrays.asList(extras)));
        host.waitFor(0.5);
    }

    /**
     * Reads the title of the dialog the Host reports on top through Robolectric's AlertDialog
     * shadow.
     */
    private String dialogTitle() {
        return shadowOf((AlertDialog) host.dialog()).getTitle().toString();
    }

    @Test
    public void passAndFailShowTheirDialogAndWriteTheProductLineFlag() {
        // The flag array is reset first, so the 1 read at index 67 can only come from this round.
        ExternFunction.resetProductLineTestFlag();
        start(ACTION + ".REAR_MAIN");
        host.tap("oppo_dlc_shutter_btn");
        host.waitFor(0.5);
        assertEquals("Flash calibration passed", dialogTitle());
        // The pass round must show exactly one dialog so far.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, ExternFunction.getProductLineTestFlag()[67]);
        host.dialog("OK");

        // The HAL now reports 4 for the LED result, so the wide camera fails. Its byte 101 becomes
        // 2 while byte 67 keeps the 1 the main camera wrote, which shows each camera writes its
        // own slot.
        Device.setResult(LED_RESULT, new int[] {4});
        start(ACTION + ".REAR_WIDE");
        host.tap("oppo_dlc_shutter_btn");
        host.waitFor(0.5);
        assertEquals("Flash calibration failed", dialogTitle());
        assertEquals(2, ExternFunction.getProductLineTestFlag()[101]);
        assertEquals(1, ExternFunction.getProductLineTestFlag()[67]);
    }

    /**
     * On an MTK board test mode locks AE, so the round that the dialog's OK starts runs its
     * precapture on a locked AE. The board is read once per process: the extra instrumented package
     * puts this test in the sandbox of the MTK tests only, where the board is set first.
     */
    @Test
    @Config(instrumentedPackages = "com.oppo.engineermode.feature")
    public void onMtkTheRoundAfterOkTakesItsPictureToo() {
        // The board must be overridden before the first start, because it is read only once per
        // process.
        ShadowSystemProperties.override("ro.board.platform", "mt6885");
        start(ACTION + ".REAR_MAIN");
        host.tap("oppo_dlc_shutter_btn");
        host.waitFor(0.5);
        assertEquals("Flash calibration passed", dialogTitle());
        host.dialog("OK");
        // One second lets the round started by OK reach its precapture before the LED output is
        // cut.
        host.waitFor(1);

        // With the output cut, the next shutter press produces a failed dialog, which proves the
        // round after OK really took a picture.
        FlashBox.setOutput(3, 0f);
        host.tap("oppo_dlc_shutter_btn");
        host.waitFor(1);
        assertEquals("Flash calibration failed", dialogTitle());
    }

    @Test
    public void mmiCalibrationShootsByItselfAndKeepsTheResultForTheServer() {
        ExternFunction.resetProductLineTestFlag();
        // An MMI launch shoots without a tap. After one second the screen has finished by itself
        // (top is null) and left 1 in calibrationResult for the server to read.
        start(ACTION, "camera_type=0", "mmi_test=true");
        host.waitFor(1);
        assertNull(host.top());
        assertEquals(1, FlashLightCalibrate.calibrationResult);

        // One of the two rear LEDs is dead.
        FlashBox.setOutput(3, 0f);
        start(ACTION, "camera_type=0", "mmi_test=true");
        // Read before any time passes, calibrationResult is already -1, so a new launch clears the
        // previous verdict before its round runs.
        assertEquals(-1, FlashLightCalibrate.calibrationResult);
        host.waitFor(1);
        assertEquals(0, FlashLightCalibrate.calibrationResult);
        // The failed MMI round leaves byte 67 at 0, as the reset left it. This differs from the
        // manual failure above, which wrote 2 at index 101.
        assertEquals(0, ExternFunction.getProductLineTestFlag()[67]);
    }

    @Test
    public void aLostCameraEndsTheCalibration() {
        // The CameraManager shadow is extracted so the test can call triggerDisconnect on the open
        // camera.
        ShadowCameraManager cameras = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
        // The property starts at "1", so reading "0" afterwards proves the lost camera reset it.
        SystemProperties.set("sys.flash.calibrate", "1");
        start(ACTION, "camera_type=0", "mmi_test=true");
        cameras.triggerDisconnect();
        host.waitFor(0.2);
        assertEquals("Camera failed to open", ShadowToast.getTextOfLatestToast());
        assertEquals("0", SystemProperties.get("sys.flash.calibrate"));
        assertNull(host.top());

        // A model_test launch also ends on a disconnect. Its result line is entry 1, because the
        // MMI run above took entry 0, and it carries result 3.
        start(ACTION, "camera_type=0", "model_test=true");
        cameras.triggerDisconnect();
        host.waitFor(1);
        assertEquals("FlashLightCalibrate result 3", host.finished.get(1));
    }
}
