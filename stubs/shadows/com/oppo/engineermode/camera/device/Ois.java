package com.oppo.engineermode.camera.device;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stands in for the phone's optical image stabilisation and its test station. The OIS cameras
 * (rear main, type 0, and the tele types 6 and 13) have a gyro and a lens shifted against the
 * shake it measures; the HAL's request templates carry the OIS vendor keys, and the HAL answers
 * their calibration modes: 3 still (the gyro's offset at rest), 4 vibrate (the gyro gains and the
 * suppression ratio), 5 suppression ratio, 7 gyro noise. Each reports its values with every frame
 * and, once it has measured for a while, its verdict in ois.calibration.result (1 pass, 0 fail).
 *
 * <p>A test can put the phone on the OIS station ({@link #shaker}): a shaker moving it at an
 * amplitude, facing a chart of one bright dot. The YUV frames of the OIS cameras then show the
 * dot moved by the shake the lens leaves: all of it with OIS off (state control 1, or calibration
 * parameters mode 1), the rest of what the OIS suppresses with it on. How much it suppresses
 * falls off as the gains in use (the calibrated ones, or in parameters mode 14 the swept gains
 * of the request) move away from the module's ideal ones; results sent in
 * sois.calibration.results become the calibrated gains.
 */
public final class Ois {
    private static final String PREFIX = "com.oplus.engineercamera.";
    static final CaptureRequest.Key<byte[]> MODE = new CaptureRequest.Key<>(PREFIX + "ois.calibration.mode", byte[].class);
    static final CaptureRequest.Key<byte[]> STATE = new CaptureRequest.Key<>(PREFIX + "ois.calibration.stateCtrl", byte[].class);
    static final CaptureRequest.Key<int[]> PARAMETERS =
            new CaptureRequest.Key<>(PREFIX + "sois.calibration.parameters", int[].class);
    static final CaptureRequest.Key<int[]> RESULTS = new CaptureRequest.Key<>(PREFIX + "sois.calibration.results", int[].class);
    private static final CaptureResult.Key<byte[]> RESULT = new CaptureResult.Key<>(PREFIX + "ois.calibration.result", byte[].class);
    private static final CaptureResult.Key<float[]> SR = new CaptureResult.Key<>(PREFIX + "ois.calibration.sr", float[].class);
    private static final CaptureResult.Key<int[]> OFFSET = new CaptureResult.Key<>(PREFIX + "ois.calibration.gyroOffset", int[].class);
    private static final CaptureResult.Key<int[]> GAIN = new CaptureResult.Key<>(PREFIX + "ois.calibration.gyroGain", int[].class);
    private static final CaptureResult.Key<float[]> NOISE = new CaptureResult.Key<>(PREFIX + "ois.gyro.noise", float[].class);
    private static final CaptureResult.Key<float[]> RMS = new CaptureResult.Key<>(PREFIX + "ois.gyro.rms", float[].class);
    private static final CaptureResult.Key<float[]> ENERGY = new CaptureResult.Key<>(PREFIX + "ois.gyro.energy", float[].class);

    /** Frames a calibration mode measures before it gives its verdict. */
    static final int MEASURE_FRAMES = 30;
    /** Gyro offset (LSB) the still calibration accepts on each axis. */
    static final int OFFSET_LIMIT = 200;
    /** Gyro noise (deg/s RMS) the noise test accepts on each axis. */
    static final float NOISE_LIMIT = 0.05f;
    /** Suppression ratio (dB) the HAL's own SR and vibrate modes accept. */
    static final float SR_LIMIT = 10f;
    /** Gain distance at which the OIS no longer suppresses anything. */
    static final int GAIN_TOLERANCE = 3000;
    /** Gyro LSB per deg/s. */
    private static final float LSB_PER_DPS = 131f;
    /** The shaker's frequency: not a divisor of the frame rate, so a batch sees every phase. */
    private static final double SHAKE_HZ = 7.3;

    private static int amplitude;
    private static float suppression;
    private static int[] gains;
    private static int[] idealGains;
    private static int[] gyroOffset;
    private static float gyroNoise;
    private static Random random;
    /** Per camera: the calibration mode running and for how many frames. */
    private static final Map<String, long[]> running = new HashMap<>();
    private static final Map<String, float[]> noiseSums = new HashMap<>();
    private static ByteBuffer neutralChroma;

    private Ois() {
    }

    /** A healthy, calibrated module, off the station; the templates carry the OIS keys. Called when a test starts. */
    static synchronized void reset() {
        Device.setTemplateValue(MODE, new byte[] {0});
        Device.setTemplateValue(STATE, new byte[] {0});
        Device.setTemplateValue(PARAMETERS, new int[9]);
        Device.setTemplateValue(RESULTS, new int[9]);
        amplitude = 0;
        suppression = 0.95f;
        idealGains = new int[] {12100, 10500};
        gains = idealGains.clone();
        gyroOffset = new int[] {12, -8};
        gyroNoise = 0.01f;
        random = new Random(7);
        running.clear();
        noiseSums.clear();
    }

    /** Puts the phone on the OIS station with the shaker at this amplitude (pixels at the sensor); 0 takes it off. */
    public static synchronized void shaker(int amplitudePx) {
        amplitude = amplitudePx;
    }

    /** How much of the shake the OIS removes at its ideal gains (0 broken .. 1 perfect). */
    public static synchronized void setSuppression(float fraction) {
        suppression = fraction;
    }

    /** The module's calibrated gains, X and Y. */
    public static synchronized void setGains(int x, int y) {
        gains = new int[] {x, y};
    }

    public static synchronized int[] gains() {
        return gains.clone();
    }

    public static synchronized void setGyroOffset(int x, int y) {
        gyroOffset = new int[] {x, y};
    }

    /** The gyro's noise, deg/s RMS. */
    public static synchronized void setGyroNoise(float dps) {
        gyroNoise = dps;
    }

    /** The calibration mode the HAL last ran on this camera's OIS, 0 if none. */
    public static synchronized int mode(String cameraId) {
        long[] run = running.get(cameraId);
        return run == null ? 0 : (int) run[0];
    }

    static boolean isOisCamera(String cameraId) {
        int type = Device.typeOf(cameraId);
        return type == 0 || type == 6 || type == 13;
    }

    private static <T> T get(CaptureRequest request, CaptureRequest.Key<T> key) {
        try {
            return request.get(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The fraction of the shake each axis (X, Y) keeps in this request's frame. */
    private static float[] residual(CaptureRequest request) {
        byte[] state = get(request, STATE);
        int[] parameters = get(request, PARAMETERS);
        int parametersMode = parameters != null && parameters.length > 6 ? parameters[0] : 0;
        if ((state != null && state.length > 0 && state[0] == 1) || parametersMode == 1) {
            return new float[] {1f, 1f};
        }
        int[] inUse = parametersMode == 14 ? new int[] {parameters[6], parameters[5]} : gains;
        float[] residual = new float[2];
        for (int axis = 0; axis < 2; axis++) {
            float off = Math.min(1f, Math.abs(inUse[axis] - idealGains[axis]) / (float) GAIN_TOLERANCE);
            residual[axis] = 1f - suppression * (1f - off);
        }
        return residual;
    }

    private static float srDb(float residual) {
        return (float) (20 * Math.log10(1 / Math.max(residual, 1e-3f)));
    }

    /**
     * The frame of this request on the station, for a YUV reader of an OIS camera: the dot,
     * moved by the shake the lens leaves along the sensor's rows (X) and columns (Y); null off
     * the station.
     */
    static synchronized Image.Plane[] stationFrame(String cameraId, CaptureRequest request, long timestamp,
            int format, int width, int height) {
        if (amplitude == 0 || format != ImageFormat.YUV_420_888 || !isOisCamera(cameraId)) {
            return null;
        }
        float[] residual = residual(request);
        double t = timestamp / 1e9;
        double dx = amplitude * residual[0] * Math.sin(2 * Math.PI * SHAKE_HZ * t);
        double dy = amplitude * residual[1] * Math.sin(2 * Math.PI * SHAKE_HZ * t + 1.1);
        int centerRow = (int) Math.round(height / 2.0 + dx);
        int centerCol = (int) Math.round(width / 2.0 + dy);
        int radius = Math.max(2, Math.min(width, height) / 12);
        byte[] y = new byte[width * height];
        Arrays.fill(y, (byte) Frames.DARK);
        for (int row = Math.max(0, centerRow - radius); row <= Math.min(height - 1, centerRow + radius); row++) {
            for (int col = Math.max(0, centerCol - radius); col <= Math.min(width - 1, centerCol + radius); col++) {
                int dr = row - centerRow;
                int dc = col - centerCol;
                if (dr * dr + dc * dc <= radius * radius) {
                    y[row * width + col] = (byte) Frames.LIGHT;
                }
            }
        }
        if (neutralChroma == null || neutralChroma.capacity() != width * height / 2) {
            byte[] vu = new byte[width * height / 2];
            Arrays.fill(vu, (byte) 128);
            neutralChroma = ByteBuffer.allocateDirect(vu.length).put(vu);
        }
        ByteBuffer chroma = neutralChroma.duplicate();
        ByteBuffer u = chroma.duplicate().position(1).limit(chroma.capacity()).slice();
        ByteBuffer v = chroma.duplicate().position(0).limit(chroma.capacity() - 1).slice();
        return new Image.Plane[] {
            new Frames.Plane(y, width, 1),
            new Frames.Plane(u.asReadOnlyBuffer(), width, 2),
            new Frames.Plane(v.asReadOnlyBuffer(), width, 2),
        };
    }

    /** Adds what the OIS HAL reports for this request's frame to the result values (by native key). */
    static synchronized void answer(String cameraId, CaptureRequest request, long frame, Map<Object, Object> values) {
        if (!isOisCamera(cameraId)) {
            return;
        }
        int[] results = get(request, RESULTS);
        if (results != null && results.length > 6 && results[5] > 0 && results[6] > 0) {
            gains = new int[] {results[6], results[5]};
        }
        byte[] modeValue = get(request, MODE);
        int mode = modeValue != null && modeValue.length > 0 ? modeValue[0] : 0;
        // A run lasts while its mode stays in the requests of one session (whose frames count up).
        long[] run = running.get(cameraId);
        if (run == null || run[0] != mode || frame <= run[2]) {
            run = new long[] {mode, 0, 0};
            running.put(cameraId, run);
            noiseSums.remove(cameraId);
        }
        run[2] = frame;
        int frames = (int) ++run[1];
        boolean measured = frames >= MEASURE_FRAMES;
        Boolean pass = null;
        switch (mode) {
            case 3:
                values.put(OFFSET.getNativeKey(), gyroOffset.clone());
                pass = Math.abs(gyroOffset[0]) <= OFFSET_LIMIT && Math.abs(gyroOffset[1]) <= OFFSET_LIMIT;
                break;
            case 4:
            case 5: {
                float[] residual = residual(request);
                // Off the station nothing shakes, so there is nothing to suppress: 0 dB.
                float[] sr = amplitude == 0 ? new float[2] : new float[] {srDb(residual[0]), srDb(residual[1])};
                values.put(SR.getNativeKey(), sr);
                if (mode == 4) {
                    values.put(GAIN.getNativeKey(), gains.clone());
                }
                pass = sr[0] >= SR_LIMIT && sr[1] >= SR_LIMIT;
                break;
            }
            case 7: {
                float gx = (float) random.nextGaussian() * gyroNoise;
                float gy = (float) random.nextGaussian() * gyroNoise;
                values.put(NOISE.getNativeKey(), new float[] {gx * LSB_PER_DPS, gy * LSB_PER_DPS, gx, gy});
                // Sums of squares, minimum and maximum per axis.
                float[] sums = noiseSums.computeIfAbsent(cameraId, k -> new float[] {0, 0, gx, gx, gy, gy});
                sums[0] += gx * gx;
                sums[1] += gy * gy;
                sums[2] = Math.min(sums[2], gx);
                sums[3] = Math.max(sums[3], gx);
                sums[4] = Math.min(sums[4], gy);
                sums[5] = Math.max(sums[5], gy);
                float rmsX = (float) Math.sqrt(sums[0] / frames);
                float rmsY = (float) Math.sqrt(sums[1] / frames);
                values.put(RMS.getNativeKey(), new float[] {sums[3] - sums[2], sums[5] - sums[4], rmsX, rmsY});
                values.put(ENERGY.getNativeKey(), new float[] {
                    Math.max(sums[2] * sums[2], sums[3] * sums[3]), Math.max(sums[4] * sums[4], sums[5] * sums[5])});
                pass = rmsX <= NOISE_LIMIT && rmsY <= NOISE_LIMIT;
                break;
            }
            default:
                break;
        }
        if (pass != null && measured) {
            values.put(RESULT.getNativeKey(), new byte[] {(byte) (pass ? 1 : 0)});
        }
    }
}
