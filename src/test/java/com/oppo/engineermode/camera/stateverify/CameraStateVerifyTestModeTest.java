package com.oppo.engineermode.camera.stateverify;

import static com.oppo.engineermode.camera.stateverify.Fixture.filled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.utils.CameraUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.PrintStream;

/**
 * On an MTK board (test mode) the app reads the calibration states from the vendor keys. The board
 * is read once per process, so this class runs in a sandbox of its own (the extra instrumented
 * package gives it one), where the board is set before the app first asks for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oppo.engineermode.feature")
public class CameraStateVerifyTestModeTest {
    @Rule
    public final Fixture fixture = new Fixture();
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    private static int row(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(key, 0);
    }

    @Test
    public void inTestModeTheRowsFollowTheVendorStatesOfTheConfiguredCamera() throws Exception {
        ShadowSystemProperties.override("ro.board.platform", "mt6893");
        assertTrue(CameraUtils.isTestModeEnabled());
        fixture.config("dump.hal.file.in.app.support", "0");
        fixture.physicalCameras(5);
        fixture.persist("master.bin", filled(4, 1)); // files count for nothing here
        // Two-bit fields: bit 0 rear dual and main-wide, bit 2 main-tele; 1 means valid.
        Device.setCharacteristic(0, CaptureKeys.eepromStateKey, new int[] {0b1001});
        Device.setCharacteristic(0, CaptureKeys.persistStereoStateKey, new int[] {0b0110});
        Device.setCharacteristic(0, CaptureKeys.flashCalibrationKey, new int[] {0});

        host.start("com.oplus.engineercamera.action.CameraStateVerifyActivity", new Bundle());
        Fixture.until(host, () -> host.view("loading_layout").getVisibility() == View.GONE);

        assertEquals(2, row("com.oplus.engineercamera.configure.flash.light.calibrate.support"));
        assertEquals(1, row("camera_rear_dual_eeprom"));
        assertEquals(2, row("camera_rear_dual_persist_stereoparam"));
        assertEquals(1, row("camera_rear_triple_mw_eeprom"));
        assertEquals(2, row("camera_rear_triple_mw_persist_stereoparam"));
        assertEquals(2, row("camera_rear_triple_mt_eeprom"));
        assertEquals(1, row("camera_rear_triple_mt_persist_stereoparam"));
        assertEquals(2, row("camera_ae_sync_master_verify"));
        assertEquals(1, row("com.oplus.engineercamera.configure.check.sensor.total.number.support"));
    }
}
