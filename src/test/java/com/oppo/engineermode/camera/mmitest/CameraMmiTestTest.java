/*
 * Tests of the CameraMmiTest screen launched the way Camera forwards MMI launches: an action
 * suffix picks the test and string extras pick the camera and mode. It is then driven by
 * package-scoped broadcasts such as SHUTTER, EXIT and the flash and focus commands. The tests
 * check the camera name label, the JPEG and video files written, the white board verdicts stored
 * per camera and flash state, and the values in the camera's capture request builder.
 */
package com.oppo.engineermode.camera.mmitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.widget.TextView;

import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.utils.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraMmiTestTest {
    private static final String ACTION = "com.oplus.engineercamera.action.";
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the test as Camera forwards the MMI client's launch. */
    private Activity start(String action, String... extras) {
        // The action suffix after "CameraMmiTest." picks the test. Half a second of simulated time
        // lets the camera open before the screen is returned.
        host.start(ACTION + "CameraMmiTest." + action, Host.extras(Arrays.asList(extras)));
        host.waitFor(0.5);
        return host.top();
    }

    /** Sends a control command as CameraAutoTestServer does. */
    private void send(String action) {
        // setPackage keeps the broadcast inside this app. The half-second wait lets the receiver
        // act before the test asserts.
        app.sendBroadcast(new Intent(ACTION + action).setPackage(app.getPackageName()));
        host.waitFor(0.5);
    }

    private static String name(Activity screen) {
        return ((TextView) screen.findViewById(com.oppo.engineermode.camera.R.id.camera_name_id)).getText().toString();
    }

    @Test
    public void photoAndVideoOnTwoCamerasWriteTheirFiles() throws Exception {
        // camera_type 0 with camera_mode 1 opens the rear main camera for a still. After SHUTTER
        // its picture path starts with the JPEG marker 0xFF 0xD8.
        Activity photo = start("CAPTURE_VIDEO_TEST", "camera_type=0", "camera_mode=1", "mmi_test=true");
        assertEquals("Rear main", name(photo));
        send("SHUTTER");
        byte[] jpeg = Files.readAllBytes(new File(CameraUtils.getPicturePath(app,
                Camera2Characteristics.getMainRearCameraId())).toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        send("EXIT");
        assertNull(host.top());

        // camera_type 1 with camera_mode 2 records on the front main camera. The file has data
        // only after the second SHUTTER, sent one second after the first.
        Activity video = start("CAPTURE_VIDEO_TEST", "camera_type=1", "camera_mode=2", "mmi_test=true");
        assertEquals("Front main", name(video));
        File file = new File(CameraUtils.getVideoFilePath(app, Camera2Characteristics.getFirstFrontCameraId()));
        send("SHUTTER");
        host.waitFor(1);
        send("SHUTTER");
        assertTrue(file.length() > 0);
        send("EXIT");
        // Each run leaves one result line with result 0 when it ends.
        assertEquals("[CameraMmiTest result 0, CameraMmiTest result 0]", host.finished.toString());
    }

    @Test
    public void whiteBoardVerdictsAreKeptPerCameraAndFlash() {
        int second = Camera2Characteristics.getSecondRearCameraId();
        int main = Camera2Characteristics.getMainRearCameraId();
        // A camera and flash pair that has never run reads -1.
        assertEquals(-1, CameraMmiTest.getWhiteboardResult(app, second, "off"));

        // The chart's dark squares are a stained board.
        start("WHITEBOARD_SECOND_REAR_CAMERA", "mmi_test=true");
        host.waitFor(2);
        // The white board run finishes by itself, shows a fail toast, stores 0 for the second
        // camera with flash off and writes its image.
        assertNull(host.top());
        assertEquals("White board: fail", ShadowToast.getTextOfLatestToast());
        assertEquals(0, CameraMmiTest.getWhiteboardResult(app, second, "off"));
        assertTrue(new File(CameraUtils.getWhiteboardImagePath(second, "off")).length() > 0);

        // The bright scene passes on the main camera with flash on. Main with flash off stays -1
        // and the second camera keeps its 0, so each verdict is stored per camera and flash state.
        Device.setScene(230, 230);
        start("WHITEBOARD_FIRST_REAR_FLASH_ON_CAMERA", "mmi_test=true");
        host.waitFor(2);
        assertEquals("White board: pass", ShadowToast.getTextOfLatestToast());
        assertEquals(1, CameraMmiTest.getWhiteboardResult(app, main, "on"));
        assertEquals(-1, CameraMmiTest.getWhiteboardResult(app, main, "off"));
        assertEquals(0, CameraMmiTest.getWhiteboardResult(app, second, "off"));
    }

    @Test
    public void flashAndFocusCommandsReachTheCamera() {
        Activity screen = start("CAPTURE_VIDEO_TEST", "camera_type=0", "camera_mode=1", "mmi_test=true");
        // The screen's private camera field is read by reflection so the test can inspect the
        // request builder.
        CameraController camera = ReflectionHelpers.getField(screen, "mEngineerCameraManager");

        // Auto flash is set through the AE mode ON_AUTO_FLASH. Flash off sets FLASH_MODE to OFF,
        // and auto focus sets the AF mode to AUTO.
        send("REAR_FLASH_AUTO");
        assertEquals("auto", camera.getFlashMode());
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH,
                (int) camera.getRequestBuilder().get(CaptureRequest.CONTROL_AE_MODE));
        send("REAR_FLASH_OFF");
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) camera.getRequestBuilder().get(CaptureRequest.FLASH_MODE));

        send("REAR_FOCUS_AUTO");
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO,
                (int) camera.getRequestBuilder().get(CaptureRequest.CONTROL_AF_MODE));
    }
}
