/*
 * Differs from a phone chiefly in timing and coverage: frames run on the main looper's handler at
 * a fixed 33 ms, and this code sends no onCaptureFailed, onCaptureBufferLost, onActive or onReady,
 * so a test never sees a capture fail or the session go idle.
 */
package com.oppo.engineermode.camera.device;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Stands in for a capture session on the phone's camera HAL. Requests run one frame at a time, 30
 * frames a second of the host's clock: a single capture or burst waits for the next frame, a
 * repeating request fills every frame that no capture takes. For each frame the capture callback
 * gets onCaptureStarted and onCaptureCompleted with a TotalCaptureResult holding the request's
 * values, the 3A states the frame reached, the sensor values used and the vendor values a test
 * set (Device.setResult); every ImageReader the request targets gets an image of the test chart
 * in its format and size, and a recorder's input surface gets a frame.
 *
 * <p>3A: AE searches for a few frames and converges (a precapture trigger restarts that; a lock
 * holds it), AF scans then focuses (continuous modes) or locks on a trigger (cancel resets it).
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowDeviceSession extends ShadowCameraCaptureSessionImpl {
    /**
     * Unlike a phone, where frame length follows the request and the sensor, every frame here
     * takes 33 ms of the host clock, whatever the request asks.
     */
    static final long FRAME_MS = 33;
    /** Frames AE and AF take to settle. */
    private static final int SETTLE_FRAMES = 3;
    /** Exposure and sensitivity AE settles on, with the chart lit as in the test rooms. */
    static final long AUTO_EXPOSURE_NS = 20_000_000L;
    static final int AUTO_SENSITIVITY = 200;
    private static int nextSequenceId = 1;

    @RealObject
    private CameraCaptureSessionImpl session;
    private final Handler pump = new Handler(Looper.getMainLooper());
    private String cameraId;
    private final Set<Surface> outputs = new HashSet<>();
    private final Deque<Pending> queue = new ArrayDeque<>();
    private List<Pending> repeating;
    private int repeatingIndex;
    private boolean repeatingProduced;
    private boolean scheduled;
    private boolean isClosed;
    private Executor stateExecutor;
    private long frameNumber;
    private long lastTimestamp;

    private int aeState = CaptureResult.CONTROL_AE_STATE_INACTIVE;
    private int aeFrames;
    private int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private int afFrames;

    /** A request waiting for its frame, with where its callbacks go. */
    private static final class Pending {
        final CaptureRequest request;
        final CameraCaptureSession.CaptureCallback callback;
        final Executor executor;
        final int sequenceId;
        final boolean lastOfSequence;

        Pending(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Executor executor,
                int sequenceId, boolean lastOfSequence) {
            this.request = request;
            this.callback = callback;
            this.executor = executor;
            this.sequenceId = sequenceId;
            this.lastOfSequence = lastOfSequence;
        }
    }

    /** Takes the session's outputs; false (configure failed) when one of them is gone. */
    synchronized boolean configure(String cameraId, List<OutputConfiguration> configurations, Executor stateExecutor) {
        this.cameraId = cameraId;
        this.stateExecutor = stateExecutor;
        VendorHal.sessionStarted(cameraId);
        boolean valid = !configurations.isEmpty();
        for (OutputConfiguration configuration : configurations) {
            for (Surface surface : configuration.getSurfaces()) {
                valid &= surface.isValid();
                outputs.add(surface);
            }
        }
        return valid;
    }

    @Override
    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(List.of(request), callback, ShadowDeviceCamera.executor(handler), false);
    }

    @Override
    @Implementation
    protected int captureSingleRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        return submit(List.of(request), callback, executor, false);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        return submit(requests, callback, ShadowDeviceCamera.executor(handler), false);
    }

    @Implementation
    protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        return submit(requests, callback, executor, false);
    }

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        return submit(List.of(request), callback, ShadowDeviceCamera.executor(handler), true);
    }

    @Override
    @Implementation
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        return submit(List.of(request), callback, executor, true);
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        return submit(requests, callback, ShadowDeviceCamera.executor(handler), true);
    }

    @Implementation
    protected int setRepeatingBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        return submit(requests, callback, executor, true);
    }

    @Implementation
    protected synchronized void stopRepeating() {
        checkOpen();
        endRepeating();
    }

    @Implementation
    protected synchronized void abortCaptures() {
        checkOpen();
        endRepeating();
        for (Pending pending : queue) {
            if (pending.lastOfSequence && pending.callback != null) {
                pending.executor.execute(
                        () -> pending.callback.onCaptureSequenceAborted(session, pending.sequenceId));
            }
        }
        queue.clear();
    }

    @Implementation
    protected boolean isReprocessable() {
        // Always false here, even for a session configured with an input surface, where the
        // platform reports true.
        return false;
    }

    @Override
    @Implementation
    protected void close() {
        synchronized (this) {
            if (isClosed) {
                return;
            }
            endRepeating();
            // Captures still queued are dropped with no callback at all, while on a phone close
            // lets captures already submitted complete as normal.
            queue.clear();
            isClosed = true;
        }
        CameraCaptureSession.StateCallback callback =
                ReflectionHelpers.getField(session, "mStateCallback");
        stateExecutor.execute(() -> callback.onClosed(session));
    }

    private void checkOpen() {
        if (isClosed) {
            throw new IllegalStateException("Session has been closed; further changes are illegal.");
        }
    }

    private synchronized int submit(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
            Executor executor, boolean repeat) {
        checkOpen();
        if (requests.isEmpty()) {
            throw new IllegalArgumentException("At least one request must be given");
        }
        for (CaptureRequest request : requests) {
            if (request.getTargets().isEmpty()) {
                throw new IllegalArgumentException("Each request must have at least one Surface target");
            }
            for (Surface target : request.getTargets()) {
                if (!isConfigured(target)) {
                    throw new IllegalArgumentException(
                            "CaptureRequest contains unconfigured Input/Output Surface!");
                }
            }
        }
        int sequenceId = nextSequenceId++;
        List<Pending> pending = new ArrayList<>();
        for (int i = 0; i < requests.size(); i++) {
            pending.add(new Pending(requests.get(i), callback, executor, sequenceId, i == requests.size() - 1));
        }
        if (repeat) {
            endRepeating();
            repeating = pending;
            repeatingIndex = 0;
            repeatingProduced = false;
        } else {
            queue.addAll(pending);
        }
        schedule(0);
        return sequenceId;
    }

    /**
     * As on the phone, a target is matched to an output by its buffer queue: two Surfaces made from
     * one SurfaceTexture are the same stream.
     */
    private boolean isConfigured(Surface target) {
        SurfaceTexture texture = textureOf(target);
        for (Surface output : outputs) {
            if (output == target || texture != null && texture == textureOf(output)) {
                return true;
            }
        }
        return false;
    }

    private static SurfaceTexture textureOf(Surface surface) {
        Object shadow = Shadow.extract(surface);
        return shadow instanceof ShadowSurface ? ((ShadowSurface) shadow).getSurfaceTexture() : null;
    }

    private void endRepeating() {
        if (repeating != null) {
            Pending last = repeating.get(repeating.size() - 1);
            boolean produced = repeatingProduced;
            long frame = frameNumber;
            if (last.callback != null) {
                last.executor.execute(() -> {
                    if (produced) {
                        last.callback.onCaptureSequenceCompleted(session, last.sequenceId, frame);
                    } else {
                        last.callback.onCaptureSequenceAborted(session, last.sequenceId);
                    }
                });
            }
            repeating = null;
        }
    }

    private void schedule(long delayMs) {
        if (!scheduled && !isClosed) {
            scheduled = true;
            // Frames always run on the main looper, whatever handler or executor the app gave;
            // only the app's callbacks go through its executor.
            pump.postDelayed(this::frame, delayMs);
        }
    }

    /** One sensor frame: the next capture waiting, else the repeating request. */
    private void frame() {
        Pending next;
        long frame;
        long timestamp;
        int ae;
        int af;
        synchronized (this) {
            scheduled = false;
            if (isClosed) {
                return;
            }
            next = queue.poll();
            if (next == null && repeating != null) {
                next = repeating.get(repeatingIndex++ % repeating.size());
                repeatingProduced = true;
            }
            if (next == null) {
                return;
            }
            frame = ++frameNumber;
            // The timestamp is the host's elapsed-realtime clock, moved one nanosecond past the
            // last frame when two frames would share a value, so timestamps strictly increase; a
            // phone's come from the sensor.
            timestamp = Math.max(SystemClock.elapsedRealtimeNanos(), lastTimestamp + 1);
            lastTimestamp = timestamp;
            ae = nextAeState(next.request);
            af = nextAfState(next.request);
            if (!queue.isEmpty() || repeating != null) {
                schedule(FRAME_MS);
            }
        }
        Pending pending = next;
        CaptureRequest request = pending.request;
        TotalCaptureResult result = result(request, frame, timestamp, ae, af, pending.sequenceId);
        CameraCaptureSession.CaptureCallback callback = pending.callback;
        if (callback != null) {
            pending.executor.execute(() -> callback.onCaptureStarted(session, request, timestamp, frame));
        }
        for (Surface target : request.getTargets()) {
            Frames.deliver(target, cameraId, request, timestamp);
        }
        if (callback != null) {
            pending.executor.execute(() -> callback.onCaptureCompleted(session, request, result));
            if (pending.lastOfSequence && !isRepeating(pending)) {
                pending.executor.execute(
                        () -> callback.onCaptureSequenceCompleted(session, pending.sequenceId, frame));
            }
        }
    }

    private synchronized boolean isRepeating(Pending pending) {
        return repeating != null && repeating.contains(pending);
    }

    private static <T> T value(CaptureRequest request, CaptureRequest.Key<T> key, T fallback) {
        T value = request.get(key);
        return value == null ? fallback : value;
    }

    private int nextAeState(CaptureRequest request) {
        int mode = value(request, CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        int control = value(request, CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        int trigger = value(request, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        if (mode == CameraMetadata.CONTROL_AE_MODE_OFF || control == CameraMetadata.CONTROL_MODE_OFF) {
            aeState = CaptureResult.CONTROL_AE_STATE_INACTIVE;
            aeFrames = 0;
        } else if (trigger == CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START) {
            aeState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
            aeFrames = 0;
        } else if (trigger == CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL) {
            aeState = CaptureResult.CONTROL_AE_STATE_SEARCHING;
            aeFrames = 0;
        } else if (aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                || aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING
                || aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE) {
            if (++aeFrames >= SETTLE_FRAMES) {
                aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
            } else if (aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE) {
                aeState = CaptureResult.CONTROL_AE_STATE_SEARCHING;
            }
        }
        boolean lock = value(request, CaptureRequest.CONTROL_AE_LOCK, false);
        if (lock && aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
            aeState = CaptureResult.CONTROL_AE_STATE_LOCKED;
        } else if (!lock && aeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
            aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        }
        return aeState;
    }

    private int nextAfState(CaptureRequest request) {
        int mode = value(request, CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        int trigger = value(request, CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        boolean continuous = mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                || mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        if (mode == CameraMetadata.CONTROL_AF_MODE_OFF || mode == CameraMetadata.CONTROL_AF_MODE_EDOF
                || trigger == CameraMetadata.CONTROL_AF_TRIGGER_CANCEL) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            afFrames = 0;
        } else if (trigger == CameraMetadata.CONTROL_AF_TRIGGER_START) {
            afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
            afFrames = 0;
        } else if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
            if (++afFrames >= SETTLE_FRAMES) {
                afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            }
        } else if (continuous && (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE
                || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN)) {
            afState = ++afFrames >= SETTLE_FRAMES ? CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                    : CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN;
        }
        return afState;
    }

    /** The request's values back, with what the device did in this frame and the vendor values set. */
    private TotalCaptureResult result(CaptureRequest request, long frame, long timestamp, int ae, int af,
            int sequenceId) {
        TotalCaptureResult result = new TotalCaptureResult(cameraId, new CameraMetadataNative(), request,
                sequenceId, frame, new ArrayList<>(), 0, new PhysicalCaptureResultInfo[0]);
        CameraMetadataNative results = ReflectionHelpers.getField(result, "mResults");
        CameraMetadataNative settings = ReflectionHelpers.getField(request, "mLogicalCameraSettings");
        Map<Object, Object> values = entries(results);
        values.putAll(entries(settings));
        // A vendor tag comes back as the HAL declares it, an int32 array, even when the request
        // set it through an Integer key.
        for (Object key : new ArrayList<>(values.keySet())) {
            String name = ((CameraMetadataNative.Key<?>) key).getName();
            if (values.get(key) instanceof Integer && !name.startsWith("android.")) {
                values.put(new CameraMetadataNative.Key<>(name, int[].class), new int[] {(Integer) values.remove(key)});
            }
        }
        boolean autoExposure = ae != CaptureResult.CONTROL_AE_STATE_INACTIVE;
        results.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        // A requested SENSOR_FRAME_DURATION is ignored: every result reports 33 ms, where a phone
        // honours the request within its sensor's range.
        results.set(CaptureResult.SENSOR_FRAME_DURATION, FRAME_MS * 1_000_000L);
        // With AE running, exposure and sensitivity stay fixed whatever the scene; only with AE
        // mode off or control mode off do the request's own values come back.
        results.set(CaptureResult.SENSOR_EXPOSURE_TIME, autoExposure ? AUTO_EXPOSURE_NS
                : value(request, CaptureRequest.SENSOR_EXPOSURE_TIME, AUTO_EXPOSURE_NS));
        results.set(CaptureResult.SENSOR_SENSITIVITY, autoExposure ? AUTO_SENSITIVITY
                : value(request, CaptureRequest.SENSOR_SENSITIVITY, AUTO_SENSITIVITY));
        results.set(CaptureResult.CONTROL_AE_STATE, ae);
        results.set(CaptureResult.CONTROL_AF_STATE, af);
        // AWB reports converged on every frame, with no searching phase and no locked state,
        // unlike a phone's AWB.
        results.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
        results.set(CaptureResult.FLASH_STATE, flashState(request));
        VendorHal.answer(cameraId, request, timestamp, values);
        Ois.answer(cameraId, request, frame, values);
        FlashBox.frame(cameraId, request);
        for (Map.Entry<CaptureResult.Key<?>, Object> vendor : Device.vendorResults().entrySet()) {
            values.put(vendor.getKey().getNativeKey(), vendor.getValue());
        }
        return result;
    }

    private int flashState(CaptureRequest request) {
        if (!Device.hasFlash(cameraId)) {
            return CaptureResult.FLASH_STATE_UNAVAILABLE;
        }
        int mode = value(request, CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        int aeMode = value(request, CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        boolean still = value(request, CaptureRequest.CONTROL_CAPTURE_INTENT, 0)
                == CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE;
        // ON_AUTO_FLASH never fires here, as if the scene were always bright enough; a phone fires
        // it in low light.
        boolean fires = mode == CameraMetadata.FLASH_MODE_TORCH
                || (mode == CameraMetadata.FLASH_MODE_SINGLE
                        && (aeMode == CameraMetadata.CONTROL_AE_MODE_OFF || aeMode == CameraMetadata.CONTROL_AE_MODE_ON))
                || (still && aeMode == CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        return fires ? CaptureResult.FLASH_STATE_FIRED : CaptureResult.FLASH_STATE_READY;
    }

    /** The values a metadata object holds (Robolectric keeps them in its shadow). */
    static Map<Object, Object> entries(CameraMetadataNative metadata) {
        return ReflectionHelpers.getField(Shadow.extract(metadata), "characteristics");
    }
}
