/*
 * Holds, in final fields, a camera id string, its camera type, a front-facing flag and its
 * characteristics; Camera2Characteristics.initialize creates one per accepted camera and stores it
 * in every cache.
 */
package com.oppo.engineermode.camera.session;

import android.hardware.camera2.CameraCharacteristics;

public class CameraInfo {
    public final String cameraId;
    public final int cameraType;
    public final boolean isFront;
    public final CameraCharacteristics characteristics;

    public CameraInfo(String cameraId, int cameraType, boolean isFront,
                      CameraCharacteristics characteristics) {
        this.cameraId = cameraId;
        this.cameraType = cameraType;
        this.isFront = isFront;
        this.characteristics = characteristics;
    }
}
