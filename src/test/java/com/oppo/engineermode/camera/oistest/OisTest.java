/*
 * Tests of the OIS menu and screens: a password-gated menu entry, still, tele and vibrate
 * calibration, the suppression ratio test, the vibrate gain sweep and the gyro noise test. The Ois
 * fake is configured before each launch through gyro offset, shaker, suppression, gains and noise.
 * Results are read from text views, the static result fields, the mode and gains the HAL received,
 * dump and CSV files, and byte 99 of the product-line test flag.
 */
package com.oppo.engineermode.camera.oistest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.engineermode.camera.device.Ois;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.util.ExternFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OisTest {
    private static final String ACTION = "com.oplus.engineercamera.action.";
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    /**
     * Unlike the other helpers, this one returns right after the start and advances no time; each
     * test waits on its own.
     */
    private Activity start(String action, String... extras) {
        return host.start(ACTION + action, Host.extras(List.of(extras)));
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Taps the menu entry at this position, as the tester would. */
    private void tapEntry(int position) {
        // Clicks the PreferenceActivity list item with a null view and its own item id, then
        // settles so the next screen or dialog is in place.
        ListView list = ((PreferenceActivity) host.top()).getListView();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        host.settle();
    }

    /** Types into the password field of the dialog on top and presses OK. */
    private void enterPassword(String password) {
        // The password field is found by searching the dialog's view tree, and OK is then pressed
        // through the Host.
        findEditText(host.dialog().getWindow().getDecorView()).setText(password);
        host.dialog("OK");
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when there is
     * none. The loop checks for ViewGroup each round, so a leaf view ends it at once.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static byte productLineFlag(int item) {
        return ExternFunction.getProductLineTestFlag()[item];
    }

    @Test
    public void menuOpensStillCalibrationOnlyWithThePasswordAndTheTeleMenuRunsOnTheTeleCamera() {
        start("CameraOisTest");
        tapEntry(0);
        // A wrong password closes the dialog and leaves the menu on top; only the accepted
        // password opens still calibration.
        enterPassword("1234");
        assertTrue(host.top() instanceof CameraOisTest);
        assertNull(host.dialog());

        tapEntry(0);
        enterPassword("6776");
        assertTrue(host.top() instanceof CameraOisCalibrate);
        assertEquals(ACTION + "CameraOisCalibrate.OIS_STILL", host.top().getIntent().getAction());

        // The tele menu sends the suppression ratio test to the tele camera.
        start("CameraOisTest.TELE_OIS");
        // Entry 2 of the tele menu opens the suppression ratio screen with the TELE_OIS_SR action
        // and isThirdCameraOisTest set to true.
        tapEntry(2);
        assertTrue(host.top() instanceof CameraOisSuppressionRatioTest);
        assertEquals(ACTION + "CameraOisSuppressionRatioTest.TELE_OIS_SR", host.top().getIntent().getAction());
        assertTrue(host.top().getIntent().getBooleanExtra("isThirdCameraOisTest", false));
    }

    @Test
    public void calibrationRunsShowTheHalsVerdict() {
        start("CameraOisCalibrate.OIS_STILL");
        host.waitFor(2);
        // With the default gyro offset X of 12 the HAL passes the run, and the static oisResult
        // flag is 1.
        assertEquals("Gyro Offset X = 12", text("tv_still_gyro_offX"));
        assertEquals("Test passed", text("tv_result"));
        assertEquals(1, CameraOisCalibrate.oisResult.flag);
        host.back();
        // Going back finishes the screen, and its result line starts with result 4.
        assertTrue(host.finished.get(0).startsWith("CameraOisCalibrate result 4"));

        // The tele launch without test_type (MMI 2097202) runs still calibration on the tele camera.
        Ois.setGyroOffset(450, -20);
        // An offset of 450 fails on the tele launch and sets the flag to 0.
        start("CameraOisCalibrate.TELE_OIS", "mmi_test=true");
        host.waitFor(2);
        assertEquals("Gyro Offset X = 450", text("tv_still_gyro_offX"));
        assertEquals("Test failed", text("tv_result"));
        assertEquals(0, CameraOisCalibrate.oisResult.flag);
        // Ois.mode reports 3 for the third OIS camera id, which shows the run reached that camera.
        assertEquals(3, Ois.mode(Camera2Characteristics.getThirdOisCameraId()));

        // Vibrate: the mode goes to the HAL after the countdown; gains and SR come back.
        Ois.shaker(24);
        // After one second the countdown note is showing. Six seconds in, the gain of 12100 and
        // the SR of 26.0 have come back from the HAL.
        start("CameraOisCalibrate.OIS_VIBRATE");
        host.waitFor(1);
        assertTrue(text("tv_result").startsWith("Get ready"));
        host.waitFor(5);
        assertTrue(text("tv_vibrate_x"), text("tv_vibrate_x").startsWith("Gyro Gain X = 12100, SR X = 26.0"));
        assertEquals("Test passed", text("tv_result"));
    }

    @Test
    public void suppressionRatioPassesWhenOisHoldsTheImageSteady() {
        Ois.shaker(24);
        // A model_test launch finishes by itself within 14 s and records result 1.
        start("CameraOisSuppressionRatioTest.MAIN_OIS_SR", "model_test=true");
        host.waitFor(14);
        assertTrue(host.finished.get(0).startsWith("CameraOisSuppressionRatioTest result 1"));

        // A worn OIS leaves most of the shake: the ratio falls under 10 dB.
        Ois.setSuppression(0.2f);
        start("CameraOisSuppressionRatioTest.MAIN_OIS_SR");
        host.waitFor(14);
        // The SR is parsed from the text after the "SR X = " prefix and must fall below 10.
        assertTrue(Double.parseDouble(text("tv_calibrate_sr_x").substring("SR X = ".length())) < 10);
        assertEquals("Test failed", text("tv_result"));
        assertEquals(0, CameraOisCalibrate.oisResult.flag);
        // The suppression ratio record equals oisResult, so a failure here also shows up in the
        // still result.
        assertEquals(CameraOisSuppressionRatioTest.testResult, CameraOisCalibrate.oisResult);
    }

    @Test
    public void vibrateCalibrationSweepsTheGainsAndSendsTheBestToTheHal() {
        Ois.shaker(24);
        // The sweep starts from gains of 10700 and 9100. After 70 s it reports 12100 and 10500 as
        // the best gains, and the HAL holds the Y gain of 10500.
        Ois.setGains(10700, 9100);
        start("CameraOisVibrateCalibrate");
        host.waitFor(70);
        assertEquals("Test passed", text("tv_result_vibrate"));
        assertEquals("Gain X = 12100, Gain Y = 10500", text("tv_gain_calibration"));
        assertEquals(12100, CameraOisVibrateCalibrate.testResult.extraValue1);
        assertEquals(10500, Ois.gains()[1]);
        String[] dumps = new File("/sdcard/ois_test").list();
        // The sweep writes more than 240 dumps, which are deleted afterwards so they do not build
        // up in /sdcard/ois_test.
        assertTrue(dumps.length > 240);
        for (String name : dumps) {
            new File("/sdcard/ois_test", name).delete();
        }
    }

    @Test
    public void noiseTestWritesTheGyroRowsAndTheVerdict() throws Exception {
        start("CameraOisNoiseTest");
        host.waitFor(2);
        assertEquals("Test passed", text("tv_result"));
        assertEquals(Color.GREEN, ((TextView) host.view("tv_result")).getCurrentTextColor());
        List<String> rows = Files.readAllLines(
                new File(Environment.getExternalStorageDirectory(), "ois_noise/ois_noise.csv").toPath());
        // The CSV starts with a header row. Data rows split into 11 fields, and the -1 limit keeps
        // trailing empty fields.
        assertTrue(rows.get(0).startsWith("NUMBER,GYRO_X_DECIMALISM"));
        assertEquals(11, rows.get(1).split(",", -1).length);
        // The last row has a number, four empty fields and then a decimal value, a layout unlike
        // the gyro rows.
        assertTrue(rows.get(rows.size() - 1).matches("\\d+,,,,,[0-9.]+,.*"));
        host.back();
        // Byte 99 is written when the screen is left, 1 after a pass.
        assertEquals(1, productLineFlag(99));

        // Gyro noise of 0.2 fails the test: testResult becomes 0 and byte 99 becomes 2.
        Ois.setGyroNoise(0.2f);
        start("CameraOisNoiseTest");
        host.waitFor(2);
        assertEquals("Test failed", text("tv_result"));
        assertEquals(0, CameraOisNoiseTest.testResult);
        host.back();
        assertEquals(2, productLineFlag(99));
    }
}
