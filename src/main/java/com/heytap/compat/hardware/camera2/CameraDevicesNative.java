package com.heytap.compat.hardware.camera2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;

import java.util.List;

/**
 * Camera device calls the public SDK does not offer, forwarded to the framework's hidden API.
 */
public class CameraDevicesNative {
    private CameraDevicesNative() {

    }

    /**
     * Creates a session in a vendor operating mode (at or above
     * SessionConfiguration.SESSION_VENDOR_START); input may be null for a session without
     * reprocessing, handler null for the calling thread's looper.
     */
    public static void createCustomCaptureSession(CameraDevice device, InputConfiguration input,
            List<OutputConfiguration> outputs, int operatingMode, CameraCaptureSession.StateCallback callback,
            Handler handler) throws CameraAccessException {
        device.createCustomCaptureSession(input, outputs, operatingMode, callback, handler);
    }
}
