/*
 * Opens the camera state verify screen and reads each check's verdict from the icon value its row
 * stores in default shared preferences. Fixture prepares the persist calibration files, the camera
 * count and config keys before the screen opens, and open() waits until the loading layout is
 * hidden. The first test covers present, missing, empty and mismatching files, then checks that
 * the EXIT broadcast finishes the activity. The second shows config keys hiding rows and choosing
 * which files back them.
 */
package com.oppo.engineermode.camera.stateverify;

import static com.oppo.engineermode.camera.stateverify.Fixture.filled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.oppo.engineermode.camera.CameraStateVerifyFragment;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraStateVerifyActivityTest {
    @Rule
    public final Fixture fixture = new Fixture();
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));
    private CameraStateVerifyFragment fragment;

    /**
     * Starts the screen by action, finds its fragment by layout id, then polls for up to 10 s,
     * letting the app's threads run, until the loading layout is GONE.
     */
    private void open() {
        Activity activity = host.start("com.oplus.engineercamera.action.CameraStateVerifyActivity", new android.os.Bundle());
        fragment = (CameraStateVerifyFragment) activity.getFragmentManager()
                .findFragmentById(R.id.camera_state_verify_fragment);
        Fixture.until(host, () -> host.view("loading_layout").getVisibility() == View.GONE);
    }

    /** 1 = pass icon, 2 = fail icon, 0 = none; -1 when the row is not on the screen. */
    private int row(String key) {
        // A missing preference means the config hid the row; it returns -1 so that case is told
        // apart from 0, no icon.
        if (fragment.findPreference(key) == null) {
            return -1;
        }
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(key, 0);
    }

    /**
     * 3230 bytes of 7 with byte 0 set to head, so two files with the same head are equal, and
     * params(1) against params(2) differ only in byte 0.
     */
    private static byte[] params(int head) {
        byte[] data = filled(3230, 7);
        data[0] = (byte) head;
        return data;
    }

    @Test
    public void rowsPassForTheCalibrationFilesPresentAndFailForTheOthersThenExitCloses() throws Exception {
        // These files are removed so the checks that read them see them missing, whatever was on
        // the device before.
        fixture.absent("rear_camera_1_dual_led_calibration.bin", "mtStereoParams.bin", "mtStereoParams_aftersale.bin",
                "tele.bin", "cam_tele_gyro_offset.txt");
        fixture.persist("rear_camera_dual_led_calibration.bin", filled(4, 1));
        byte[] aftersale = params(1);
        // 3202 to 3229 are the last 28 of 3230 bytes; the persist stereo-param row below still
        // passes with them changed.
        Arrays.fill(aftersale, 3202, 3230, (byte) 9); // the last 28 bytes are not compared
        fixture.persist("dual_calibration/stereoParams.bin", params(1));
        fixture.persist("stereoParams_aftersale.bin", aftersale);
        fixture.persist("mwStereoParams.bin", params(1));
        // The mw after-sale params differ from mwStereoParams at byte 0; with this setup the mw
        // EEPROM row is expected to fail and the mw persist row to pass.
        fixture.persist("mwStereoParams_aftersale.bin", params(2));
        fixture.persist("master.bin", filled(8, 3));
        // An empty wide.bin fails its AE sync row, while the 8-byte master.bin passes its own.
        fixture.persist("wide.bin", new byte[0]);
        // 0x30 is ASCII '0', so the main gyro offset file holds eight '0' characters; its OIS row
        // passes, while the absent tele file fails.
        fixture.persist("cam_main_gyro_offset.txt", filled(8, 0x30));
        fixture.persist("CameraLaserTestResult", filled(1, 1));
        fixture.physicalCameras(5); // as many as the config names

        open();

        assertEquals(1, row("com.oplus.engineercamera.configure.flash.light.calibrate.support"));
        assertEquals(1, row("camera_rear_dual_eeprom"));
        assertEquals(1, row("camera_rear_dual_persist_stereoparam"));
        assertEquals(2, row("camera_rear_triple_mw_eeprom"));
        assertEquals(1, row("camera_rear_triple_mw_persist_stereoparam"));
        assertEquals(2, row("camera_rear_triple_mt_eeprom"));
        assertEquals(2, row("camera_rear_triple_mt_persist_stereoparam"));
        assertEquals(1, row("camera_ae_sync_master_verify"));
        assertEquals(2, row("camera_ae_sync_wide_verify"));
        assertEquals(2, row("camera_ae_sync_tele_verify"));
        assertEquals(1, row("main_camera_ois_still"));
        assertEquals(2, row("tele_camera_ois_still"));
        assertEquals(1, row("camera_laser_focus"));
        assertEquals(1, row("com.oplus.engineercamera.configure.check.sensor.total.number.support"));
        // Checks whose config is off have no row.
        assertEquals(-1, row("com.oplus.engineercamera.configure.second.rear.flash.light.calibrate.support"));
        assertEquals(-1, row("camera_front_dual_eeprom"));
        assertEquals(-1, row("main_camera_ois_still_new"));
        assertEquals(-1, row("camera_polaris_persist_cal_a_bin"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.oplus.engineercamera.action.EXIT"));
        host.settle();
        assertNull(host.top());
        // If the first finished entry is not the state verify activity, the assertion shows that
        // entry as its message.
        assertTrue(host.finished.get(0), host.finished.get(0).startsWith("CameraStateVerifyActivity"));
    }

    @Test
    public void theConfigDecidesWhichRowsShowAndWhichFilesBackThem() throws Exception {
        // Fixture.config adds the configure prefix to these short keys; they turn the rear EEPROM
        // write and the old OIS check off and the front dual and new OIS checks on.
        fixture.config("rear.dual.calibrate.write.eeprom.support", "0");
        fixture.config("front.dual.calibrate.support", "1");
        fixture.config("ois.support", "0");
        fixture.config("ois.new.support", "1");
        fixture.absent("rear_camera_1_dual_led_calibration.bin", "rear_camera_dual_led_calibration.bin", "led_cal.cfg",
                "dual_calibration/stereoParams.bin", "cam_main_gyro_offset.txt");
        fixture.persist("front_dual_calibration/stereoParams.bin", params(1));
        fixture.persist("frontStereoParams_aftersale.bin", params(1));
        // A first byte of 0xFF in the laser result is expected to fail the laser row.
        fixture.persist("CameraLaserTestResult", filled(1, 0xFF));

        open();

        // Without the EEPROM write the rear dual EEPROM row goes, nested as it is in its category.
        assertEquals(-1, row("camera_rear_dual_eeprom"));
        assertEquals(2, row("camera_rear_dual_persist_stereoparam"));
        // The screen compares the front dual params at the same length as the MMI check does.
        assertEquals(1, row("camera_front_dual_eeprom"));
        // The static utility's front dual EEPROM result agrees with what the row shows.
        assertTrue(CameraStateVerifyUtils.isFrontDualEepromSuccess());
        assertEquals(1, row("camera_front_dual_persist_stereoparam"));
        assertEquals(-1, row("main_camera_ois_still"));
        assertEquals(2, row("main_camera_ois_still_new"));
        assertEquals(2, row("com.oplus.engineercamera.configure.flash.light.calibrate.support"));
        assertEquals(2, row("camera_laser_focus")); // only a first byte of 1 passes
        // The phone has more sensors than the config names: the check fails after its retries.
        assertEquals(2, row("com.oplus.engineercamera.configure.check.sensor.total.number.support"));
    }
}
