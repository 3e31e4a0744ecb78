package com.oppo.engineermode.camera.device;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the flash test fixture and the phone's LEDs: a closed box with a chart inside, lit
 * only by the phone's own flash. The front camera's flash is LED 1; the rear cameras have LED 2
 * and LED 3, the HAL lighting the one last chosen in customization.control.led (the request
 * templates carry that key, 0 leaving the choice as it is). A test puts the phone in the box and
 * sets how bright each LED is (1 lights the chart as the test room does, 0 is a dead LED); in the
 * box a frame is as bright as the LED that fires for it (torch, or a flash the request fires),
 * over a faint leak of outside light. The HAL's dual LED calibration ({@link #calibrate}) checks
 * each LED of a camera's flash.
 */
public final class FlashBox {
    static final CaptureRequest.Key<int[]> LED =
            new CaptureRequest.Key<>("com.oplus.customization.control.led", int[].class);
    /** Outside light leaking into the box, against the test room's. */
    static final float LEAK = 0.05f;

    private static boolean inBox;
    private static final Map<Integer, Float> outputs = new HashMap<>();
    private static int rearLed;
    private static int lit;

    private FlashBox() {
    }

    /** Out of the box, every LED as bright as the room, rear LED 2 chosen. Called when a test starts. */
    static synchronized void reset() {
        inBox = false;
        outputs.clear();
        rearLed = 2;
        lit = 0;
        Device.setTemplateValue(LED, new int[] {0});
    }

    /** Puts the phone in the box (true) or takes it out. */
    public static synchronized void enter(boolean in) {
        inBox = in;
    }

    /** How bright an LED (1 front, 2 and 3 rear) lights the chart: 1 as the room does, 0 not at all. */
    public static synchronized void setOutput(int led, float output) {
        outputs.put(led, output);
    }

    /** The LED lighting the last frame (1 front, 2 or 3 rear), 0 when none was. */
    public static synchronized int lit() {
        return lit;
    }

    /**
     * The HAL's dual LED calibration: it fires each LED of this camera's flash (1 front, 2 and 3
     * rear) on the chart; true when each lights it at least half as the room does.
     */
    static synchronized boolean calibrate(String cameraId) {
        for (int led : isFront(cameraId) ? new int[] {1} : new int[] {2, 3}) {
            if (outputs.getOrDefault(led, 1f) < 0.5f) {
                return false;
            }
        }
        return true;
    }

    private static boolean isFront(String cameraId) {
        Integer facing = Device.characteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
        return facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
    }

    /** The HAL takes this request's frame: the rear LED it chooses, the LED it lights. */
    static synchronized void frame(String cameraId, CaptureRequest request) {
        int[] chosen = request.get(LED);
        if (chosen != null && chosen.length > 0 && (chosen[0] == 2 || chosen[0] == 3)) {
            rearLed = chosen[0];
        }
        int led = isFront(cameraId) ? 1 : rearLed;
        lit = Device.hasFlash(cameraId) && fires(request) ? led : 0;
    }

    /** The chart's light in the frame being taken against the test room's: 1 outside the box. */
    static synchronized float light() {
        if (!inBox) {
            return 1f;
        }
        return LEAK + (lit == 0 ? 0f : outputs.getOrDefault(lit, 1f));
    }

    private static boolean fires(CaptureRequest request) {
        Integer mode = request.get(CaptureRequest.FLASH_MODE);
        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        Integer intent = request.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
        boolean still = intent != null && intent == CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE;
        return (mode != null && (mode == CameraMetadata.FLASH_MODE_TORCH || mode == CameraMetadata.FLASH_MODE_SINGLE))
                || (still && aeMode != null && aeMode == CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
    }
}
