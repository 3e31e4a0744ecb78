/*
 * Checks the diagnostic relay. Starting a diagnostic.* action with DIAGNOSTIC_MODEL_TEST should
 * open the matching calibration screen, carrying the same flag. When that screen finishes, the
 * relay should finish too, passing on its result code and PHENOMENON extra. Targets.answer is
 * called for each calibration action before the relay starts, and Targets.finish ends the opened
 * screen with a chosen code and data. The Fixture rule lets a test set config values.
 */
package com.oppo.engineermode.camera.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.stateverify.Fixture;
import com.oppo.engineermode.camera.stateverify.Targets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticAfterActivityTest {
    private static final String ACTION = "com.oplus.engineercamera.action.";
    @Rule
    public final Fixture fixture = new Fixture();
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    /** Starts the relay for this diagnostic and returns the calibration screen it opened. */
    private Activity relay(String diagnostic, boolean modelTest) {
        Bundle extras = new Bundle();
        extras.putBoolean("DIAGNOSTIC_MODEL_TEST", modelTest);
        host.start(ACTION + "diagnostic." + diagnostic, extras);
        // Returns host.top() after the start, which is the calibration screen the relay opened
        // rather than the relay itself.
        return host.top();
    }

    @Test
    public void eachDiagnosticStartsItsCalibrationAndHandsBackItsCodeAndPhenomenon() {
        String[] names = {"CameraAfterSaleCalibrationTest", "CameraAfterSaleFrontDualCalibrationTest",
                "CameraAfterSaleTripleCalibrationTest"};
        for (int i = 0; i < names.length; i++) {
            Targets.answer(ACTION + names[i]);
            Activity target = relay(names[i], true);
            assertEquals(ACTION + names[i], target.getIntent().getAction());
            assertTrue(target.getIntent().getBooleanExtra("DIAGNOSTIC_MODEL_TEST", false));

            // The codes differ per round (80001 for the front dual screen, 80002 for the others),
            // so only a relay that passes the target's own code matches every round.
            int code = i == 1 ? 80001 : 80002;
            Targets.finish(target, code, new Intent().putExtra("PHENOMENON", "phenomenon " + i));
            host.settle();
            // After settling, no activity is left on top: the relay finished along with its
            // target.
            assertNull(host.top());
            assertEquals("DiagnosticAfterActivity result " + code + " { PHENOMENON=phenomenon " + i + " }",
                    host.finished.get(host.finished.size() - 1));
        }
    }

    @Test
    public void theArcSoftConfigPicksItsDualCalibrationAndAnyOutcomeIsRelayedAsIs() {
        // With this config set to "1", the plain calibration diagnostic is expected to open the
        // ArcSoft dual calibration action instead.
        fixture.config("arcsoft.dual.calibrate.aftersale.support", "1");
        Targets.answer(ACTION + "ArcSoftAfterSaleDualCameraCalibration");
        Activity target = relay("CameraAfterSaleCalibrationTest", false);
        assertEquals(ACTION + "ArcSoftAfterSaleDualCameraCalibration", target.getIntent().getAction());
        assertFalse(target.getIntent().getBooleanExtra("DIAGNOSTIC_MODEL_TEST", true));

        // A canceled result with no data comes back as code 0 (RESULT_CANCELED), and the finished
        // line then has no extras part.
        Targets.finish(target, Activity.RESULT_CANCELED, null);
        host.settle();
        assertEquals("DiagnosticAfterActivity result 0", host.finished.get(host.finished.size() - 1));
    }
}
