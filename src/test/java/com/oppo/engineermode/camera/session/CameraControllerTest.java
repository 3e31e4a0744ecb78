/*
 * Exercises CameraController against the simulated camera service. Each test builds a real
 * Activity with a TextureView, configures a controller through its setters and onResume, then
 * drives preview, still capture, video recording, flash precapture or a vendor-mode session. The
 * two capture callbacks only collect results into lists, so the tests measure progress by how the
 * still and preview counts grow across host.waitFor pauses. Every test ends with onPause and then
 * release.
 */
package com.oppo.engineermode.camera.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaRecorder;
import android.view.TextureView;

import com.oppo.engineermode.camera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));
    /**
     * Pictures and videos are written under the app's external files directory, and the tests
     * create no subfolders there themselves.
     */
    private final File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    private final List<TotalCaptureResult> previews = new ArrayList<>();
    private final List<TotalCaptureResult> stills = new ArrayList<>();

    /**
     * Passed as the controller's still-capture callback; each completed still adds one entry,
     * which is how the tests count pictures taken.
     */
    private final CameraCaptureSession.CaptureCallback stillCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            stills.add(result);
        }
    };

    /**
     * Passed as the repeating-request callback; a list that keeps growing shows the preview is
     * still running.
     */
    private final CameraCaptureSession.CaptureCallback repeatCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            previews.add(result);
        }
    };

    /** A controller on a screen's TextureView, resumed as a test screen does, for this camera. */
    private CameraController open(String cameraId, int cameraMode) {
        return open(cameraId, cameraMode, -1);
    }

    /**
     * The order mirrors a screen: camera id, mode and operation mode are set before onResume, and
     * 0.3 s then lets the first preview results arrive. The two-argument form passes -1 as the
     * operation mode.
     */
    private CameraController open(String cameraId, int cameraMode, int operationMode) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextureView view = new TextureView(activity);
        activity.setContentView(view);
        CameraController controller = new CameraController(activity, view, null, stillCallback, repeatCallback);
        controller.setCameraId(cameraId);
        controller.setCameraMode(cameraMode);
        controller.setOperationMode(operationMode);
        controller.onResume();
        host.waitFor(0.3);
        return controller;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void previewsAndTakesAPictureThatLandsWhereAsked() throws Exception {
        CameraController controller = open("0", 1);
        assertEquals(1, controller.getRecordState());
        // More than three preview results within the 0.3 s wait in open shows the repeating
        // request is live.
        assertTrue(previews.size() > 3);

        File picture = new File(dir, "pictures/rear.jpg");
        controller.takePicture(picture.getPath());
        host.waitFor(0.5);

        assertEquals(1, stills.size());
        byte[] jpeg = read(picture);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds JPEG data and not just
        // any bytes.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Taking a picture leaves the record state at 1, the same value seen during plain preview.
        assertEquals(1, controller.getRecordState());
        controller.onPause();
        controller.release();
    }

    @Test
    public void recordsAVideoAndItsErrorsReachTheListener() throws Exception {
        CameraController controller = open("0", 2);
        int[] errors = new int[1];
        // The listener keeps the last error code in a one-element array, which the lambda can
        // write to.
        controller.setVideoErrorListener((recorder, what, extra) -> errors[0] = what);

        File video = new File(dir, "videos/clip.mp4");
        controller.startVideoRecord(video.getPath());
        // The record state is already 4 when startVideoRecord returns, before any wait.
        assertEquals(4, controller.getRecordState());
        host.waitFor(1);
        controller.stopVideoRecord();
        host.waitFor(0.2);

        assertEquals(1, controller.getRecordState());
        // In an MP4 file, bytes 4 to 7 name the first box, "ftyp"; the length check shows more
        // than a bare header was written.
        assertEquals("ftyp", new String(read(video), 4, 4));
        assertTrue(video.length() > 100);

        // A recorder started after the listener was set reports its errors to it.
        controller.startVideoRecord(new File(dir, "videos/second.mp4").getPath());
        // Makes the simulated device raise an unknown-error event on the recorder just started.
        com.oppo.engineermode.camera.device.Device.recorderError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        host.waitFor(0.1);
        assertEquals(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, errors[0]);
        controller.onPause();
        controller.release();
    }

    @Test
    public void flashChangesKeepThePreviewResultsAndFlashPicturesWaitForAeOncePerTrigger() throws Exception {
        CameraController controller = open("0", 1);
        controller.setFlashMode("on");
        int before = previews.size();
        host.waitFor(0.3);
        // Changing the flash mode keeps the repeating request going, since previews still arrive
        // afterwards.
        assertTrue(previews.size() > before);

        // Flash on: the precapture runs first and the picture follows AE converging, once.
        File first = new File(dir, "flash1.jpg");
        controller.takePicture(first.getPath());
        before = previews.size();
        host.waitFor(1);
        assertEquals(1, stills.size());
        assertTrue(first.length() > 0);
        // Preview results keep arriving while the flash picture is pending, and exactly one still
        // results.
        assertTrue(previews.size() > before);

        // AE stays converged, but a new picture needs a new trigger: again one capture.
        controller.resetFlash();
        controller.takePicture(new File(dir, "flash2.jpg").getPath());
        host.waitFor(1);
        assertEquals(2, stills.size());

        before = previews.size();
        controller.resetFlash();
        host.waitFor(0.3);
        // resetFlash on its own leaves the preview running.
        assertTrue(previews.size() > before);
        controller.onPause();
        controller.release();
    }

    @Test
    public void aVendorModeSessionPreviewsStopsAndIsBuiltAgainOnRequest() {
        // Camera id "17" with operation mode 32769 is expected to preview just like camera "0" in
        // the plain mode.
        CameraController controller = open("17", 1, 32769);
        assertEquals(1, controller.getRecordState());
        assertTrue(previews.size() > 3);

        controller.stopPreview();
        int stopped = previews.size();
        host.waitFor(0.3);
        // With the preview stopped, the count does not move over 0.3 s.
        assertEquals(stopped, previews.size());

        // configureSession alone, without another onResume, brings the preview results back.
        controller.configureSession();
        host.waitFor(0.3);
        assertTrue(previews.size() > stopped);
        controller.onPause();
        controller.release();
    }
}
