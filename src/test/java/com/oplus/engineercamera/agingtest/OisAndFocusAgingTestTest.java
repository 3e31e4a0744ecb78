/*
 * Drives the OIS and focus aging screen through the host. It opens the settings from the menu,
 * sets a 1 s interval and a target of 3 moves, and returns. It then checks the move counter, the
 * OIS and autofocus values in the camera request, and the completion message. A second case clears
 * the interval and checks the result that the settings screen hands back.
 */
package com.oplus.engineercamera.agingtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.oppo.engineermode.camera.autotest.CameraAgingTestSettings;
import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.session.CameraController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class OisAndFocusAgingTestTest {
    private static final CaptureRequest.Key<int[]> OIS =
            new CaptureRequest.Key<>("com.oplus.engineercamera.sois.calibration.parameters", int[].class);
    /**
     * The host logs to a stream that discards everything, so only the assertions report.
     */
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @Test
    public void movesTheLensBetweenItsEndsUpToTheTargetSetInTheSettings() {
        // The camera template holds a nine-element zeroed OIS array before the screen opens.
        Device.setTemplateValue(OIS, new int[9]);
        Activity aging = host.start(OisAndFocusAgingTest.class.getName(), new Bundle());
        // Menu.FIRST + 1 is the item that opens CameraAgingTestSettings, as the next assertion
        // confirms.
        shadowOf(aging).clickMenuItem(android.view.Menu.FIRST + 1);
        host.settle();
        assertTrue(host.top() instanceof CameraAgingTestSettings);
        ((EditText) host.view("interval_time")).setText("1");
        ((EditText) host.view("target_times")).setText("3");
        host.back();

        // With a 1 s interval, 2.5 s of host time gives two moves. The further 3 s let the third
        // move land and the run finish.
        host.waitFor(2.5);
        TextView count = (TextView) host.view("result_aging_count");
        assertEquals("Focus moves: 2", count.getText().toString());
        CameraController controller = ReflectionHelpers.getField(aging, "cameraHelper");
        // The request is read through the screen's cameraHelper field. The first OIS parameter
        // must be 0xfe, and autofocus must be off.
        assertEquals(0xfe, controller.getRequestBuilder().get(OIS)[0]);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) controller.getRequestBuilder().get(CaptureRequest.CONTROL_AF_MODE));
        host.waitFor(3);
        assertEquals("Aging complete: 3 focus moves", count.getText().toString());
    }

    @Test
    public void aClearedSettingKeepsTheValueTheScreenWasGiven() {
        Activity aging = host.start(OisAndFocusAgingTest.class.getName(), new Bundle());
        shadowOf(aging).clickMenuItem(android.view.Menu.FIRST + 1);
        host.settle();
        ((EditText) host.view("interval_time")).setText("");
        ((EditText) host.view("target_times")).setText("3");
        host.back();
        assertSame(aging, host.top());
        // The last finished record carries the settings screen's result code and extras: the
        // emptied interval comes back as 1, and the target keeps 3.
        String result = host.finished.get(host.finished.size() - 1);
        assertTrue(result, result.startsWith("CameraAgingTestSettings result 3 { IntervalTime=1 TargetTimes=3 "));
    }
}
