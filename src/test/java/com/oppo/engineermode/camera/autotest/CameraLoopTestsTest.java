/*
 * Checks two looping camera screens by reading the capture request each one builds. The request
 * builder comes from the activity's private cameraController field, fetched by reflection, and is
 * queried for one key at a time. The focus sweep runs on the camera at index 2 with autofocus off
 * and moves the manual focus distance. The zoom loop advances a seek bar once a second and narrows
 * the crop region as it goes.
 */
package com.oppo.engineermode.camera.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class CameraLoopTestsTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    private static <T> T request(Activity activity, CaptureRequest.Key<T> key) {
        // Depends on the activity's field being named cameraController; a rename breaks both tests
        // at run time, not at compile time.
        CameraController controller = ReflectionHelpers.getField(activity, "cameraController");
        return controller.getRequestBuilder().get(key);
    }

    @Test
    public void focusSweepStepsTheLensFromNearToFarOnTheThirdCamera() {
        Activity sweep = host.start(CameraFocusMotorTest.class.getName(), new Bundle());
        // The third id in Camera2Characteristics' list; the sweep's title must start with that
        // camera's type name.
        int cameraId = Camera2Characteristics.getCameraIdAt(2);
        assertTrue(sweep.getTitle().toString().startsWith(Camera2Characteristics.getCameraTypeName(cameraId)));
        // Two samples 0.3 s apart, taken once the sweep is under way, give consecutive focus
        // distances to compare.
        host.waitFor(3.5);
        float near = request(sweep, CaptureRequest.LENS_FOCUS_DISTANCE);
        host.waitFor(0.3);
        float next = request(sweep, CaptureRequest.LENS_FOCUS_DISTANCE);

        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) request(sweep, CaptureRequest.CONTROL_AF_MODE));
        // Diopters fall as the lens moves away from the near end.
        assertTrue(near + " then " + next, next < near && next > 0);
        // The first sample must not exceed the camera's minimum focus distance, which is the near
        // end in diopters.
        assertTrue(near <= Camera2Characteristics.getMinFocusDistance(cameraId));
    }

    @Test
    public void zoomLoopStartsAtTheMinimumAndStepsEverySecond() {
        Activity loop = host.start(CameraZoomLoopTest.class.getName(), new Bundle());
        // After 0.5 s the bar is still at 0; two seconds later it must read 2, one step per
        // second.
        host.waitFor(0.5);
        SeekBar bar = (SeekBar) host.view("camera_zoom_controller");
        TextView indicator = (TextView) host.view("zoom_indicator");
        assertEquals(0, bar.getProgress());
        Rect first = request(loop, CaptureRequest.SCALER_CROP_REGION);
        String firstZoom = indicator.getText().toString();

        host.waitFor(2);
        assertEquals(2, bar.getProgress());
        assertNotEquals(firstZoom, indicator.getText().toString());
        Rect zoomed = request(loop, CaptureRequest.SCALER_CROP_REGION);
        // A narrower crop region means more zoom, so the width must shrink as the bar advances.
        assertTrue(first + " then " + zoomed, zoomed.width() < first.width());
    }
}
