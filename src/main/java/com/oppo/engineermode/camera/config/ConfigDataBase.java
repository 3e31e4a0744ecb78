/*
 * Builds a string-to-string camera test configuration from built-in defaults, optionally
 * overridden by one JSON file. loadDefaults fills the per-instance map. parseProjectConfig then
 * picks the first existing file from three candidate paths and parses its JSON array into the
 * static vendor tag map through initConfigData and parseJson. It then replaces each default whose
 * key appears in that map. The static maps are shared by every instance and are replaced whole by
 * each successful parse. loadDefaults must run before parseProjectConfig, because the override
 * loop walks the instance map.
 */
package com.oppo.engineermode.camera.config;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.util.PathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDataBase {

    private static final String TAG = "ConfigDataBase";
    /**
     * One file name is shared by all three candidate locations, so the locations differ only in
     * their directory.
     */
    private static final String CONFIG_FILE_NAME = "engineer_camera_config";

    /**
     * These are the field names read from each JSON array element: VendorTag and Value for type 0,
     * Key and Value for type 1.
     */
    private static final String VENDOR_TAG_KEY = "VendorTag";
    private static final String KEY_NAME_KEY = "Key";
    private static final String VALUE_KEY = "Value";
    /**
     * Selects both the field names and the target map in parseJson. A type other than 0 or 1
     * builds no map and stores nothing.
     */
    private static final int TYPE_VENDOR_TAG = 0;
    private static final int TYPE_KEY_VALUE = 1;

    /**
     * This is the first candidate parseProjectConfig checks, so when present it wins over both
     * directory-based paths.
     */
    private static final String LOCAL_CONFIG_FILE = "/sdcard/engineer_camera_config/"
            + CONFIG_FILE_NAME;
    /**
     * Computed once during class initialization. It ends with a slash, so appending
     * CONFIG_FILE_NAME gives a full file path without an extra separator. This is the second
     * candidate in the search order.
     */
    public static final String primaryConfigDir = PathUtils.getProductDirectory().getPath()
            + "/etc/camera/";
    /**
     * The third and last candidate, used only when neither of the other two paths names an
     * existing regular file.
     */
    public static final String secondaryConfigDir = PathUtils.getVersionDirectory().getPath()
            + "/etc/camera/";
    /**
     * Static, so every instance reads the same map. parseJson replaces it with a fresh map on each
     * type 0 parse whose content is a valid array, and getVendorValue reads from it.
     */
    private static HashMap<String, String> vendorTagMap;
    /**
     * Filled only by type 1 parses. Like the vendor tag map, it is replaced as a whole on each
     * such parse.
     */
    private static HashMap<String, String> keyValueMap;

    static {
        vendorTagMap = null;
        keyValueMap = null;
    }

    /**
     * Per-instance map of defaults, later overridden from the file. It stays null until
     * loadDefaults runs.
     */
    private HashMap<String, String> configData;

    /**
     * Leaves the map null, so getConfigData returns null and parseProjectConfig cannot iterate
     * until loadDefaults has been called.
     */
    public ConfigDataBase() {
        configData = null;
    }

    /**
     * Closes the given closeable, ignoring any error.
     */
    public static void closeQuietly(Closeable closeable) {
        // A null argument happens when initConfigData failed to open the file; returning early
        // lets the finally block there call this without checking.
        if (closeable == null) {
            return;
        }
        // Catching Throwable keeps a failing close from propagating out of the finally block in
        // initConfigData, so a completed parse is not turned into an exception.
        try {
            closeable.close();
        } catch (Throwable ignored) {
            // do nothing
        }
    }

    /**
     * get VendorTag's value
     */
    public static String getVendorValue(String vendorTag) {
        // The map is null until a type 0 parse has got past building the JSONArray. Null is also
        // returned for a tag missing from a loaded map, so callers cannot tell those two cases
        // apart.
        if (vendorTagMap == null) {
            return null;
        }
        return vendorTagMap.get(vendorTag);
    }

    /**
     * Expects the content to be a JSON array of objects. If the whole content is not an array, the
     * JSONArray constructor throws before any map is replaced, so the previous map, or null, stays
     * in place. Errors in single elements are logged and skipped instead.
     */
    public static void parseJson(String content, int type) throws JSONException {

        JSONArray doorList = new JSONArray(content);

        int length = doorList.length();

        // A new map replaces the old one rather than adding to it, so tags from an earlier parse
        // do not survive. It is pre-sized to the element count, and an empty array gives an empty
        // map.
        if (type == TYPE_VENDOR_TAG) {
            vendorTagMap = new HashMap<>(length);
        } else if (type == TYPE_KEY_VALUE) {
            keyValueMap = new HashMap<>(length);
        }

        // Example for type 0 with three elements: VendorTag a with Value 1, then one with only
        // Value 2, then VendorTag a with Value 3. The first stores a=1. The second throws because
        // VendorTag is missing and is skipped. The third overwrites, leaving {a=3}.
        for (int i = 0; i < length; i++) {
            try {
                // Throws JSONException when the element at i is not an object, which sends this
                // element to the catch below.
                JSONObject jObj = doorList.getJSONObject(i);
                if (type == TYPE_VENDOR_TAG) {
                    // getString throws when the field is absent, so an element missing either
                    // field stores nothing, not a partial pair.
                    String vendorTag = jObj.getString(VENDOR_TAG_KEY);
                    String value = jObj.getString(VALUE_KEY);
                    // A duplicate tag overwrites the earlier value, so the last occurrence in the
                    // array wins.
                    vendorTagMap.put(vendorTag, value);
                    CameraLog.debug(TAG, "parseJson, vendorTag: " + vendorTag
                            + ", value: " + value);
                } else if (type == TYPE_KEY_VALUE) {
                    String key = jObj.getString(KEY_NAME_KEY);
                    String value = jObj.getString(VALUE_KEY);
                    keyValueMap.put(key, value);
                    CameraLog.debug(TAG, "parseJson, key: " + key
                            + ", value: " + value);
                }
            } catch (JSONException e) {
                CameraLog.error(TAG, "parseJson, e: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the instance field itself, so changes made through the result are what
     * parseProjectConfig later walks. It is null before loadDefaults.
     */
    public HashMap<String, String> getConfigData() {
        return configData;
    }

    /**
     * Reads the whole file, decodes it as UTF-8 and hands it to parseJson with the given type.
     * Every failure is logged rather than thrown, so a caller sees failure only as an unchanged
     * static map.
     */
    public void initConfigData(String fileName, int type) {
        CameraLog.debug(TAG, "initConfigData, path: " + fileName + ", type: " + type);

        InputStream inputStream = null;

        // The outer try/finally closes the stream on every exit, including the two early returns
        // and the caught parse failure.
        try {

            try {
                inputStream = new FileInputStream(fileName);
            } catch (Exception e) {
                CameraLog.error(TAG, "initConfigData, e1: " + e.getMessage());
            }

            // A failed open leaves the stream null, and returning here still runs the finally
            // block, which accepts null.
            if (inputStream == null) {
                return;
            }

            try {
                // The buffer is sized from available() and filled by a single read call, and the
                // string is built from the whole buffer.
                byte[] content = new byte[inputStream.available()];

                int ret = inputStream.read(content);

                // Empty file example: available() gives 0, so the array has length 0 and read
                // returns 0. The method logs and returns without calling parseJson, so the static
                // map keeps its previous content.
                if (ret <= 0) {
                    CameraLog.error(TAG, "initConfigData, read buffer error");
                    return;
                }

                // Bytes are decoded explicitly as UTF-8, so the result does not depend on the
                // platform default charset.
                String buffer = new String(content, StandardCharsets.UTF_8);

                // A non-array content makes this throw JSONException, which the catch below logs.
                // In that case the static map is not replaced.
                parseJson(buffer, type);
            } catch (Exception e) {
                // Catches any exception, both I/O and JSON, so initConfigData never throws to
                // parseProjectConfig.
                CameraLog.error(TAG, "initConfigData, e2: " + e.getMessage());
            }

        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Returns true only for a path that exists and is not a directory. A directory with the config
     * file's name therefore counts as missing, and the search moves on to the next candidate.
     */
    public boolean checkConfigFileExists(String path) {
        CameraLog.debug(TAG, "checkConfigureJsonFileExist, path: " + path);
        File file = new File(path);

        return file.exists() && !file.isDirectory();
    }

    /**
     * Loads the default configure values.
     */
    public void loadDefaults() {
        // The map is created on the first call only. Later calls reuse the same object, so a map
        // returned earlier by getConfigData stays the live one.
        if (configData == null) {
            configData = new HashMap<>();
        }
        // Clearing first drops every value applied by an earlier parseProjectConfig, so calling
        // this again restores the built-in values exactly.
        configData.clear();
        // Every value is stored as a string. Flags use "1" or "0", sizes use WIDTHxHEIGHT, and
        // lists are comma separated. Only keys put in this method can be overridden from the file,
        // because parseProjectConfig walks this map's keys.
        configData.put("com.oplus.engineercamera.configure.flash.light.support", "1");
        configData.put("com.oplus.engineercamera.configure.rear.single.flash.light.support", "1");
        configData.put("com.oplus.engineercamera.configure.flash.light.front.support", "1");
        configData.put("com.oplus.engineercamera.configure.flash.light.calibrate.support", "1");
        configData.put("com.oplus.engineercamera.configure.second.back.camera.support", "1");
        configData.put("com.oplus.engineercamera.configure.third.rear.camera.support", "1");
        configData.put("com.oplus.engineercamera.configure.fourth.rear.camera.support", "1");
        configData.put("com.oplus.engineercamera.configure.second.front.camera.support", "0");
        configData.put("com.oplus.engineercamera.configure.tof.polaris.calibration.support", "0");
        configData.put("com.oplus.engineercamera.configure.tof.polaris.verification.support", "0");
        configData.put("com.oplus.engineercamera.configure.tof.polaris.dual.calibration.support", "0");
        configData.put("com.oplus.engineercamera.configure.tof.polaris.dual.verification.support", "0");
        configData.put("com.oplus.engineercamera.configure.tof.polaris.pdlinear.test.support", "0");
        configData.put("com.oplus.engineercamera.configure.new.triple.calibrate.support", "1");
        configData.put("com.oplus.engineercamera.configure.new.triple.verificate.support", "1");
        configData.put("com.oplus.engineercamera.configure.interference.video.support", "1");

        configData.put("com.oplus.engineercamera.configure.ois.support", "1");
        configData.put("com.oplus.engineercamera.configure.focus.motor.support", "1");
        configData.put("com.oplus.engineercamera.configure.ae.sync.support", "1");

        configData.put("com.oplus.engineercamera.configure.rear.ois_still.support", "0");
        configData.put("com.oplus.engineercamera.configure.rear.ois_vibrate.support", "0");
        configData.put("com.oplus.engineercamera.configure.rear.ois_sr.support", "0");
        configData.put("com.oplus.engineercamera.configure.third.rear.ois_still.support", "0");
        configData.put("com.oplus.engineercamera.configure.third.rear.ois_vibrate.support", "0");
        configData.put("com.oplus.engineercamera.configure.third.rear.ois_sr.support", "0");
        // One of the few non-flag values in this group: a plain integer string sitting among the
        // 0/1 support flags.
        configData.put("com.oplus.engineercamera.configure.ois.sr.thresh", "10");
        configData.put("com.oplus.engineercamera.configure.ois.noise.support", "1");

        configData.put("com.oplus.engineercamera.configure.pdaf.calibrate.support", "1");

        configData.put("com.oplus.engineercamera.configure.laser.focus.support", "1");
        configData.put("com.oplus.engineercamera.configure.laser.focus.aging.support", "0");
        configData.put("com.oplus.engineercamera.configure.new.laser.focus.support", "0");
        // The three rate values in this group are decimal and integer strings, kept as text here
        // like every other entry.
        configData.put("com.oplus.engineercamera.configure.laser.focus.xtalk.rate", "0.7");
        configData.put("com.oplus.engineercamera.configure.new.laser.focus.min.xtalk.rate", "0.6");
        configData.put("com.oplus.engineercamera.configure.new.laser.focus.max.xtalk.rate", "80");

        configData.put("com.oplus.engineercamera.configure.third.rear.camera.ois.support", "1");

        configData.put("com.oplus.engineercamera.configure.eis.support", "1");

        configData.put("com.oplus.engineercamera.configure.aperture.support", "1");

        configData.put("com.oplus.engineercamera.configure.tof.support", "1");
        configData.put("com.oplus.engineercamera.configure.tof.depth.calibrate.support", "1");
        configData.put("com.oplus.engineercamera.configure.tof.calibrate.support", "1");
        configData.put("com.oplus.engineercamera.configure.tof.verificate.support", "1");
        configData.put("com.oplus.engineercamera.configure.dual.calibrate.support", "1");
        configData.put("com.oplus.engineercamera.configure.rear.dual.calibrate.write.eeprom.support", "1");
        configData.put("com.oplus.engineercamera.configure.dual.verificate.support", "1");
        configData.put("com.oplus.engineercamera.configure.front.dual.calibrate.support", "0");
        configData.put("com.oplus.engineercamera.configure.front.dual.verificate.support", "0");
        configData.put("com.oplus.engineercamera.configure.triple.calibrate.support", "1");
        configData.put("com.oplus.engineercamera.configure.triple.verificate.support", "1");
        configData.put("com.oplus.engineercamera.configure.zoom.loop.support", "1");
        configData.put("com.oplus.engineercamera.configure.arcsoft.triple.single.cal.support", "0");
        configData.put("com.oplus.engineercamera.configure.arcsoft.triple.single.ver.support", "0");
        configData.put("com.oplus.engineercamera.configure.arcsoft.dual.single.cal.support", "0");
        configData.put("com.oplus.engineercamera.configure.arcsoft.dual.single.ver.support", "0");
        configData.put("com.oplus.engineercamera.configure.arcsoft.triple.cal.support", "0");
        configData.put("com.oplus.engineercamera.configure.arcsoft.triple.ver.support", "0");
        configData.put("com.oplus.engineercamera.configure.arcsoft.dual.cal.support", "0");
        configData.put("com.oplus.engineercamera.configure.arcsoft.dual.ver.support", "0");

        // From here on many entries hold numbers or sizes, not flags, each as a single string.
        configData.put("com.oplus.engineercamera.configure.calibration.rear.iso", "100");
        configData.put("com.oplus.engineercamera.configure.calibration.second.rear.iso", "500");
        configData.put("com.oplus.engineercamera.configure.calibration.third.rear.iso", "300");
        configData.put("com.oplus.engineercamera.configure.calibration.rear.exposure.time",
                "10000000");
        // Size strings use a lowercase x between width and height, with no spaces.
        configData.put("com.oplus.engineercamera.configure.calibration.rear.size",
                "4000x3000");
        configData.put("com.oplus.engineercamera.configure.calibrate.second.rear.size",
                "2304x1728");
        configData.put("com.oplus.engineercamera.configure.calibrate.second.rear.distortion.size",
                "4000x3000");
        configData.put("com.oplus.engineercamera.configure.calibrate.third.rear.size",
                "4000x3000");
        configData.put("com.oplus.engineercamera.configure.portrait.size",
                "4000x3000");
        configData.put("com.oplus.engineercamera.configure.calibration.first.front.size",
                "3656x2740");
        configData.put("com.oplus.engineercamera.configure.calibration.second.front.size",
                "3264x2448");
        configData.put("com.oplus.engineercamera.configure.calibration.portrait.front.size",
                "3656x2740");

        configData.put("com.oplus.engineercamera.configure.ae.sync.rear.exposuretime",
                "24000000");
        configData.put("com.oplus.engineercamera.configure.ae.sync.second.rear.exposuretime",
                "30000000");
        configData.put("com.oplus.engineercamera.configure.ae.sync.third.rear.exposuretime",
                "42000000");
        configData.put("com.oplus.engineercamera.configure.ae.sync.rear.size",
                "4000x3000");
        configData.put("com.oplus.engineercamera.configure.ae.sync.second.rear.size",
                "3264x2448");
        configData.put("com.oplus.engineercamera.configure.ae.sync.third.rear.size",
                "4000x3000");
        // Four comma-separated integers with no spaces, unlike the spaced field-of-view lists
        // further down.
        configData.put("com.oplus.engineercamera.configure.aftersale.chart.size.array",
                "143,320,943,1120");
        configData.put("com.oplus.engineercamera.configure.triple.calibrate.aftersale.focus.lens",
                "3000");

        configData.put(
                "com.oplus.engineercamera.configure.dual.calibrate.aftersale.support",
                "1");
        configData.put(
                "com.oplus.engineercamera.configure.triple.calibrate.aftersale.support",
                "1");
        configData.put(
                "com.oplus.engineercamera.configure.arcsoft.dual.calibrate.aftersale.support",
                "0");
        configData.put(
                "com.oplus.engineercamera.configure.dual.calibrate.yuv.aftersale.support",
                "0");
        configData.put(
                "com.oplus.engineercamera.configure.second.rear.flash.light.calibrate.support",
                "0");

        configData.put(
                "com.oplus.engineercamera.configure.rear.microscope.flash.light.calibrate.support",
                "0");
        configData.put("com.oplus.engineercamera.configure.calibration.performance",
                "1");
        configData.put("com.oplus.engineercamera.configure.portrait.fullbody.support",
                "1");

        //super video
        configData.put("com.oplus.engineercamera.configure.supervideo.support",
                "0");

        // sat zoom sizes
        configData.put("com.oplus.engineercamera.configure.sat.zoom.preview.size",
                "1440x1080");
        configData.put("com.oplus.engineercamera.configure.sat.zoom.raw.size",
                "4000x3000");
        configData.put("com.oplus.engineercamera.configure.sat.zoom.master.size",
                "4000x3000");
        configData.put("com.oplus.engineercamera.configure.sat.zoom.wide.size",
                "3264x2448");
        configData.put("com.oplus.engineercamera.configure.sat.zoom.tele.size",
                "4000x3000");
        configData.put("com.oplus.engineercamera.configure.sat.zoom.input.size",
                "4000x3000");
        configData.put("com.oplus.engineercamera.configure.sfr.force.jpeg.support",
                "0");
        configData.put("com.oplus.engineercamera.configure.state.verify.support",
                "0");

        configData.put("com.oplus.engineercamera.configure.front.dualcam.calibrate.aftersale.support",
                "0");

        // Twenty values from 0 to 0.95 in steps of 0.05, separated by a comma and a space. The
        // matching selected list below uses only values taken from this list.
        configData.put("com.oplus.engineercamera.configure.rear.sfr.fov",
                "0, 0.05, 0.1, 0.15, 0.2, 0.25, 0.3, 0.35, 0.4, 0.45, 0.5, 0.55, 0.6, 0.65, 0.7, 0.75, 0.8, 0.85, 0.9, 0.95");
        configData.put("com.oplus.engineercamera.configure.rear.sfr.fov.selected",
                "0,0.25,0.3,0.4,0.6,0.8");
        configData.put("com.oplus.engineercamera.configure.rear.sfr.offset", "0,0");
        configData.put("com.oplus.engineercamera.configure.rear.sfr.roi.count",
                "21");
        configData.put("com.oplus.engineercamera.configure.rear.sfr.crop.size", "400");

        configData.put("com.oplus.engineercamera.configure.second.rear.sfr.fov",
                "0, 0.05, 0.1, 0.15, 0.2, 0.25, 0.3, 0.35, 0.4, 0.45, 0.5, 0.55, 0.6, 0.65, 0.7, 0.75, 0.8, 0.85, 0.9, 0.95");
        // For this camera the selected list has five values, not the six used by the other
        // cameras, and every value still appears in the full list above.
        configData.put("com.oplus.engineercamera.configure.second.rear.sfr.fov.selected",
                "0,0.3,0.5,0.7,0.8");
        configData.put("com.oplus.engineercamera.configure.second.rear.sfr.offset",
                "0,0");
        configData.put("com.oplus.engineercamera.configure.second.rear.sfr.roi.count",
                "19");
        configData.put("com.oplus.engineercamera.configure.second.rear.sfr.crop.size",
                "300");

        configData.put("com.oplus.engineercamera.configure.third.rear.sfr.fov",
                "0, 0.05, 0.1, 0.15, 0.2, 0.25, 0.3, 0.35, 0.4, 0.45, 0.5, 0.55, 0.6, 0.65, 0.7, 0.75, 0.8, 0.85, 0.9, 0.95");
        configData.put("com.oplus.engineercamera.configure.third.rear.sfr.fov.selected",
                "0,0.25,0.3,0.4,0.6,0.8");
        configData.put("com.oplus.engineercamera.configure.third.rear.sfr.offset",
                "0,0");
        // The per-camera ROI counts differ: 21, 19, 11, 21, 21 and 11 across the six SFR camera
        // groups.
        configData.put("com.oplus.engineercamera.configure.third.rear.sfr.roi.count",
                "11");
        configData.put("com.oplus.engineercamera.configure.third.rear.sfr.crop.size",
                "400");

        configData.put("com.oplus.engineercamera.configure.fourth.rear.sfr.fov",
                "0, 0.05, 0.1, 0.15, 0.2, 0.25, 0.3, 0.35, 0.4, 0.45, 0.5, 0.55, 0.6, 0.65, 0.7, 0.75, 0.8, 0.85, 0.9, 0.95");
        configData.put("com.oplus.engineercamera.configure.fourth.rear.sfr.fov.selected",
                "0,0.25,0.3,0.4,0.6,0.8");
        configData.put("com.oplus.engineercamera.configure.fourth.rear.sfr.offset",
                "0,0");
        configData.put("com.oplus.engineercamera.configure.fourth.rear.sfr.roi.count",
                "21");
        configData.put("com.oplus.engineercamera.configure.fourth.rear.sfr.crop.size",
                "400");

        configData.put("com.oplus.engineercamera.configure.front.sfr.fov",
                "0, 0.05, 0.1, 0.15, 0.2, 0.25, 0.3, 0.35, 0.4, 0.45, 0.5, 0.55, 0.6, 0.65, 0.7, 0.75, 0.8, 0.85, 0.9, 0.95");
        configData.put("com.oplus.engineercamera.configure.front.sfr.fov.selected",
                "0,0.25,0.3,0.4,0.6,0.8");
        configData.put("com.oplus.engineercamera.configure.front.sfr.offset", "0,0");
        configData.put("com.oplus.engineercamera.configure.front.sfr.roi.count",
                "21");
        configData.put("com.oplus.engineercamera.configure.front.sfr.crop.size", "400");

        configData.put("com.oplus.engineercamera.configure.second.front.sfr.fov",
                "0, 0.05, 0.1, 0.15, 0.2, 0.25, 0.3, 0.35, 0.4, 0.45, 0.5, 0.55, 0.6, 0.65, 0.7, 0.75, 0.8, 0.85, 0.9, 0.95");
        configData.put("com.oplus.engineercamera.configure.second.front.sfr.fov.selected",
                "0,0.25,0.3,0.4,0.6,0.8");
        configData.put("com.oplus.engineercamera.configure.second.front.sfr.offset",
                "0,0");
        configData.put("com.oplus.engineercamera.configure.second.front.sfr.roi.count",
                "11");
        configData.put("com.oplus.engineercamera.configure.second.front.sfr.crop.size",
                "400");

        // Integer-string settings follow the same 0 or 1 convention as the earlier support flags.
        configData.put("com.oplus.engineercamera.configure.triple.calibrate.aftersale.forbid",
                "0");
        configData.put("com.oplus.engineercamera.configure.state.verify.result.camera.type",
                "0");

        configData.put("com.oplus.engineercamera.configure.ois.new.support",
                "0");
        configData.put("com.oplus.engineercamera.configure.third.rear.camera.ois.new.support",
                "0");
        configData.put("com.oplus.engineercamera.configure.dump.hal.file.in.app.support",
                "1");

        configData.put("com.oplus.engineercamera.configure.dual.physicalid.support",
                "0");

        //for ob verify
        configData.put("com.oplus.engineercamera.configure.ob.verify.support",
                "0");
        // The minimum and maximum thresholds, 63 and 65, differ by 2, the same value stored as the
        // max-min difference threshold below.
        configData.put("com.oplus.engineercamera.configure.ob.verify.min.thresh",
                "63");
        configData.put("com.oplus.engineercamera.configure.ob.verify.max.thresh",
                "65");
        configData.put("com.oplus.engineercamera.configure.ob.verify.max.min.diff.thresh",
                "2");

        //for dual camera
        configData.put("com.oplus.engineercamera.configure.dualcam.calibrate.rear.wide.support",
                "1");
        configData.put("com.oplus.engineercamera.configure.dualcam.calibrate.rear.tele.support",
                "0");
        configData.put("com.oplus.engineercamera.configure.dualcam.calibrate.front.wide.support",
                "0");

        //microscope
        configData.put("com.oplus.engineercamera.configure.microscope.test.support",
                "0");
        configData.put("com.oplus.engineercamera.configure.microscope.test.plan.preview.support",
                "0");
        // Two integer thresholds stored as plain digit strings without separators.
        configData.put("com.oplus.engineercamera.configure.microscope.threshold_fov_00",
                "65000");
        configData.put("com.oplus.engineercamera.configure.microscope.threshold_fov_05",
                "45000");

        //improved dual calibrate algo
        configData.put("com.oplus.engineercamera.configure.improved.dual.calibrate.algo.support",
                "0");

        // portrait cameras
        configData.put("com.oplus.engineercamera.configure.rear.portrait.camera.support",
                "0");
        configData.put("com.oplus.engineercamera.configure.second.rear.portrait.camera.support",
                "0");
        configData.put("com.oplus.engineercamera.configure.front.portrait.camera.support",
                "0");
        configData.put("com.oplus.engineercamera.configure.rear.portrait.mono1.camera.support",
                "0");
        configData.put("com.oplus.engineercamera.configure.rear.portrait.mono2.camera.support",
                "0");
        //arcsoft autotest support
        configData.put("com.oplus.engineercamera.configure.arcsoft.autotest.support",
                "0");
        //force start calibrate
        configData.put("com.oplus.engineercamera.configure.calibrate.force.operation.support",
                "0");
        // Eight comma-separated decimal values, identical in all three threshold entries that
        // follow.
        configData.put(
                "com.oplus.engineercamera.configure.rear.main.sencond.thresholds",
                "3.0,3.0,3.0,8.0,11.0,12.0,32.0,42.0");
        configData.put(
                "com.oplus.engineercamera.configure.rear.main.third.thresholds",
                "3.0,3.0,3.0,8.0,11.0,12.0,32.0,42.0");
        configData.put(
                "com.oplus.engineercamera.configure.front.main.sencond.thresholds",
                "3.0,3.0,3.0,8.0,11.0,12.0,32.0,42.0");
        // Three numbers joined by x, the same separator the size entries use.
        configData.put(
                "com.oplus.engineercamera.configure.arcsoft.chart.params",
                "19x14x20");
        configData.put(
                "com.oplus.engineercamera.configure.check.sensor.total.number.support",
                "1");
        configData.put(
                "com.oplus.engineercamera.configure.microscope.whiteboard.support",
                "0");
        configData.put(
                "com.oplus.engineercamera.configure.microscope.particle.detect.support",
                "0");
        configData.put(
                "com.oplus.engineercamera.configure.ois.focus.agingtest.support",
                "0");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.debugmode",
                "1");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.spatialfrequency",
                "10");
        // Each of the six SFR camera groups below repeats the same five settings with the same
        // default values.
        configData.put(
                "com.oplus.engineercamera.configure.sfr.rear.roi.width",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.rear.roi.height",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.rear.boxnum",
                "1");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.rear.binarythreshold",
                "50");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.rear.fieldspec",
                "0,0,0,0");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.second.rear.roi.width",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.second.rear.roi.height",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.second.rear.boxnum",
                "1");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.second.rear.binarythreshold",
                "50");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.second.rear.fieldspec",
                "0,0,0,0");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.third.rear.roi.width",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.third.rear.roi.height",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.third.rear.boxnum",
                "1");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.third.rear.binarythreshold",
                "50");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.third.rear.fieldspec",
                "0,0,0,0");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.fourth.rear.roi.width",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.fourth.rear.roi.height",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.fourth.rear.boxnum",
                "1");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.fourth.rear.binarythreshold",
                "50");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.fourth.rear.fieldspec",
                "0,0,0,0");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.front.roi.width",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.front.roi.height",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.front.boxnum",
                "1");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.front.binarythreshold",
                "50");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.front.fieldspec",
                "0,0,0,0");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.second.front.roi.width",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.second.front.roi.height",
                "32");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.second.front.boxnum",
                "1");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.second.front.binarythreshold",
                "50");
        configData.put(
                "com.oplus.engineercamera.configure.sfr.second.front.fieldspec",
                "0,0,0,0");
        configData.put(
                "com.oplus.engineercamera.configure.calibration.secondsupply.sensorname",
                "");
        // These sizes use the same WIDTHxHEIGHT format as the other size entries.
        configData.put(
                "com.oplus.engineercamera.configure.calibration.rear_2nd.size",
                "4624x3472");
        configData.put(
                "com.oplus.engineercamera.configure.calibrate.second.rear_2nd.size",
                "3328x2496");
        configData.put(
                "com.oplus.engineercamera.configure.ae.sync.rear_2nd.size",
                "4624x3472");
        configData.put(
                "com.oplus.engineercamera.configure.ae.sync.second.rear_2nd.size",
                "4624x3472");

        configData.put("com.oplus.engineercamera.configure.front.camera.jpeg.rotation.support",
                "1");

        // Four comma-separated integers, stored as text and not validated here.
        configData.put("com.oplus.engineercamera.configure.ois.vibrate.calibrate.gain.range",
                "10350,16300,6650,12600");

        configData.put("com.oplus.engineercamera.configure.platform.use.raw12",
                "0");

        // The last default. Any key added after this point is also picked up by the override loop
        // in parseProjectConfig.
        configData.put("com.oplus.engineercamera.configure.aftersale.rear.dual.calibration.use.goldenbin",
                "0");
    }

    /**
     * Picks the first existing candidate file, parses it as vendor tag pairs into the static map,
     * then overrides matching defaults in place. loadDefaults must have run first, because the
     * loop dereferences the instance map.
     */
    public void parseProjectConfig() {
        String configFullFilePath;
        String localCFN = LOCAL_CONFIG_FILE;
        String vendorCFN = primaryConfigDir + CONFIG_FILE_NAME;
        String systemCFN = secondaryConfigDir + CONFIG_FILE_NAME;
        // First match wins and the files are not merged. If the local file is missing but both
        // directory files exist, only the primary one is read.
        if (checkConfigFileExists(localCFN)) {
            configFullFilePath = localCFN;
        } else if (checkConfigFileExists(vendorCFN)) {
            configFullFilePath = vendorCFN;
        } else if (checkConfigFileExists(systemCFN)) {
            configFullFilePath = systemCFN;
        } else {
            // With no file found, the instance map keeps its defaults and the static vendor tag
            // map is left as it was.
            CameraLog.error(TAG, "parseProjectConfigFromConfigFile, no configure file, so return");
            return;
        }

        // Parses into the static vendor tag map. If reading or parsing fails, the loop below runs
        // against whatever that map held before, or finds null everywhere when it was never
        // loaded.
        initConfigData(configFullFilePath, TYPE_VENDOR_TAG);

        // The loop walks the default keys, not the file's tags, so tags in the file that match no
        // default are ignored. Calling setValue while iterating is allowed because it does not
        // change the map's structure.
        for (Map.Entry<String, String> entry : configData.entrySet()) {
            String key = entry.getKey();
            // Null covers both a tag absent from the file and a map that was never loaded; in both
            // cases the default is kept.
            String value = getVendorValue(key);
            CameraLog.debug(TAG, "parseProjectConfigFromConfigFile, key: " + key
                    + ", value: " + value);
            // Example: a default of "1" whose tag appears in the file with Value "0" becomes "0".
            // A key absent from the file keeps "1" and is logged as missing.
            if (value != null) {
                entry.setValue(value);
            } else {
                CameraLog.debug(TAG, "parseProjectConfigFromConfigFile, configure lack of:" + key);
            }
        }
    }
}
