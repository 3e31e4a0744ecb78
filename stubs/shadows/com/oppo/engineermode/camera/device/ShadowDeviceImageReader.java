package com.oppo.engineermode.camera.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stands in for the buffer queue behind an ImageReader: the camera's frames (see {@link Frames})
 * queue up on the reader's surface, the reader's listener hears of each as the framework tells
 * it, and acquiring takes the oldest, each image carrying its frame's planes and sensor timestamp.
 * At most maxImages frames wait and at most maxImages images are out; a closed reader's surface is
 * released.
 */
@Implements(ImageReader.class)
public class ShadowDeviceImageReader {
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;

    @RealObject
    private ImageReader reader;
    private ReaderSurface surface;
    private final Deque<Object[]> frames = new ArrayDeque<>();
    private final List<Image> acquired = new ArrayList<>();
    private boolean isClosed;

    @Implementation
    protected void close() {
        synchronized (this) {
            isClosed = true;
            frames.clear();
        }
        reflector(ImageReaderReflector.class, reader).close();
    }

    @Implementation
    protected synchronized Surface nativeGetSurface() {
        if (surface == null) {
            surface = new ReaderSurface(this);
        }
        return surface;
    }

    @Implementation
    protected synchronized int nativeImageSetup(Image image) {
        if (isClosed) {
            throw new IllegalStateException("ImageReader closed.");
        }
        if (acquired.size() >= reader.getMaxImages()) {
            return ACQUIRE_MAX_IMAGES;
        }
        Object[] frame = frames.poll();
        if (frame == null) {
            return ACQUIRE_NO_BUFS;
        }
        ((ShadowDeviceImage) Shadow.extract(image)).planes = (Image.Plane[]) frame[0];
        ReflectionHelpers.setField(image, "mTimestamp", (long) frame[1]);
        acquired.add(image);
        return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected synchronized void nativeReleaseImage(Image image) {
        acquired.remove(image);
    }

    private void deliver(float gain, long timestamp, String cameraId, CaptureRequest request) {
        synchronized (this) {
            if (isClosed) {
                return;
            }
            // A queue with no free buffer loses its oldest frame, as the camera drops frames then.
            if (frames.size() >= reader.getMaxImages()) {
                frames.poll();
            }
            Image.Plane[] station = Ois.stationFrame(cameraId, request, timestamp, reader.getImageFormat(),
                    reader.getWidth(), reader.getHeight());
            Image.Plane[] planes = station != null ? station
                : Frames.planes(reader.getImageFormat(), reader.getWidth(), reader.getHeight(), gain);
            VendorHal.dumpTof(request, reader.getImageFormat(), reader.getWidth(), reader.getHeight(), planes);
            frames.add(new Object[] {planes, timestamp});
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
    }

    /** The reader's surface: the camera sends frames into it. */
    static final class ReaderSurface extends Surface {
        private final ShadowDeviceImageReader owner;

        ReaderSurface(ShadowDeviceImageReader owner) {
            this.owner = owner;
        }

        void deliver(float gain, long timestamp, String cameraId, CaptureRequest request) {
            if (isValid()) {
                owner.deliver(gain, timestamp, cameraId, request);
            }
        }
    }

    @ForType(ImageReader.class)
    interface ImageReaderReflector {
        @Direct
        void close();
    }
}
