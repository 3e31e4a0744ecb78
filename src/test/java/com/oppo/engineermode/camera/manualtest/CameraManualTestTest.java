/*
 * Drives the manual camera test screen the way the model-test host and the MMI station do. The
 * walk taps the switch button through every camera, first in photo mode and then in video mode,
 * until the test-over dialog appears. The verdict travels back as activity results, which Host
 * records in order in finished. Other tests cover a camera lost during the walk, the dual rear
 * portrait mode answering shutter and exit broadcasts, and tap-to-focus metering.
 */
package com.oppo.engineermode.camera.manualtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.utils.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraManualTestTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));
    private final Context app = RuntimeEnvironment.getApplication();

    /** The model-test host starts the manual test through CameraTestResult. */
    private void startThroughTestResult() {
        host.start(CameraTestResult.class.getName(), Host.extras(Arrays.asList(
                "camera_component_name=" + CameraManualTest.class.getName())));
        host.waitFor(1);
        assertTrue(host.top() instanceof CameraManualTest);
    }

    private String cameraName() {
        // Takes the text after "camera_name_id: " up to the end of that line from the screen dump;
        // (?s) lets .* cross lines. With no such label, replaceAll matches nothing and returns the
        // whole dump, so the failing assert shows it.
        return host.show().replaceAll("(?s).*camera_name_id: ([^\n]*).*", "$1");
    }

    /** Taps the switch button until the test-over dialog shows or the video mode starts. */
    private int walk(boolean untilVideo) {
        int steps = 0;
        // The loop stops when a dialog appears, when 60 taps have passed (a bound against a walk
        // that never ends), or, with untilVideo set, when the mode reaches 2, the video mode.
        while (host.dialog() == null && steps < 60
                && !(untilVideo && ((CameraManualTest) host.top()).mCameraMode == 2)) {
            host.tap("switch_button_id");
            host.waitFor(0.3);
            steps++;
        }
        return steps;
    }

    private static String[] pictures() {
        String[] names = new File(CameraUtils.getCaptureDirPath()).list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void walkThroughEveryCameraReachesTheTestersVerdict() {
        startThroughTestResult();
        assertEquals("Rear main", cameraName());
        int pictures = pictures().length;
        host.tap("shutter_button_id");
        host.waitFor(0.5);
        assertEquals(pictures + 1, pictures().length);

        // 19 cameras in photo mode (all but the SAT one), then 11 in video mode (no logical or IR one).
        assertEquals(30, walk(false));
        assertEquals("Test over", shadowOf((AlertDialog) host.dialog()).getTitle().toString());
        host.dialog("OK");
        // -1 is Activity.RESULT_OK, which the manual test returns to CameraTestResult.
        assertEquals("[CameraManualTest result -1]", host.finished.toString());
        assertEquals(View.VISIBLE, host.view("judgetment_layout").getVisibility());

        host.tap("reset");
        // Reset finishes CameraTestResult with result 2, listed after the manual test's own
        // result.
        assertEquals("CameraTestResult result 2", host.finished.get(1));
    }

    @Test
    public void theWalkFailsWhenAVideoCameraIsLost() {
        startThroughTestResult();
        // Video mode starts again from the first camera, so the name below is Rear main once more.
        walk(true);
        assertEquals(2, ((CameraManualTest) host.top()).mCameraMode);
        assertEquals("Rear main", cameraName());
        ((ShadowCameraManager) Shadow.extract(app.getSystemService(CameraManager.class))).triggerDisconnect();
        host.waitFor(0.5);
        assertEquals("The rear camera could not be opened.",
                shadowOf((AlertDialog) host.dialog()).getMessage().toString());

        // Every photo camera reached preview, but only the first video camera.
        host.dialog("Exit");
        assertEquals("Not every camera was tested", ShadowToast.getTextOfLatestToast());
        // 0 is RESULT_CANCELED for the manual test, and CameraTestResult then finishes with 3.
        assertEquals("[CameraManualTest result 0, CameraTestResult result 3]", host.finished.toString());
    }

    @Test
    public void dualRearPortraitAnswersTheMmiShutterAndExit() {
        host.start("com.oplus.engineercamera.action.CameraMmiTest.CAMERA_DUAL_REAR_OPEN",
                Host.extras(Arrays.asList("camera_mode=1", "camera_type=8", "mmi_test=true")));
        host.waitFor(0.5);
        String screen = host.show();
        assertTrue(screen, screen.contains("camera_name_id: Rear portrait") && screen.contains("Bokeh")
                && screen.contains("portrait_id: Portrait") && !screen.contains("Video"));

        int pictures = pictures().length;
        // The station's shutter broadcast takes one picture, as the shutter button did in the
        // first test.
        app.sendBroadcast(new Intent("com.oplus.engineercamera.action.SHUTTER").setPackage(app.getPackageName()));
        host.waitFor(0.5);
        assertEquals(pictures + 1, pictures().length);
        app.sendBroadcast(new Intent("com.oplus.engineercamera.action.EXIT").setPackage(app.getPackageName()));
        host.settle();
        assertNull(host.top());
    }

    @Test
    public void aTapFocusesAndMetersThereUntilTheRingHides() {
        host.start("com.oplus.engineercamera.action.CameraManualTest", Host.extras(Arrays.asList()));
        host.waitFor(0.5);
        CameraManualTest screen = (CameraManualTest) host.top();
        View preview = screen.mTextureView;
        float x = preview.getWidth() / 2f;
        float y = preview.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at the preview's center is enough for the screen to treat it as a tap.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.waitFor(0.2);

        assertEquals(View.VISIBLE, host.view("focus_view").getVisibility());
        CaptureRequest.Builder request = screen.mEngineerCameraManager.getRequestBuilder();
        // The area is 150 by 150 with weight 999, centered on the tap in the parent's coordinates.
        // For example, a preview 1080 wide at left 0 gives x = 540 and an area from 465 to 615.
        MeteringRectangle expected = new MeteringRectangle((int) x + preview.getLeft() - 75,
                (int) y + preview.getTop() - 75, 150, 150, 999);
        assertEquals(expected, request.get(CaptureRequest.CONTROL_AF_REGIONS)[0]);
        assertEquals(expected, request.get(CaptureRequest.CONTROL_AE_REGIONS)[0]);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) request.get(CaptureRequest.CONTROL_AF_MODE));

        // After 3 s more the ring hides, the AF regions are dropped and focus returns to
        // continuous picture mode.
        host.waitFor(3);
        assertEquals(View.GONE, host.view("focus_view").getVisibility());
        request = screen.mEngineerCameraManager.getRequestBuilder();
        assertNull(request.get(CaptureRequest.CONTROL_AF_REGIONS));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                (int) request.get(CaptureRequest.CONTROL_AF_MODE));
    }
}
