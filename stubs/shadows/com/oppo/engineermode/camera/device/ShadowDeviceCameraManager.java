package com.oppo.engineermode.camera.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

/**
 * Stands in for the phone's camera service: Robolectric's, with the phone's cameras present from
 * the first question the app asks (see {@link Device}).
 */
@Implements(CameraManager.class)
public class ShadowDeviceCameraManager extends ShadowCameraManager {
    @Override
    @Implementation
    protected String[] getCameraIdList() throws CameraAccessException {
        Device.installCameras(this);
        return super.getCameraIdList();
    }

    @Override
    @Implementation
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        Device.installCameras(this);
        return super.getCameraCharacteristics(cameraId);
    }

    boolean hasCameras() {
        try {
            return super.getCameraIdList().length > 0;
        } catch (CameraAccessException e) {
            return false;
        }
    }
}
