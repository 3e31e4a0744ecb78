package com.oppo.engineermode.camera.device;

import android.media.MediaRecorder;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's media recorder: it records what the camera sends to its input surface
 * (a persistent surface from MediaCodec) and on stop writes a plain MP4 file to the output the app
 * gave: an ftyp box and an mdat box with one entry (timestamp, width, height) per frame received.
 * As on a phone, prepare needs an output, and stop fails with a RuntimeException when no frame
 * came. Device.recorderError reaches the error listener of the running recorder.
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {
    private static final List<ShadowDeviceMediaRecorder> running = new ArrayList<>();

    @RealObject
    private MediaRecorder recorder;
    private Surface input;
    private final List<Long> frames = new ArrayList<>();

    @Implementation
    protected void setInputSurface(Surface surface) {
        if (surface == null || !surface.getClass().getName().equals("android.media.MediaCodec$PersistentSurface")) {
            throw new IllegalArgumentException("not a PersistentSurface");
        }
        input = surface;
    }

    @Override
    @Implementation
    protected void prepare() {
        try {
            if (getOutputPath() == null && getOutputFileDescriptor() == null) {
                throw new IOException("No valid output file");
            }
            if (getOutputPath() != null) {
                new FileOutputStream(getOutputPath()).close();
            }
        } catch (IOException e) {
            ShadowDeviceMediaRecorder.<RuntimeException>sneakyThrow(e);
        }
        super.prepare();
    }

    /** Throws a checked exception where the real method declares it and the shadow's signature cannot. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }

    @Override
    @Implementation
    protected void start() {
        if (getState() != STATE_PREPARED) {
            throw new IllegalStateException("start called in state " + getState());
        }
        super.start();
        synchronized (ShadowDeviceMediaRecorder.class) {
            frames.clear();
            running.add(this);
        }
    }

    @Override
    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called in state " + getState());
        }
        List<Long> recorded;
        synchronized (ShadowDeviceMediaRecorder.class) {
            stopRunning();
            recorded = new ArrayList<>(frames);
        }
        super.stop();
        if (recorded.isEmpty()) {
            throw new RuntimeException("stop failed.");
        }
        try {
            write(recorded);
        } catch (IOException e) {
            throw new RuntimeException("stop failed.", e);
        }
    }

    @Override
    @Implementation
    protected void reset() {
        synchronized (ShadowDeviceMediaRecorder.class) {
            stopRunning();
        }
        super.reset();
    }

    @Override
    @Implementation
    protected void release() {
        synchronized (ShadowDeviceMediaRecorder.class) {
            stopRunning();
        }
        super.release();
    }

    private void stopRunning() {
        running.remove(this);
    }

    static synchronized MediaRecorder newest() {
        return running.isEmpty() ? null : running.get(running.size() - 1).recorder;
    }

    static synchronized void stopAll() {
        running.clear();
    }

    /** A camera frame went to this surface: the recorders taking it from there record it. */
    static synchronized void frameArrived(Surface surface, long timestamp) {
        for (ShadowDeviceMediaRecorder shadow : running) {
            if (shadow.input == surface) {
                shadow.frames.add(timestamp);
            }
        }
    }

    private void write(List<Long> recorded) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(24);
        out.writeBytes("ftypisom");
        out.writeInt(0x200);
        out.writeBytes("isommp41");
        out.writeInt(8 + recorded.size() * 16);
        out.writeBytes("mdat");
        for (long timestamp : recorded) {
            out.writeLong(timestamp);
            out.writeInt(getVideoWidth());
            out.writeInt(getVideoHeight());
        }
        if (getOutputFileDescriptor() != null) {
            // The descriptor stays the app's to close.
            OutputStream stream = new FileOutputStream(getOutputFileDescriptor());
            stream.write(bytes.toByteArray());
            stream.flush();
        } else {
            File file = new File(getOutputPath());
            try (OutputStream stream = new FileOutputStream(file)) {
                stream.write(bytes.toByteArray());
            }
        }
    }
}
