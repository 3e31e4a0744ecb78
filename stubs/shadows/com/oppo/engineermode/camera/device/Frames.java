package com.oppo.engineermode.camera.device;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.view.Surface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the phone's image pipeline: what the sensor sees is a plain test chart, a 8 by 6
 * board of light and dark squares, and each frame brings it out in the format and size of the
 * surface it goes to: a JPEG, YUV_420_888 planes laid out as phones give them (chroma
 * interleaved, pixel stride 2), or RAW16 (10-bit values, little endian). Its brightness follows
 * the exposure: with AE on the chart comes out as lit; with AE off it scales with exposure time
 * times sensitivity against what AE would have chosen. The ToF module streams RAW16 at its own
 * sizes ({@link #isTof}): a depth plane, the distance of the test target (VendorHal's) in mm, then
 * an amplitude plane of the chart, each half the frame.
 * In the flash box ({@link FlashBox}) only the LED that fires lights it; on the OIS station
 * ({@link Ois}) a YUV frame of an OIS camera shows the station's dot instead.
 */
final class Frames {
    static final int LIGHT = 200;
    static final int DARK = 40;
    /** The levels of the light and dark squares the cameras see now (Device.setScene). */
    static volatile int light = LIGHT;
    static volatile int dark = DARK;
    /** The last few frames made, since the same size and light come again and again. */
    private static final Map<String, Image.Plane[]> made = new LinkedHashMap<String, Image.Plane[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Image.Plane[]> eldest) {
            return size() > 4;
        }
    };

    private Frames() {
    }

    /** Sends a frame of this request to a surface the session outputs to. */
    static void deliver(Surface target, String cameraId, CaptureRequest request, long timestamp) {
        if (target instanceof ShadowDeviceImageReader.ReaderSurface) {
            ((ShadowDeviceImageReader.ReaderSurface) target).deliver(gain(request) * FlashBox.light(),
                    timestamp, cameraId, request);
        } else {
            ShadowDeviceMediaRecorder.frameArrived(target, timestamp);
        }
    }

    private static float gain(CaptureRequest request) {
        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        Integer control = request.get(CaptureRequest.CONTROL_MODE);
        if (!Integer.valueOf(CameraMetadata.CONTROL_AE_MODE_OFF).equals(aeMode)
                && !Integer.valueOf(CameraMetadata.CONTROL_MODE_OFF).equals(control)) {
            return 1f;
        }
        Long exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        Integer sensitivity = request.get(CaptureRequest.SENSOR_SENSITIVITY);
        return (exposure == null ? ShadowDeviceSession.AUTO_EXPOSURE_NS : exposure)
                * (float) (sensitivity == null ? ShadowDeviceSession.AUTO_SENSITIVITY : sensitivity)
                / (ShadowDeviceSession.AUTO_EXPOSURE_NS * (float) ShadowDeviceSession.AUTO_SENSITIVITY);
    }

    /** Whether a stream is the ToF module's: RAW16 at 480x180, 240x180 or 1280x480. */
    static boolean isTof(int format, int width, int height) {
        return format == ImageFormat.RAW_SENSOR && (height == 180 || width == 1280 && height == 480);
    }

    /** The chart's brightness (0..255) at a point. */
    static int luma(int x, int y, int width, int height, float gain) {
        boolean lit = ((x * 8 / width) + (y * 6 / height)) % 2 == 0;
        return Math.min(255, Math.round((lit ? light : dark) * gain));
    }

    /** The planes of one frame; their buffers are shared and read-only, each plane starting at 0. */
    static synchronized Image.Plane[] planes(int format, int width, int height, float gain) {
        String key = format + ":" + width + "x" + height + "@" + gain + "/" + light + "," + dark
                + "/" + VendorHal.targetDistance();
        Image.Plane[] planes = made.get(key);
        if (planes == null) {
            planes = make(format, width, height, gain);
            made.put(key, planes);
        }
        Image.Plane[] copy = new Image.Plane[planes.length];
        for (int i = 0; i < planes.length; i++) {
            copy[i] = new Plane((Plane) planes[i]);
        }
        return copy;
    }

    private static Image.Plane[] make(int format, int width, int height, float gain) {
        switch (format) {
            case ImageFormat.JPEG:
                return new Image.Plane[] {new Plane(jpeg(width, height, gain), 0, 0)};
            case ImageFormat.YUV_420_888: {
                byte[] y = new byte[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        y[row * width + col] = (byte) luma(col, row, width, height, gain);
                    }
                }
                byte[] vu = new byte[width * height / 2];
                java.util.Arrays.fill(vu, (byte) 128);
                ByteBuffer chroma = direct(vu);
                return new Image.Plane[] {
                    new Plane(direct(y), width, 1),
                    new Plane(slice(chroma, 1, vu.length - 1), width, 2),
                    new Plane(slice(chroma, 0, vu.length - 1), width, 2),
                };
            }
            case ImageFormat.RAW_SENSOR: {
                ByteBuffer raw = ByteBuffer.allocateDirect(width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
                boolean tof = isTof(format, width, height);
                for (int i = 0; i < width * height; i++) {
                    // A ToF frame: the depth plane, then the amplitude plane, each (width / 2) x height.
                    int j = i - width * height / 2;
                    raw.putShort((short) (!tof ? luma(i % width, i / width, width, height, gain) * 4
                            : j < 0 ? VendorHal.targetDistance()
                            : luma(j % (width / 2), j / (width / 2), width / 2, height, gain) * 4));
                }
                raw.flip();
                return new Image.Plane[] {new Plane(raw.asReadOnlyBuffer(), width * 2, 2)};
            }
            default:
                // PRIVATE and the like: the buffer stays with the device, as on a phone.
                return new Image.Plane[0];
        }
    }

    /** A JPEG of the chart. */
    static byte[] jpeg(int width, int height, float gain) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = luma(x, y, width, height, gain);
                row[x] = (v << 16) | (v << 8) | v;
            }
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static ByteBuffer direct(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes).flip();
        return buffer.asReadOnlyBuffer();
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(offset).limit(offset + length);
        return copy.slice();
    }

    /** A plane over a buffer of the frame. */
    static final class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        Plane(byte[] bytes, int rowStride, int pixelStride) {
            this(direct(bytes), rowStride, pixelStride);
        }

        /** The same plane with a buffer of its own position. */
        Plane(Plane other) {
            this(other.buffer.duplicate(), other.rowStride, other.pixelStride);
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
