/*
 * Drives the after-sale triple calibration screen through the host, launched as the diagnostic app
 * would launch it, and checks the result string recorded when the screen finishes. One test seeds
 * persist with DAC codes and per-pair stereo parameters and removes the stereo parameter outputs.
 * It then calibrates main+wide, switches to main+tele, calibrates that, and leaves with no dialog.
 * The other test leaves at once and confirms the exit dialog. Both start through
 * startFromDiagnostic, and lastFinished reads the host's list of finished activities.
 */
package com.oppo.engineermode.camera.aftersaletripletest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.toftest.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

/** After-sale triple calibration, as the after-sale diagnostic app runs it. */
@RunWith(RobolectricTestRunner.class)
public class AfterSaleTripleScreenTest {
    /**
     * Persist directory the screen reads its inputs from and writes stereo parameters to; the
     * trailing slash lets paths be built by plain concatenation.
     */
    private static final String PERSIST = "/mnt/vendor/persist/camera/";
    /**
     * Host output goes to a null stream, so its log is dropped.
     */
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    private void startFromDiagnostic() {
        Bundle extras = new Bundle();
        // Both tests start with this flag set and expect the outcome as a DiagnosticAfterActivity
        // result.
        extras.putBoolean("DIAGNOSTIC_MODEL_TEST", true);
        host.start(Station.ACTION + "diagnostic.CameraAfterSaleTripleCalibrationTest", extras);
        // Gives the screen a second of host time to come up before any tap.
        host.waitFor(1);
    }

    private String lastFinished() {
        List<String> finished = host.finished;
        // The last entry is the most recently finished activity; this throws if nothing has
        // finished yet.
        return finished.get(finished.size() - 1);
    }

    @Test
    public void bothPairsCalibratedGive80001ToTheDiagnosticCaller() throws IOException {
        // Clearing both output directories keeps files from an earlier run from satisfying the
        // byte comparison below.
        Station.delete(new File("/data/engineercamera/aftersale_triple_calibration_mw"));
        Station.delete(new File("/data/engineercamera/aftersale_triple_calibration_mt"));
        // The factory's DACs and stereo parameters in persist, which the screen dumps for itself.
        Station.write(new File(PERSIST + "mwDAC_code.bin"),
                ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(300).putInt(310).array());
        // Two little-endian ints per file, 8 bytes; the second value differs between the pairs,
        // 310 for main+wide and 320 for main+tele.
        Station.write(new File(PERSIST + "mtDAC_code.bin"),
                ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(300).putInt(320).array());
        // The zero-filled blobs differ in size, 3230 and 2578, which lets the length check on
        // mtStereoParams.bin show it holds the main+tele data.
        Station.write(new File(PERSIST + "mwStereoParams_aftersale.bin"), new byte[3230]);
        Station.write(new File(PERSIST + "mtStereoParams_aftersale.bin"), new byte[2578]);
        // With the targets deleted, any mwStereoParams.bin or mtStereoParams.bin found later was
        // written during this run.
        new File(PERSIST + "mwStereoParams.bin").delete();
        new File(PERSIST + "mtStereoParams.bin").delete();
        startFromDiagnostic();

        // First capture, on the default main+wide pair.
        host.tap("tof_calibrate_middle_capture");
        host.waitFor(1);
        assertEquals(Station.string(R.string.pass),
                ((TextView) host.view("tri_camera_calibration_result")).getText().toString());
        // The copy the screen dumped into its own directory must match persist byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("/data/engineercamera/aftersale_triple_calibration_mw/mwStereoParams.bin").toPath()),
                Files.readAllBytes(new File(PERSIST + "mwStereoParams.bin").toPath()));
        // Switches to the main+tele pair before the second capture.
        host.tap("open_camera_mt");
        host.waitFor(1);
        host.tap("tof_calibrate_middle_capture");
        host.waitFor(1);
        assertEquals(2578, new File(PERSIST + "mtStereoParams.bin").length());

        // With both pairs done, back leaves without an exit dialog and the caller gets 80001.
        host.back();
        assertNull(host.dialog());
        assertEquals("DiagnosticAfterActivity result 80001", lastFinished());
    }

    @Test
    public void leavingWithAPairUncalibratedGives80002() {
        startFromDiagnostic();
        host.back();
        // Back with a pair still uncalibrated raises a dialog; confirming exit finishes with 80002
        // and leaves no activity on top.
        host.dialog(Station.string(R.string.camera_action_exit));
        assertEquals("DiagnosticAfterActivity result 80002", lastFinished());
        assertNull(host.top());
    }
}
