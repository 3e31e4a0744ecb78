/*
 * Imitates an open camera device for Robolectric tests: it fills request templates and opens one
 * capture session at a time through open, which closes the previous session first.
 */
package com.oppo.engineermode.camera.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stands in for an open camera of the phone (the framework's CameraDeviceImpl talking to the HAL):
 * request templates with the usual 3A defaults, and capture sessions of every kind the app
 * creates, plain, from a SessionConfiguration, from output configurations, and the hidden custom
 * session with a vendor operation mode (the HAL has every mode the app asks for; an input
 * configuration is taken, reprocessing is not served). One session is live at a time; a new one
 * closes the old, as does closing the camera.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowDeviceCamera extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl device;
    private CameraCaptureSessionImpl current;
    private boolean isClosed;

    @Override
    @Implementation
    protected CaptureRequest.Builder createCaptureRequest(int templateType) {
        CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
        boolean manual = templateType == CameraDevice.TEMPLATE_MANUAL;
        boolean video = templateType == CameraDevice.TEMPLATE_RECORD
                || templateType == CameraDevice.TEMPLATE_VIDEO_SNAPSHOT;
        // Every template gets these fixed 3A values here, unlike a real device, whose HAL supplies
        // its own defaults for each template type.
        builder.set(CaptureRequest.CONTROL_MODE,
                manual ? CameraMetadata.CONTROL_MODE_OFF : CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_MODE,
                manual ? CameraMetadata.CONTROL_AE_MODE_OFF : CameraMetadata.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, manual || !Device.hasAutoFocus(device.getId())
                ? CameraMetadata.CONTROL_AF_MODE_OFF
                : video ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, templateType);
        VendorHal.template(device.getId(), builder);
        for (Map.Entry<CaptureRequest.Key<?>, Object> entry : Device.templateValues().entrySet()) {
            set(builder, entry.getKey(), entry.getValue());
        }
        return builder;
    }

    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
            Handler handler) throws CameraAccessException {
        List<OutputConfiguration> configurations = new ArrayList<>();
        for (Surface surface : outputs) {
            configurations.add(new OutputConfiguration(surface));
        }
        open(configurations, callback, executor(handler));
    }

    @Implementation
    protected void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
        open(outputs, callback, executor(handler));
    }

    @Override
    @Implementation
    protected void createCaptureSession(SessionConfiguration config) throws CameraAccessException {
        open(config.getOutputConfigurations(), config.getStateCallback(), config.getExecutor());
    }

    @Implementation
    protected void createCustomCaptureSession(InputConfiguration input, List<OutputConfiguration> outputs,
            int operatingMode, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        // The input configuration and operating mode are ignored in this stub, while the framework
        // builds a reprocessable session from the input and hands the mode to the HAL.
        open(outputs, callback, executor(handler));
    }

    @Override
    @Implementation
    protected void close() {
        closeSession();
        isClosed = true;
        super.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(CaptureRequest.Builder builder, CaptureRequest.Key<T> key, Object value) {
        builder.set(key, (T) value);
    }

    /** Session callbacks go to the handler given, or to the calling thread's looper, as the framework does. */
    static Executor executor(Handler handler) {
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalArgumentException("No handler given, and current thread has no looper!");
            }
            handler = new Handler(looper);
        }
        return handler::post;
    }

    private synchronized void open(List<OutputConfiguration> outputs, CameraCaptureSession.StateCallback callback,
            Executor executor) {
        if (isClosed) {
            throw new IllegalStateException("CameraDevice was already closed");
        }
        closeSession();
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", device);
        ShadowDeviceSession shadow = Shadow.extract(session);
        // Any operating mode is taken: the phone's HAL has the vendor modes the app asks for.
        boolean configured = shadow.configure(device.getId(), outputs, executor);
        current = session;
        executor.execute(() -> {
            if (configured) {
                callback.onConfigured(session);
                callback.onReady(session);
            } else {
                callback.onConfigureFailed(session);
            }
        });
    }

    private synchronized void closeSession() {
        if (current != null) {
            ((ShadowDeviceSession) Shadow.extract(current)).close();
            current = null;
        }
    }
}
