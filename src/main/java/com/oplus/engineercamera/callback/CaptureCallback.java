/*
 * Listener contract for the camera open, preview, capture and video stages. Every hook except
 * onBeforeOpenCamera also passes the CaptureRequest.Builder, so the listener can edit that
 * request.
 */
package com.oplus.engineercamera.callback;

import android.hardware.camera2.CaptureRequest;

public interface CaptureCallback {
    void onPreviewDone(String cameraId, CaptureRequest.Builder builder);

    void onBeforePreview(String cameraId, CaptureRequest.Builder builder);

    void onCaptureDone(String cameraId, CaptureRequest.Builder builder);

    void onBeforeCapture(String cameraId, CaptureRequest.Builder builder);

    void onVideoDone(String cameraId, CaptureRequest.Builder builder);

    void onBeforeVideo(String cameraId, CaptureRequest.Builder builder);

    void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder);

    void onBeforeOpenCamera(String cameraId);
}
