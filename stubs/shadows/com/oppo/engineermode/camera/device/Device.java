package com.oppo.engineermode.camera.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Size;

import com.oppo.engineermode.camera.session.CaptureKeys;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the phone the app runs on: its camera set (one camera for each vendor camera type
 * 0 to 19, the portrait, second portrait, front portrait, portrait mono and SAT types being logical
 * cameras over physical ones), with the characteristics and vendor keys the app reads, and the
 * per-test state of the device: vendor result values a test sets, characteristic values it
 * changes, and the recorders that are running. The shadows in this package are the rest of it;
 * robolectric.properties registers them.
 *
 * <p>A test or the start installs it with {@link #install}; the camera service also installs the
 * cameras itself when the app first asks for them. Robolectric clears its camera service between
 * tests, which is how a new test is told apart.
 */
public final class Device {
    /** Camera id to vendor camera type; ids are the index. Physical cameras first, as phones list them. */
    static final int[] TYPES = {0, 1, 2, 6, 17, 3, 13, 14, 4, 5, 7, 9, 18, 19, 8, 10, 11, 12, 15, 16};

    /** Front-facing vendor types: front rgb, aux rgb, aux ir, aux rgb 2, portrait, aon. */
    private static final Set<Integer> FRONT_TYPES = Set.of(1, 3, 5, 7, 10, 18);
    /** Types with a flash: rear main, front main, rear aux rgb, microscope, and the logical rear ones over the main. */
    private static final Set<Integer> FLASH_TYPES = Set.of(0, 1, 2, 19, 8, 11, 12, 15, 16);
    /** Types with autofocus; the others are fixed focus. */
    private static final Set<Integer> AF_TYPES = Set.of(0, 1, 2, 3, 6, 19, 8, 10, 11, 12, 15, 16);
    private static final Set<Integer> MONO_TYPES = Set.of(13, 14);
    private static final Set<Integer> IR_TYPES = Set.of(4, 5, 9);

    /** Sizes every camera streams in JPEG, YUV_420_888, RAW_SENSOR and PRIVATE, largest first. */
    static final Size[] SIZES = {
        new Size(4624, 3472), new Size(4608, 3456), new Size(4032, 3024), new Size(4000, 3000),
        new Size(4000, 2250), new Size(3656, 2740), new Size(3328, 2496), new Size(3264, 2448),
        new Size(2592, 1940), new Size(2560, 1920), new Size(2304, 1728), new Size(1920, 1440),
        new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 960), new Size(1280, 720),
        new Size(1280, 480), new Size(640, 480), new Size(480, 180), new Size(320, 240),
        new Size(240, 180),
    };
    /** HAL formats of JPEG (BLOB), YUV_420_888, RAW_SENSOR and PRIVATE (implementation defined). */
    private static final int[] HAL_FORMATS = {0x21, 0x23, 0x20, 0x22};

    /** Every 2-bit calibration field set to 1, which the app reads as "valid". */
    static final int ALL_FIELDS_VALID = 0x55555555;

    /** Built once per class loader and kept, so a table the app built in an earlier test stays valid. */
    private static Map<String, CameraCharacteristics> cameras;
    /** Keys a test changed, restored (or removed) when the next test starts. */
    private static final Map<String, Set<CameraCharacteristics.Key<?>>> changed = new LinkedHashMap<>();
    /** Vendor values every capture result carries, set by a test. */
    private static final Map<CaptureResult.Key<?>, Object> vendorResults = new LinkedHashMap<>();
    /** Vendor request keys the request templates hold, with their values, set by a test. */
    private static final Map<CaptureRequest.Key<?>, Object> templateValues = new LinkedHashMap<>();

    private Device() {
    }

    /** Installs the phone for the running test: cameras, media store, legacy external storage. */
    public static void install(Context context) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        installCameras((ShadowDeviceCameraManager) org.robolectric.shadow.api.Shadow.extract(manager));
        if (!(ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                instanceof DeviceMediaProvider)) {
            Robolectric.setupContentProvider(DeviceMediaProvider.class, MediaStore.AUTHORITY);
        }
    }

    /** Adds the cameras when the camera service has none, that is once in each test, and clears what the last test set. */
    static synchronized void installCameras(ShadowDeviceCameraManager manager) {
        if (manager.hasCameras()) {
            return;
        }
        if (cameras == null) {
            cameras = new LinkedHashMap<>();
            for (int id = 0; id < TYPES.length; id++) {
                cameras.put(String.valueOf(id), ShadowCameraCharacteristics.newCameraCharacteristics());
            }
        }
        for (Map.Entry<String, Set<CameraCharacteristics.Key<?>>> entry : changed.entrySet()) {
            for (CameraCharacteristics.Key<?> key : entry.getValue()) {
                set(cameras.get(entry.getKey()), key, null);
            }
        }
        changed.clear();
        VendorHal.reset();
        vendorResults.clear();
        templateValues.clear();
        setScene(Frames.LIGHT, Frames.DARK);
        Ois.reset();
        FlashBox.reset();
        ShadowDeviceMediaRecorder.stopAll();
        for (Map.Entry<String, CameraCharacteristics> entry : cameras.entrySet()) {
            describe(Integer.parseInt(entry.getKey()), entry.getValue());
            manager.addCamera(entry.getKey(), entry.getValue());
        }
    }

    /** Sets a vendor result value that every capture result of every camera carries from now on; null removes it. */
    public static synchronized <T> void setResult(CaptureResult.Key<T> key, T value) {
        if (value == null) {
            vendorResults.remove(key);
        } else {
            vendorResults.put(key, value);
        }
    }

    /**
     * The same, for the start's command line: type is int, long, float, byte, boolean or string, or
     * an array of one of the first five (int[] ...); the value's items are separated by commas.
     */
    public static void setResult(String name, String type, String value) {
        boolean array = type.endsWith("[]");
        String base = array ? type.substring(0, type.length() - 2) : type;
        String[] items = value.isEmpty() ? new String[0] : value.split(",");
        Object parsed;
        Class<?> cls;
        switch (base) {
            case "int": {
                int[] v = new int[items.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = Integer.decode(items[i].trim());
                }
                parsed = array ? v : (Object) v[0];
                cls = array ? int[].class : Integer.class;
                break;
            }
            case "long": {
                long[] v = new long[items.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = Long.decode(items[i].trim());
                }
                parsed = array ? v : (Object) v[0];
                cls = array ? long[].class : Long.class;
                break;
            }
            case "float": {
                float[] v = new float[items.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = Float.parseFloat(items[i].trim());
                }
                parsed = array ? v : (Object) v[0];
                cls = array ? float[].class : Float.class;
                break;
            }
            case "byte": {
                byte[] v = new byte[items.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = (byte) (int) Integer.decode(items[i].trim());
                }
                parsed = array ? v : (Object) v[0];
                cls = array ? byte[].class : Byte.class;
                break;
            }
            case "boolean":
                parsed = Boolean.parseBoolean(value);
                cls = Boolean.class;
                break;
            case "string":
                parsed = value;
                cls = String.class;
                break;
            default:
                throw new IllegalArgumentException("unknown value type " + type);
        }
        putResult(new CaptureResult.Key<>(name, cls), parsed);
    }

    @SuppressWarnings("unchecked")
    private static <T> void putResult(CaptureResult.Key<T> key, Object value) {
        setResult(key, (T) value);
    }

    static synchronized Map<CaptureResult.Key<?>, Object> vendorResults() {
        return new LinkedHashMap<>(vendorResults);
    }

    /**
     * Adds a vendor key with its value to every request template from now on, as the HAL's templates
     * carry the vendor tags a screen looks for by name; null removes it.
     */
    public static synchronized <T> void setTemplateValue(CaptureRequest.Key<T> key, T value) {
        if (value == null) {
            templateValues.remove(key);
        } else {
            templateValues.put(key, value);
        }
    }

    static synchronized Map<CaptureRequest.Key<?>, Object> templateValues() {
        return new LinkedHashMap<>(templateValues);
    }

    /**
     * Sets what every camera sees from now on: the chart with its light and dark squares at these
     * levels (0 to 255, as lit at the exposure AE settles on); one level for both is an evenly lit
     * white board.
     */
    public static void setScene(int light, int dark) {
        Frames.light = light;
        Frames.dark = dark;
    }

    /** Changes a characteristic of one camera (a vendor calibration state, say) for the running test. */
    public static synchronized <T> void setCharacteristic(int cameraId, CameraCharacteristics.Key<T> key, T value) {
        CameraCharacteristics characteristics = cameras.get(String.valueOf(cameraId));
        set(characteristics, key, value);
        changed.computeIfAbsent(String.valueOf(cameraId), k -> new HashSet<>()).add(key);
    }

    /** Reports a recorder error to the newest running recorder's error listener, as the media server does. */
    public static void recorderError(int what, int extra) {
        MediaRecorder recorder = ShadowDeviceMediaRecorder.newest();
        if (recorder == null) {
            throw new IllegalStateException("no recorder is running");
        }
        MediaRecorder.OnErrorListener listener = shadowOf(recorder).getErrorListener();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(recorder, what, extra));
        }
    }

    static int typeOf(String cameraId) {
        return TYPES[Integer.parseInt(cameraId)];
    }

    static boolean hasAutoFocus(String cameraId) {
        return AF_TYPES.contains(typeOf(cameraId));
    }

    static boolean hasFlash(String cameraId) {
        return FLASH_TYPES.contains(typeOf(cameraId));
    }

    private static int idOfType(int type) {
        for (int id = 0; id < TYPES.length; id++) {
            if (TYPES[id] == type) {
                return id;
            }
        }
        throw new IllegalArgumentException("no camera of type " + type);
    }

    /** The physical cameras of a logical one, by type; empty for a physical camera. */
    static int[] physicalTypes(int type) {
        switch (type) {
            case 8:
                return new int[] {0, 2};
            case 10:
                return new int[] {1, 3};
            case 11:
                return new int[] {0, 6};
            case 12:
                return new int[] {0, 2, 6};
            case 15:
                return new int[] {0, 13};
            case 16:
                return new int[] {0, 14};
            default:
                return new int[0];
        }
    }

    private static void describe(int id, CameraCharacteristics c) {
        int type = TYPES[id];
        boolean front = FRONT_TYPES.contains(type);
        boolean af = AF_TYPES.contains(type);
        boolean flash = FLASH_TYPES.contains(type);
        int[] physical = physicalTypes(type);

        set(c, CameraCharacteristics.LENS_FACING,
                front ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK);
        set(c, CameraCharacteristics.SENSOR_ORIENTATION, front ? 270 : 90);
        set(c, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (int format : HAL_FORMATS) {
            for (Size size : SIZES) {
                streams.addOutputSize(format, size);
            }
        }
        StreamConfigurationMap map = streams.build();
        set(c, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        set(c, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4624, 3472));
        set(c, CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4624, 3472));
        set(c, CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                MONO_TYPES.contains(type) ? CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO
                        : IR_TYPES.contains(type) ? CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR
                        : CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        set(c, CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        set(c, CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(10_000L, 1_000_000_000L));
        set(c, CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE, new Range<>(100, 3199));
        set(c, CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, type == 12 ? 10f : 8f);
        set(c, CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE,
                type == 12 ? new Range<>(0.6f, 10f) : new Range<>(1f, 8f));
        set(c, CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, af ? 10f : 0f);
        set(c, CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, af ? 0.2f : 0f);
        set(c, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, af
                ? new int[] {CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                        CameraMetadata.CONTROL_AF_MODE_MACRO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE}
                : new int[] {CameraMetadata.CONTROL_AF_MODE_OFF});
        set(c, CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, flash
                ? new int[] {CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON,
                        CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH,
                        CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH}
                : new int[] {CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
        set(c, CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        List<Integer> capabilities = new ArrayList<>(List.of(
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW));
        StringBuilder physicalIds = new StringBuilder();
        if (physical.length > 0) {
            capabilities.add(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);
            for (int physicalType : physical) {
                physicalIds.append(idOfType(physicalType)).append('\0');
            }
        }
        set(c, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                capabilities.stream().mapToInt(Integer::intValue).toArray());
        set(c, CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
                physical.length > 0 ? physicalIds.toString().getBytes(StandardCharsets.UTF_8) : null);

        // The vendor keys.
        set(c, CaptureKeys.cameraTypeKey, new int[] {type});
        set(c, CaptureKeys.jpegSizesKey, new int[] {4000, 3000, 4000, 2250, 3264, 2448, 1920, 1080, 1440, 1080});
        set(c, CaptureKeys.rawSizesKey, new int[] {4000, 3000, 1440, 1080});
        set(c, CaptureKeys.otpDataKey,
                "main_sensor\0;wide_sensor\0;tele_sensor\0".getBytes(StandardCharsets.UTF_8));
        set(c, CaptureKeys.eepromStateKey, new int[] {ALL_FIELDS_VALID});
        set(c, CaptureKeys.persistStereoStateKey, new int[] {ALL_FIELDS_VALID});
        set(c, CaptureKeys.flashCalibrationKey, flash ? new int[] {1} : null);
        set(c, CaptureKeys.zoomRangeKey, type == 12 ? new float[] {10f, 0.6f, 1f, 2f} : null);
        set(c, CaptureKeys.CHARACTERISTIC_KEY, new int[] {1});
    }

    private static <T> void set(CameraCharacteristics c, CameraCharacteristics.Key<T> key, Object value) {
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        shadowOf(c).set(key, typed);
    }

    static CameraCharacteristics characteristics(String cameraId) {
        return cameras.get(cameraId);
    }
}
