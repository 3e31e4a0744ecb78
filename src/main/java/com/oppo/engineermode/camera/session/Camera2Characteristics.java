/*
 * Caches the camera2 characteristics of every camera the platform camera service reports and
 * answers lookups against that cache. initialize must run first. It fetches the camera id list
 * once and reads each id's characteristics and a camera type from CaptureKeys.cameraTypeKey. It
 * then files one CameraInfo in a by-id map, a by-type map, an all-cameras list and either the
 * front or the rear list. Most getters read only those static collections, so before initialize or
 * after clear they return a not-found value (-1, 0, null, false or a default), while
 * getActiveArraySize throws instead. Int ids are turned into their decimal strings for map
 * lookups, and stored id strings are turned back with Integer.parseInt.
 */
package com.oppo.engineermode.camera.session;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.util.SparseArray;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.config.CameraConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Camera2Characteristics {
    private static final String TAG = "Camera2Characteristics";

    /**
     * Maps each camera id string from the platform list to its entry; getCharacteristics and
     * getCameraTypeById resolve through it, so an int id such as 0 is looked up under the key "0".
     */
    private static final HashMap<String, CameraInfo> cameraById = new HashMap<>();

    /**
     * Size of the type-name table; initialize skips any camera whose type is negative or at least
     * this count, so every stored type can index cameraTypeNameIds.
     */
    private static final int CAMERA_TYPE_COUNT = 20;

    /**
     * String resource ids indexed by camera type, filled by the static block below.
     */
    private static final int[] cameraTypeNameIds = new int[CAMERA_TYPE_COUNT];

    /**
     * Size returned by getJpegSizes and getRawSizes when no sizes can be read for a camera.
     */
    private static final Size defaultJpegSize = new Size(1440, 1080);

    /**
     * Every accepted camera in camera id list order; rearCameras and frontCameras split the same
     * entries by lens facing, so index-based getters count positions within each list.
     */
    private static final List<CameraInfo> allCameras = new ArrayList<>();
    private static final List<CameraInfo> rearCameras = new ArrayList<>();
    private static final List<CameraInfo> frontCameras = new ArrayList<>();

    /**
     * One entry per camera type. When two cameras report the same type, the later id in the list
     * replaces the earlier one here, while both stay in the lists.
     */
    private static final SparseArray<CameraInfo> camerasByType = new SparseArray<>();

    /**
     * Cached by initialize and kept across calls until clear resets both fields to null, so a new
     * id list is fetched only after clear.
     */
    private static CameraManager cameraManager = null;
    private static String[] cameraIds = null;

    /**
     * Context used to resolve type names; null before initialize and after clear.
     */
    private static Context appContext = null;

    // Display name resource for each camera type, indexed by type
    static {
        cameraTypeNameIds[0] = R.string.camera_type_rear_rgb;
        cameraTypeNameIds[1] = R.string.camera_type_front_rgb;
        cameraTypeNameIds[2] = R.string.camera_type_rear_aux_rgb;
        cameraTypeNameIds[3] = R.string.camera_type_front_aux_rgb;
        cameraTypeNameIds[4] = R.string.camera_type_rear_aux_ir;
        cameraTypeNameIds[5] = R.string.camera_type_front_aux_ir;
        cameraTypeNameIds[6] = R.string.camera_type_rear_aux_rgb_2;
        cameraTypeNameIds[7] = R.string.camera_type_front_aux_rgb_2;
        cameraTypeNameIds[8] = R.string.camera_type_rear_portrait;
        cameraTypeNameIds[9] = R.string.camera_type_rear_tof_3d;
        cameraTypeNameIds[10] = R.string.camera_type_front_portrait;
        cameraTypeNameIds[11] = R.string.camera_type_rear_second_portrait;
        cameraTypeNameIds[12] = R.string.camera_type_rear_sat;
        cameraTypeNameIds[13] = R.string.camera_type_rear_mono_1;
        cameraTypeNameIds[14] = R.string.camera_type_rear_mono_2;
        cameraTypeNameIds[15] = R.string.camera_type_rear_portrait_mono_1;
        cameraTypeNameIds[16] = R.string.camera_type_rear_portrait_mono_2;
        cameraTypeNameIds[17] = R.string.camera_type_rear_aux_macro;
        cameraTypeNameIds[18] = R.string.camera_type_front_aux_aon;
        cameraTypeNameIds[19] = R.string.camera_type_rear_microscope;
    }

    /**
     * Read-only view of the live list, so it reflects later initialize and clear calls.
     */
    public static List<CameraInfo> getAllCameras() {
        return Collections.unmodifiableList(allCameras);
    }

    public static CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Builds a log-ready listing of the type map in ascending type order, e.g. "cameraType: 0,
     * cameraId: 0" on one line per type, or "size is 0" when the map is empty.
     */
    public static String getCameraMapInfo() {
        StringBuilder info = new StringBuilder("CameraType-CameraId map info: ");
        int cameraTypeCount = camerasByType.size();
        if (0 == cameraTypeCount) {
            info.append("size is ").append(cameraTypeCount);
        } else {
            for (int i = 0; i < cameraTypeCount; i++) {
                info.append("\ncameraType: ").append(camerasByType.keyAt(i)).append(", cameraId: ")
                        .append(camerasByType.valueAt(i).cameraId);
            }
        }
        return info.toString();
    }

    /**
     * Counts cameras from configuration flags rather than from the detected list: two base cameras
     * plus one for each enabled flag, so the result ranges from 2 to 6.
     */
    public static int getCameraCount() {
        int count = 2;
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.second.back.camera.support")) {
            count++;
        }
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.third.rear.camera.support")) {
            count++;
        }
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.fourth.rear.camera.support")) {
            count++;
        }
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.second.front.camera.support")) {
            count++;
        }
        return count;
    }

    /**
     * Returns 0 for any type outside the table instead of throwing.
     */
    public static int getCameraTypeNameId(int cameraType) {
        if (cameraType >= 0 && cameraType < cameraTypeNameIds.length) {
            return cameraTypeNameIds[cameraType];
        }
        return 0;
    }

    /**
     * Takes the numeric id, turns it into the map key and returns the localized type name, or null
     * for an unknown id or a type outside the table. Because clear empties cameraById along with
     * appContext, the lookup fails first and getString is not reached after clear.
     */
    public static String getCameraTypeName(int cameraId) {
        CameraInfo cameraInfo = cameraById.get(String.valueOf(cameraId));
        if (cameraInfo != null && -1 < cameraInfo.cameraType
                && cameraInfo.cameraType < cameraTypeNameIds.length) {
            return appContext.getString(cameraTypeNameIds[cameraInfo.cameraType]);
        }
        return null;
    }

    public static CameraCharacteristics getCharacteristics(int cameraId) {
        return getCharacteristics(String.valueOf(cameraId));
    }

    /**
     * Returns the characteristics captured at initialize time, or null for an id that was never
     * stored; the int overload above forwards here.
     */
    public static CameraCharacteristics getCharacteristics(String cameraId) {
        CameraInfo cameraInfo = cameraById.get(cameraId);
        if (cameraInfo != null) {
            return cameraInfo.characteristics;
        }
        return null;
    }

    /**
     * Null, empty or unknown ids all yield -1, which initialize never stores as a type.
     */
    public static int getCameraTypeById(String cameraId) {
        if (TextUtils.isEmpty(cameraId)) {
            return -1;
        }
        CameraInfo cameraInfo = cameraById.get(cameraId);
        if (cameraInfo == null) {
            return -1;
        } else {
            return cameraInfo.cameraType;
        }
    }

    /**
     * Resolves a type to its numeric id. When several cameras share the type, the last one stored
     * wins, and -1 means the type is absent.
     */
    public static int getCameraIdByType(int cameraType) {
        CameraInfo cameraInfo = camerasByType.get(cameraType);
        if (cameraInfo != null) {
            CameraLog.info(TAG, "findCameraIdByType, id is: " + cameraInfo.cameraId
                    + ", cameraType: " + cameraType);
            return Integer.parseInt(cameraInfo.cameraId);
        }
        return -1;
    }

    /**
     * The argument is used as a key into camerasByType, not cameraById. Returns the first element
     * of the int array read under CaptureKeys.eepromStateKey. A missing entry, a null or empty
     * array, or an exception from the lookup all give 0.
     */
    public static int getCameraEepromState(int cameraId) {
        CameraInfo cameraInfo = camerasByType.get(cameraId);
        int[] camera2EeRomState;
        if (cameraInfo != null) {
            try {
                camera2EeRomState = cameraInfo.characteristics.get(CaptureKeys.eepromStateKey);
                if (camera2EeRomState != null && camera2EeRomState.length > 0) {
                    return camera2EeRomState[0];
                }
            } catch (Exception e) {
                CameraLog.infoWithThrowable(TAG, "getCameraEepromState exception", e);
            }
        }
        return 0;
    }

    /**
     * Follows the same pattern as getCameraEepromState with CaptureKeys.persistStereoStateKey: the
     * argument indexes camerasByType, and 0 covers every missing or failing case.
     */
    public static int getPersistStereoParamState(int cameraId) {
        CameraInfo cameraInfo = camerasByType.get(cameraId);
        int[] stateCamera2;
        if (cameraInfo != null) {
            try {
                stateCamera2 = cameraInfo.characteristics.get(CaptureKeys.persistStereoStateKey);
                if (stateCamera2 != null && stateCamera2.length > 0) {
                    return stateCamera2[0];
                }
            } catch (Exception e) {
                CameraLog.infoWithThrowable(TAG, "getPersistStereoParamState exception", e);
            }
        }
        return 0;
    }

    /**
     * Returns the byte array stored under CaptureKeys.otpDataKey, or null when the camera is
     * unknown or the key yields nothing.
     */
    public static byte[] getOtpData(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            return cameraCharacteristic.get(CaptureKeys.otpDataKey);
        }
        return null;
    }

    /**
     * Returns defVal both for an unknown camera and for a camera that reports no color filter
     * arrangement.
     */
    public static int getColorFilterArrangement(int cameraId, int defVal) {
        Integer colorFilterEnum = null;
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            colorFilterEnum = cameraCharacteristic
                    .get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        }
        return null == colorFilterEnum ? defVal : colorFilterEnum;
    }

    /**
     * The Integer.valueOf(...).intValue() round trip leaves the int unchanged and selects the int
     * overload of getCharacteristics.
     */
    public static StreamConfigurationMap getStreamConfigurationMap(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(Integer
                .valueOf(cameraId).intValue());
        if (cameraCharacteristic != null) {
            return cameraCharacteristic
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        }
        return null;
    }

    /**
     * Returns -1 when the camera id is not cached.
     */
    public static float getHyperfocalDistance(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            return cameraCharacteristic.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
        }
        return -1;
    }

    /**
     * Returns -1 when the camera id is not cached.
     */
    public static float getMinFocusDistance(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            return cameraCharacteristic.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        }
        return -1;
    }

    /**
     * Returns the whole ISO range or null; getMinSensitivity and getMaxSensitivity below return
     * its bounds, with -1 when the camera or the range is missing.
     */
    public static Range<Integer> getSensitivityRange(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            return cameraCharacteristic.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        }

        return null;
    }

    public static int getMinSensitivity(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            Range<Integer> sensitivityRange = cameraCharacteristic
                    .get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if (sensitivityRange != null) {
                return sensitivityRange.getLower();
            }
        }
        return -1;
    }

    public static int getMaxSensitivity(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            Range<Integer> sensitivityRange = cameraCharacteristic
                    .get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if (sensitivityRange != null) {
                return sensitivityRange.getUpper();
            }
        }
        return -1;
    }

    /**
     * Returns one more than the upper bound of the post-raw boost range, e.g. a range of [100,
     * 3199] gives 3200; -1 when the camera or the range is missing.
     */
    public static int getPostRawSensitivityBoostMax(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            Range<Integer> sensitivityRange = cameraCharacteristic
                    .get(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE);
            if (sensitivityRange != null) {
                return sensitivityRange.getUpper()
                        + 1;
            }
        }
        return -1;
    }

    /**
     * Camera2 defines these exposure times in nanoseconds; the min and max getters below unwrap
     * the bounds or return -1.
     */
    public static Range<Long> getExposureTimeRange(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            return cameraCharacteristic
                    .get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        }
        return null;
    }

    public static long getMinExposureTime(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            Range<Long> sensitivityRange = cameraCharacteristic
                    .get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            if (sensitivityRange != null) {
                return sensitivityRange.getLower();
            }
        }
        return -1;
    }

    public static long getMaxExposureTime(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            Range<Long> sensitivityRange = cameraCharacteristic
                    .get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            if (sensitivityRange != null) {
                return sensitivityRange.getUpper();
            }
        }
        return -1;
    }

    /**
     * Unlike the other getters, an unknown camera throws IllegalStateException instead of
     * returning a sentinel; a known camera without the key still returns null.
     */
    public static Rect getActiveArraySize(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic == null) {
            throw new IllegalStateException("getSensorInfoActiveArraySize, not support cameraId: " + cameraId);
        }
        return cameraCharacteristic.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    /**
     * Returns -1 for an unknown camera, which getDigitalZoomList and getLogicalZoomMax pass on.
     */
    public static float getMaxDigitalZoom(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (cameraCharacteristic != null) {
            return cameraCharacteristic.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        }
        return -1;
    }

    /**
     * Builds zoom steps scaled by 100. For each whole zoom level i below the truncated maximum, it
     * adds ten tenth-steps from i to i+0.9, then appends the maximum itself. A max zoom of 4.5
     * truncates to 4 and gives 30 steps starting at 100, followed by 400. A maximum of 1 or less
     * skips the loop, and an unknown camera gives -1, so the list is just [-100].
     */
    public static List<Integer> getDigitalZoomList(int cameraId) {
        int maxZoom = (int) getMaxDigitalZoom(cameraId);
        List<Integer> digitalZoomList = new ArrayList<>();
        int i = 1;
        while (i < maxZoom) {
            for (int j = 0; j < 10; j++) {
                float digitValue = i + j * 0.1f;
                // Truncates to one decimal place before scaling, so each entry comes from a whole
                // number of tenths.
                digitValue = ((int) (10 * digitValue)) / 10.0f;
                digitalZoomList.add((int) (digitValue * 100));
            }
            i++;
        }
        digitalZoomList.add(maxZoom * 100);
        return digitalZoomList;
    }

    /**
     * Reads CaptureKeys.jpegSizesKey as a flat array of width, height pairs: [4000, 3000, 1920,
     * 1080, 640] yields 4000x3000 and 1920x1080, and the unpaired trailing value is dropped. The
     * 1440x1080 default stays only when the array is empty, the camera is unknown or the lookup
     * throws. A null array makes .length throw, and the catch then returns the default list.
     */
    public static List<Size> getJpegSizes(int cameraId) {
        List<Size> sizeList = new ArrayList<>();
        sizeList.add(defaultJpegSize);
        try {
            if (getCharacteristics(cameraId) != null) {
                int[] jpegSizeInt = getCharacteristics(cameraId).get(CaptureKeys.jpegSizesKey);
                if (jpegSizeInt.length > 0) {
                    // removeAll with the list itself empties it, so the read sizes replace the
                    // default instead of joining it.
                    sizeList.removeAll(sizeList);
                } else {
                    CameraLog.info(TAG, "getEngineerCameraJpegSize, size list size is 0");
                }
                for (int i = 0; i < jpegSizeInt.length; i++) {
                    if (0 == i % 2) {
                        if (i + 1 < jpegSizeInt.length) {
                            sizeList.add(new Size(jpegSizeInt[i], jpegSizeInt[i + 1]));
                        }
                    }
                }
            }
        } catch (Exception e) {
            CameraLog.error(TAG, "getEngineerCameraJpegSize, error");
        }
        return sizeList;
    }

    /**
     * Same pair parsing as getJpegSizes, but reads CaptureKeys.rawSizesKey, with the same
     * 1440x1080 fallback.
     */
    public static List<Size> getRawSizes(int cameraId) {
        List<Size> sizeList = new ArrayList<>();
        sizeList.add(defaultJpegSize);
        try {
            if (getCharacteristics(cameraId) != null) {
                int[] jpegSizeInt = getCharacteristics(cameraId).get(CaptureKeys.rawSizesKey);
                if (jpegSizeInt.length > 0) {
                    sizeList.removeAll(sizeList);
                } else {
                    CameraLog.info(TAG, "getCustomRawSize, size list size is 0");
                }
                for (int i = 0; i < jpegSizeInt.length; i++) {
                    if (0 == i % 2) {
                        if (i + 1 < jpegSizeInt.length) {
                            sizeList.add(new Size(jpegSizeInt[i], jpegSizeInt[i + 1]));
                        }
                    }
                }
            }
        } catch (Exception e) {
            CameraLog.error(TAG, "getCustomRawSize, error");
        }
        return sizeList;
    }

    /**
     * Rear positions follow camera id list order among cameras not marked front facing, so the
     * main rear camera is the first such id.
     */
    public static int getMainRearCameraId() {
        return getRearCameraIdAt(0);
    }

    /**
     * Positions 1 to 4 of rearCameras back this and the next three getters, each giving -1 when
     * fewer rear cameras exist.
     */
    public static int getSecondRearCameraId() {
        return getRearCameraIdAt(1);
    }

    public static int getThirdRearCameraId() {
        return getRearCameraIdAt(2);
    }

    public static int getFourthRearCameraId() {
        return getRearCameraIdAt(3);
    }

    public static int getFifthRearCameraId() {
        return getRearCameraIdAt(4);
    }

    /**
     * Returns -1 when index is at or beyond the list size; a negative index passes the size check
     * and makes get throw.
     */
    public static int getRearCameraTypeAt(int index) {
        return rearCameras.size() > index ? rearCameras.get(index).cameraType : -1;
    }

    /**
     * Uses the same bounds rule as getRearCameraTypeAt and returns the parsed id or -1.
     */
    public static int getRearCameraIdAt(int index) {
        CameraInfo cameraInfo = rearCameras.size() > index ? rearCameras.get(index) : null;
        return cameraInfo != null ? Integer.parseInt(cameraInfo.cameraId) : -1;
    }

    /**
     * Positions 0 and 1 of frontCameras back this and the next getter, with -1 when absent.
     */
    public static int getFirstFrontCameraId() {
        return getFrontCameraIdAt(0);
    }

    public static int getSecondFrontCameraId() {
        return getFrontCameraIdAt(1);
    }

    public static int getFrontCameraTypeAt(int index) {
        return frontCameras.size() > index ? frontCameras.get(index).cameraType : -1;
    }

    /**
     * Front counterpart of getRearCameraIdAt; a camera counts as front only when LENS_FACING
     * equals LENS_FACING_FRONT.
     */
    public static int getFrontCameraIdAt(int index) {
        CameraInfo cameraInfo = frontCameras.size() > index
                ? frontCameras.get(index) : null;
        return cameraInfo != null ? Integer.parseInt(cameraInfo.cameraId) : -1;
    }

    /**
     * Looks up type 8, the camera_type_rear_portrait slot in the table above. The following
     * getters use the same pattern with types 11, 10, 15, 16 and 2, each returning -1 when its
     * type is absent.
     */
    public static int getDualRearCameraId() {
        CameraInfo cameraInfo = camerasByType.get(8);
        if (cameraInfo != null) {
            CameraLog.info(TAG, "getDualRearCameraId, id is: " + cameraInfo.cameraId);
            return Integer.parseInt(cameraInfo.cameraId);
        }
        return -1;
    }

    public static int getSecondDualRearCameraId() {
        CameraInfo cameraInfo = camerasByType.get(11);
        if (cameraInfo != null) {
            CameraLog.info(TAG, "getSecondDualRearCameraId, id is: " + cameraInfo.cameraId);
            return Integer.parseInt(cameraInfo.cameraId);
        }
        return -1;
    }

    public static int getDualFrontCameraId() {
        CameraInfo cameraInfo = camerasByType.get(10);
        if (cameraInfo != null) {
            CameraLog.info(TAG, "getDualFrontCameraId, id is: " + cameraInfo.cameraId);
            return Integer.parseInt(cameraInfo.cameraId);
        }
        return -1;
    }

    public static int getDualRearMono1CameraId() {
        CameraInfo cameraInfo = camerasByType.get(15);
        if (cameraInfo != null) {
            CameraLog.info(TAG, "getDualRearMONO1CameraId, id is: " + cameraInfo.cameraId);
            return Integer.parseInt(cameraInfo.cameraId);
        }
        return -1;
    }

    public static int getDualRearMono2CameraId() {
        CameraInfo cameraInfo = camerasByType.get(16);
        if (cameraInfo != null) {
            CameraLog.info(TAG, "getDualRearMONO2CameraId, id is: " + cameraInfo.cameraId);
            return Integer.parseInt(cameraInfo.cameraId);
        }
        return -1;
    }

    /**
     * Type 2 is the camera_type_rear_aux_rgb slot; a found id is logged at error level.
     */
    public static int getTofSecondRearCameraId() {
        CameraInfo cameraInfo = camerasByType.get(2);
        if (cameraInfo != null) {
            CameraLog.error(TAG, "getTofSecondRearCameraId, cameraId: " + cameraInfo.cameraId);
            return Integer.parseInt(cameraInfo.cameraId);
        }
        return -1;
    }

    /**
     * Prefers type 6 and falls back to type 13, returning the id string rather than an int; null
     * when neither type is present.
     */
    public static String getThirdOisCameraId() {
        CameraInfo cameraInfo = camerasByType.get(6);
        String message;
        if (null != cameraInfo) {
            message = "getThirdOisCameraId, cameraType: 6, cameraId: ";
        } else {
            cameraInfo = camerasByType.get(13);
            if (null == cameraInfo) {
                return null;
            }
            message = "getThirdOisCameraId, cameraType: 13, cameraId: ";
        }
        CameraLog.error(TAG, message + cameraInfo.cameraId);

        return cameraInfo.cameraId;
    }

    public static float getLogicalZoomMin(int cameraId) {
        float[] zoomRangeArray = getZoomRangeArray(cameraId);
        // Index 1 is read only when the array has at least four entries; shorter or missing arrays
        // fall back to 1.0.
        if (null != zoomRangeArray && zoomRangeArray.length >= 4) {
            return zoomRangeArray[1];
        } else {
            return 1.0f;
        }
    }

    public static float getLogicalZoomMax(int cameraId) {
        float[] zoomRangeArray = getZoomRangeArray(cameraId);
        // Index 0 is read whenever the array exists. The max digital zoom is returned only when
        // the key is absent or the lookup failed.
        if (null != zoomRangeArray) {
            return zoomRangeArray[0];
        } else {
            return getMaxDigitalZoom(cameraId);
        }
    }

    /**
     * Returns the AF mode array or null; an exception from the lookup is printed and turned into
     * null.
     */
    public static int[] getAfModes(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(Integer
                .valueOf(cameraId).intValue());
        if (cameraCharacteristic != null) {
            try {
                return (int[]) cameraCharacteristic
                        .get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Feeds getLogicalZoomMin and getLogicalZoomMax; null covers an unknown camera, an absent key
     * and a failed lookup alike.
     */
    public static float[] getZoomRangeArray(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(Integer
                .valueOf(cameraId).intValue());
        if (cameraCharacteristic != null) {
            try {
                return (float[]) cameraCharacteristic.get(CaptureKeys.zoomRangeKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * True only when the array under CaptureKeys.flashCalibrationKey exists, is non-empty and its
     * first element is exactly 1. Any other value, an unknown camera or an exception gives false.
     */
    public static boolean isFlashLightCalibrated(int cameraId) {
        CameraCharacteristics cameraCharacteristic = getCharacteristics(cameraId);
        if (null == cameraCharacteristic) {
            return false;
        }
        try {
            int[] camera2FlashLightResult =
                    cameraCharacteristic.get(CaptureKeys.flashCalibrationKey);
            return (null != camera2FlashLightResult) && (camera2FlashLightResult.length > 0)
                    && (1 == camera2FlashLightResult[0]);
        } catch (Exception e) {
            CameraLog.infoWithThrowable(TAG, "isFlashLightCalibrationSuccess exception", e);
        }
        return false;
    }

    /**
     * An unknown id maps to -1, so hasCameraType(id, -1) is true exactly when the id is not
     * cached.
     */
    public static boolean hasCameraType(int cameraId, int cameraTypeValue) {
        return getCameraTypeById(String.valueOf(cameraId)) == cameraTypeValue;
    }

    /**
     * Empties every cache and drops the manager, id list and context, so the next initialize
     * fetches everything again; removeAll with each list itself empties that list.
     */
    public static void clear() {
        allCameras.removeAll(allCameras);
        frontCameras.removeAll(frontCameras);
        rearCameras.removeAll(rearCameras);
        camerasByType.clear();
        cameraById.clear();
        cameraManager = null;
        cameraIds = null;
        appContext = null;
    }

    /**
     * Counts over allCameras, so the result is at most its size; e.g. cached types 0, 1, 2 and 8
     * give 3.
     */
    public static int getPhysicalIdTotalNum() {
        List<CameraInfo> cameraInfos = getAllCameras();
        int totalNumber = 0;
        int cameraType;
        for (int index = 0; index < cameraInfos.size(); ++index) {
            cameraType = cameraInfos.get(index).cameraType;
            // Skip the portrait, portrait mono and SAT camera types
            if (8 != cameraType
                    && 10 != cameraType
                    && 11 != cameraType
                    && 15 != cameraType
                    && 16 != cameraType
                    && 12 != cameraType) {
                ++totalNumber;
            }
        }

        CameraLog.info(TAG, "getPhysicalIdTotalNumFromHal, totalNumber is : " + totalNumber);
        return totalNumber;
    }

    /**
     * Parses logicalId as an int, so a non-numeric string throws NumberFormatException. It returns
     * the physical ids only when the capabilities include LOGICAL_MULTI_CAMERA, and null otherwise
     * or for an unknown camera.
     */
    public static String[] getPhysicalCameraIds(String logicalId) {
        CameraLog.info(TAG, "getPhysicalCameraIds, logicalId: " + logicalId);
        CameraCharacteristics characteristics = getCharacteristics(Integer.parseInt(logicalId));
        if (null != characteristics) {
            int[] capabilities = characteristics
                    .get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (null != capabilities) {
                for (int i : capabilities) {
                    if (i == CameraCharacteristics
                            .REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                        Set<String> physicalIds = characteristics.getPhysicalCameraIds();
                        CameraLog.info(TAG, "getPhysicalCameraIds, physicalIds: " + physicalIds);
                        // Array order follows the set's iteration order, which getMainPhysicalId,
                        // getSubPhysicalId and getThirdPhysicalId depend on when they pick
                        // positions 0, 1 and 2.
                        return physicalIds.toArray(new String[physicalIds.size()]);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first entry, or null for a null or empty array; the two methods below apply the
     * same rule to positions 1 and 2.
     */
    public static String getMainPhysicalId(String[] physicalIds) {
        String physicalCameraId = null;
        if (physicalIds != null && physicalIds.length > 0) {
            physicalCameraId = physicalIds[0];
        }
        CameraLog.info(TAG, "getMainPhysicalId, physicalCameraId: " + physicalCameraId);
        return physicalCameraId;
    }

    public static String getSubPhysicalId(String[] physicalCameraIds) {
        String physicalCameraId = null;
        if (physicalCameraIds != null && physicalCameraIds.length > 1) {
            physicalCameraId = physicalCameraIds[1];
        }
        CameraLog.info(TAG, "getSubPhysicalIds, physicalCameraId: " + physicalCameraId);
        return physicalCameraId;
    }

    public static String getThirdPhysicalId(String[] physicalCameraIds) {
        String physicalCameraId = null;
        if (physicalCameraIds != null && physicalCameraIds.length > 2) {
            physicalCameraId = physicalCameraIds[2];
        }
        CameraLog.info(TAG, "getThirdPhysicalId, physicalCameraId: " + physicalCameraId);
        return physicalCameraId;
    }

    /**
     * Position counts over all accepted cameras in id list order, front and rear alike.
     */
    public static int getCameraIdAt(int index) {
        CameraInfo cameraInfo = allCameras.size() > index ? allCameras.get(index) : null;
        return cameraInfo != null ? Integer.parseInt(cameraInfo.cameraId) : -1;
    }

    /**
     * Can be called again: appContext is replaced each time, but the manager and id list are
     * fetched only while null. Cameras are added only while allCameras is empty, so a second call
     * stores nothing new until clear runs.
     */
    public static void initialize(Context context) {
        appContext = context;

        if (null == cameraManager) {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        }
        if (null == cameraIds) {
            try {
                cameraIds = cameraManager.getCameraIdList();
            } catch (Exception e) {
                CameraLog.infoWithThrowable(TAG, "initialize exception: ", e);
            }
        }

        // A failed getCameraIdList leaves cameraIds null, which counts as zero cameras and skips
        // the loop.
        int cameraIdCount = cameraIds != null ? cameraIds.length : 0;
        CameraLog.info(TAG, "initialize, cameraIdCount: " + cameraIdCount);
        if (cameraIdCount > 0 && allCameras.isEmpty()) {
            for (int i = 0; i < cameraIds.length; i++) {
                CameraCharacteristics cameraInfo = null;
                try {
                    cameraInfo = cameraManager.getCameraCharacteristics(cameraIds[i]);
                } catch (Exception e) {
                    CameraLog.error(TAG, "initialize, get camerainfo error");
                }

                // Ends the whole pass, not just this id. Cameras already added stay cached, and
                // because allCameras is then non-empty, a later initialize adds nothing until
                // clear runs.
                if (cameraInfo == null) {
                    CameraLog.error(TAG, "initialize, cameraInfo is null, so return");
                    return;
                }

                // Integer.parseInt throws on a non-numeric id, and the exception leaves
                // initialize.
                int currentCameraId = Integer.parseInt(cameraIds[i]);
                int[] cameraType = null;
                try {
                    cameraType = cameraInfo.get(CaptureKeys.cameraTypeKey);
                } catch (Exception e) {
                    CameraLog.error(TAG, "initialize, get camera type error");
                }
                if (cameraType == null) {
                    // Fall back to camera type 0 when the key is unavailable
                    cameraType = new int[]{0};
                }
                // Only the first element of the type array is used.
                final int type = cameraType[0];
                // Out-of-range types are skipped rather than stored, which keeps every cached type
                // a valid index into cameraTypeNameIds.
                if (type < 0 || type >= cameraTypeNameIds.length) {
                    CameraLog.error(TAG, "initialize, cameraType: " + type + ", is out of bounds");
                    continue;
                }
                Integer lensFacing = cameraInfo
                        .get(CameraCharacteristics.LENS_FACING);
                // A missing LENS_FACING value, or back or external facing, files the camera under
                // rearCameras.
                boolean isFront = (null != lensFacing)
                        && (lensFacing == CameraCharacteristics.LENS_FACING_FRONT);
                CameraInfo info = new CameraInfo(cameraIds[i], type, isFront, cameraInfo);
                allCameras.add(info);
                List<CameraInfo> cameras = isFront ? frontCameras : rearCameras;
                cameras.add(info);
                // put replaces any earlier camera of the same type, while the lists keep both.
                camerasByType.put(type, info);

                cameraById.put(cameraIds[i], info);

                CameraLog.info(TAG, "initialize, cameraType: " + cameraType[0] + ", currentCameraId: "
                        + currentCameraId + ", cameraName: "
                        + context.getString(cameraTypeNameIds[type]));
            }
        }
    }
}
