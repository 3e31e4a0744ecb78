/*
 * Reads and writes camera aging reports as JSON files in the camera aging directory. Raw
 * AgingRecord entries are tallied per camera by summarizeResults, turned into JSON by toJsonArray
 * and resultToJson, tab-indented by formatJson and saved by writeDetailDataToFile. loadDetailData
 * reads a saved report back through loadResultsFromFile and parseResultList and keeps the result
 * in a static cache. A second path stores plain Tag/Value string pairs with
 * writeComprehensiveDataToFile and loadComprehensiveData. File names come from a flag of
 * "portrait", "common" or "background", and cachedDetails is the only mutable state the static
 * methods share.
 */
package com.oppo.engineermode.camera.autoaging;

import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraInfo;
import com.oppo.engineermode.util.PathUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportResultParser {

    private static final String TAG = "ReportResultParser";

    /**
     * Holds the list from the most recent loadDetailData call. Each load replaces it rather than
     * merging, and because it is static every caller sees the same list.
     */
    private static ArrayList<ReportResultItem> cachedDetails = new ArrayList<>();

    /**
     * Parse JSON array into list of records.
     *
     * @param jsonArray input JSON
     * @return parsed records
     */
    public static ArrayList<ReportResultItem> parseResultList(JSONArray jsonArray) {
        // Null or empty input yields an empty list, never null, so callers can iterate the result
        // without a check.
        ArrayList<ReportResultItem> array = new ArrayList<>();
        if (null == jsonArray || jsonArray.length() <= 0) {
            // empty list
        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Each field goes through getIntValue, so a missing or non-integer key becomes
                    // -1 without dropping the element. Only a failing getJSONObject, such as a
                    // non-object array element, skips the element through the catch below.
                    int cameraType = getIntValue(jsonObject, "camera_type");
                    int sessionType = getIntValue(jsonObject, "session_type");
                    int previewTotal = getIntValue(jsonObject, "preview_total_count");
                    int previewFail = getIntValue(jsonObject, "preview_fail_count");
                    int previewResult = getIntValue(jsonObject, "preview_result");
                    int captureTotal = getIntValue(jsonObject, "capture_total_count");
                    int captureFail = getIntValue(jsonObject, "capture_fail_count");
                    int captureResult = getIntValue(jsonObject, "capture_result");
                    int videoTotal = getIntValue(jsonObject, "video_total_count");
                    int videoFail = getIntValue(jsonObject, "video_fail_count");
                    int videoResult = getIntValue(jsonObject, "video_result");

                    // JSON keys map onto the item's generic fields: camera_type to stage and
                    // session_type to count. For preview, capture and video in turn, the total
                    // count goes to Enabled, the fail count to Completed and the result to Pass.
                    // This must stay the mirror of resultToJson for a saved report to load back
                    // unchanged.
                    ReportResultItem record = new ReportResultItem();
                    record.setStage(cameraType);
                    record.setCount(sessionType);
                    record.setPrimaryEnabled(previewTotal);
                    record.setPrimaryCompleted(previewFail);
                    record.setPrimaryPass(previewResult);
                    record.setSecondaryEnabled(captureTotal);
                    record.setSecondaryCompleted(captureFail);
                    record.setSecondaryPass(captureResult);
                    record.setTertiaryEnabled(videoTotal);
                    record.setTertiaryCompleted(videoFail);
                    record.setTertiaryPass(videoResult);
                    array.add(record);
                } catch (JSONException e) {
                    CameraLog.error(TAG, "loadFromJson, error: " + e.getMessage());
                }
            }
        }
        CameraLog.debug(TAG, "loadFromJson, data size: " + array.size());
        return array;
    }

    /**
     * Convert the result list to JSON
     */
    public static JSONArray toJsonArray(ArrayList<ReportResultItem> list) {
        // Items for which resultToJson returns null are left out, so the array can be shorter than
        // the list. The list itself must be non-null because it is iterated directly.
        JSONArray arr = new JSONArray();
        for (ReportResultItem e : list) {
            JSONObject jsonObject = resultToJson(e);
            if (null != jsonObject) {
                arr.put(jsonObject);
            }
        }
        return arr;
    }

    /**
     * Convert the comprehensive Data list to JSON
     */
    public static JSONArray comprehensiveToJsonArray(List<HashMap<String, String>> list) {
        if (null == list) {
            return null;
        }

        // Each map becomes one {"Tag": ..., "Value": ...} object, and any other keys in the map
        // are ignored. If a put fails, the object is still added with whatever it holds so far.
        JSONArray arr = new JSONArray();
        for (HashMap<String, String> e : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Tag", e.get("Tag"));
                jsonObject.put("Value", e.get("Value"));
            } catch (JSONException ex) {
                CameraLog.error(TAG, "writeComprehensiveDataToFile, error: " + ex.getMessage());
            }
            arr.put(jsonObject);
        }
        return arr;
    }

    /**
     * Load the comprehensive data from last execution report.
     */
    public static List<HashMap<String, String>> loadComprehensiveData(String flag)
            throws JSONException {
        List<HashMap<String, String>> dataList = new ArrayList<>();
        // A flag other than the three known names gives the bare directory path, which cannot be
        // opened as a file. The read below then fails.
        final String comprehensiveFilePath = getComprehensiveFilePath(flag);
        String laststr = "";
        BufferedReader reader = null;
        try {
            FileInputStream input = new FileInputStream(comprehensiveFilePath);
            InputStreamReader inputreader = new InputStreamReader(input, "utf-8");
            reader = new BufferedReader(inputreader); // 读取数据
            String line = "";
            // Lines are joined without separators. This is harmless for valid JSON, where line
            // breaks only ever occur as whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                laststr += line;
            }
        } catch (IOException e) {
            // A read failure is only logged, leaving laststr empty. new JSONArray("") below then
            // throws JSONException to the caller, so a missing file surfaces as a JSONException
            // rather than an IOException.
            CameraLog.error(TAG, "loadAgingComprehensiveData, catch exception: " + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    CameraLog.error(TAG, "loadAgingComprehensiveData, finally exception: "
                            + e1.toString());
                }
            }
        }
        JSONArray jArray = new JSONArray(laststr);
        int arrayLen = jArray.length();
        for (int i = 0; i < arrayLen; i++) {
            try {
                HashMap<String, String> map = new HashMap<>();
                // An element without a Tag or Value is logged and skipped, and the remaining
                // elements are still loaded.
                JSONObject jObject = jArray.getJSONObject(i);
                String tag = jObject.getString("Tag");
                map.put("Tag", tag);
                String value = jObject.getString("Value");
                map.put("Value", value);
                dataList.add(map);
                CameraLog.debug(TAG, "loadAgingComprehensiveData, tag: " + tag + ", value: " + value);
            } catch (JSONException e) {
                CameraLog.error(TAG, "loadAgingComprehensiveData, e: " + e.getMessage());
            }
        }
        return dataList;
    }

    /**
     * Load the agingList from last execution report.
     */
    public static ArrayList<ReportResultItem> loadResultsFromFile(String filepath)
            throws JSONException {
        // Uses the same read pattern as loadComprehensiveData. A missing or unreadable file leaves
        // the string empty, and the JSONArray constructor then throws JSONException to the caller.
        String laststr = "";
        BufferedReader reader = null;
        try {
            FileInputStream input = new FileInputStream(filepath);
            InputStreamReader inputreader = new InputStreamReader(input, "utf-8");
            reader = new BufferedReader(inputreader); // 读取数据
            String line = "";
            while ((line = reader.readLine()) != null) {
                laststr += line;
            }
            reader.close();
        } catch (IOException e) {
            CameraLog.error(TAG, "readDataFromFile, catch exception: " + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    CameraLog.error(TAG, "readDataFromFile, finally exception: " + e1.toString());
                }
            }
        }
        JSONArray jArray = new JSONArray(laststr);
        CameraLog.debug(TAG, "readDataFromFile, laststr: " + laststr);

        // Parsing is handed to parseResultList, so loading from file and parsing in memory share
        // one key mapping and the same -1 default for missing numbers.
        ArrayList<ReportResultItem> datalist = parseResultList(jArray);
        for (int i = 0; i < datalist.size(); i++) {
            CameraLog.debug(TAG, "readDataFromFile, camera type: "
                    + datalist.get(i).getStage()
                    + ", camera name: " + datalist.get(i).getLabel()
                    + ", preview total: " + datalist.get(i).getPrimaryEnabled()
                    + ", capture total: " + datalist.get(i).getSecondaryEnabled()
                    + ", video total: " + datalist.get(i).getTertiaryEnabled());
        }
        return datalist;
    }

    /**
     * Convert a single result item to JSON; returns null if it fails.
     */
    public static JSONObject resultToJson(ReportResultItem r) {
        // Returns null for a null item, and also when any put fails, so a caller never receives a
        // partially filled object. Besides the keys parseResultList reads, it also writes
        // camera_name from getLabel.
        JSONObject object = null;
        if (r != null) {
            object = new JSONObject();
            try {
                object.put("camera_type", r.getStage());
                object.put("camera_name", r.getLabel());
                object.put("session_type", r.getCount());
                object.put("preview_total_count", r.getPrimaryEnabled());
                object.put("preview_fail_count", r.getPrimaryCompleted());
                object.put("preview_result", r.getPrimaryPass());
                object.put("capture_total_count", r.getSecondaryEnabled());
                object.put("capture_fail_count", r.getSecondaryCompleted());
                object.put("capture_result", r.getSecondaryPass());
                object.put("video_total_count", r.getTertiaryEnabled());
                object.put("video_fail_count", r.getTertiaryCompleted());
                object.put("video_result", r.getTertiaryPass());
            } catch (JSONException e) {
                CameraLog.error(TAG, "reportResultItemToJson, error: " + e.getMessage());
                return null;
            }
        }
        return object;
    }

    public static int getIntValue(JSONObject wrapper, String key) {
        // -1 is returned for a null object, a missing key or a value that cannot be read as an
        // int. A stored -1 looks the same to the caller.
        int value = -1;
        if (wrapper != null) {
            try {
                value = wrapper.getInt(key);
            } catch (JSONException e) {
                CameraLog.error(TAG, "getValue, key: " + key + ", error: " + e.getMessage());
            }
        }
        return value;
    }

    /**
     * write the comprehensive data to file
     */
    public static void writeComprehensiveDataToFile(List<HashMap<String, String>> datalist, String filepath)
            throws IOException {
        BufferedWriter writer = null;
        try {
            // The data list must be non-null, because a null list makes comprehensiveToJsonArray
            // return null before toString is called on it. FileOutputStream replaces any existing
            // file content.
            JSONArray jsonArray = comprehensiveToJsonArray(datalist);
            FileOutputStream fout = new FileOutputStream(filepath);
            OutputStreamWriter writerStream = new OutputStreamWriter(fout, "utf-8");
            writer = new BufferedWriter(writerStream);
            writer.write(ReportResultParser.formatJson(jsonArray.toString()));
            writer.flush();
        } catch (IOException e) {
            // The error is logged and then rethrown so the caller learns the write failed. The
            // finally block still closes the writer.
            CameraLog.error(TAG, "writeComprehensiveDataToFile, error :" + e.toString());
            throw e;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    CameraLog.error(TAG, "writeComprehensiveDataToFile, finally exception: "
                            + e1.toString());
                }
            }
        }
    }

    /**
     * Save the report to a file.
     */
    public static void writeDetailDataToFile(ArrayList<AgingRecord> results, String filepath)
            throws IOException {
        // A null path, or records that give no JSON below, return without opening the file. Any
        // report already at that path is left as it was.
        if (filepath == null) {
            CameraLog.error(TAG, "writeDetailDataToFile, path is null, so return");
            return;
        }

        // getDetailDataJson returns null only for a null or empty record list, so that is the case
        // this guard catches.
        JSONArray jsonArray = getDetailDataJson(results);
        if (jsonArray == null) {
            CameraLog.error(TAG, "writeDetailDataToFile, jsonArray is null, so return");
            return;
        }

        BufferedWriter writer = null;
        try {
            FileOutputStream fout = new FileOutputStream(filepath);
            OutputStreamWriter writerStream = new OutputStreamWriter(fout, "utf-8");
            writer = new BufferedWriter(writerStream);
            writer.write(ReportResultParser.formatJson(jsonArray.toString()));
            writer.flush();
            writer.close();
        } catch (IOException e) {
            CameraLog.error(TAG, "writeDetailDataToFile, catch error :" + e.toString());
            throw e;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    CameraLog.error(TAG, "writeDetailDataToFile, finally error :" + e1.toString());
                }
            }
        }
    }

    /**
     * Get report detail data json array.
     */
    public static JSONArray getDetailDataJson(ArrayList<AgingRecord> results) {
        // Builds the summary from raw records. Each record is logged, then records are tallied per
        // camera by summarizeResults, the summary is converted with toJsonArray, and every
        // resulting object is logged.
        if (results == null || results.size() < 1) {
            CameraLog.error(TAG, "getDetailDataJson, data error, so return");
            return null;
        }

        int index = 0;
        // Per the log text and summarizeResults, getCount holds the camera type, getInterval the
        // session type and getEnabled the pass flag.
        for (index = 0; index < results.size(); index++) {
            CameraLog.debug(TAG, "getDetailDataJson,  camera type: "
                    + results.get(index).getCount() + ", session type: "
                    + results.get(index).getInterval() + ", result: "
                    + results.get(index).getEnabled() + ", executed time: "
                    + results.get(index).getLabel());
        }
        ArrayList<ReportResultItem> data = summarizeResults(results);
        for (index = 0; index < data.size(); index++) {
            CameraLog.debug(TAG, "getDetailDataJson, camera type: "
                    + data.get(index).getStage()
                    + ", camera name: " + data.get(index).getLabel()
                    + ", preview total: " + data.get(index).getPrimaryEnabled()
                    + ", capture total: " + data.get(index).getSecondaryEnabled()
                    + ", video total: " + data.get(index).getTertiaryEnabled());
        }
        JSONArray jsonArray = toJsonArray(data);
        for (index = 0; index < jsonArray.length(); index++) {
            try {
                CameraLog.debug(TAG, "getDetailDataJson, object: "
                        + jsonArray.getJSONObject(index).toString());
            } catch (JSONException e) {
                CameraLog.error(TAG, "getDetailDataJson, error: " + e.getMessage());
            }
        }
        return jsonArray;
    }

    /**
     * Load the list of records from last execution.
     */
    public static ArrayList<ReportResultItem> loadDetailData(String flag) throws JSONException {
        // Reads the detail file chosen by flag and replaces the shared cache with it. If the read
        // fails, the JSONException propagates and the cache keeps its previous list.
        cachedDetails = loadResultsFromFile(getDetailFilePath(flag));
        return cachedDetails;
    }

    /**
     * Process the execution data into a per-camera summary list.
     */
    public static ArrayList<ReportResultItem> summarizeResults(
            ArrayList<AgingRecord> results) {
        ArrayList<ReportResultItem> data = new ArrayList<>();
        // One item is built per camera reported by Camera2Characteristics.getAllCameras, in that
        // order. Records whose camera type matches no listed camera are never counted.
        for (CameraInfo cameraInfo : Camera2Characteristics.getAllCameras()) {
            ReportResultItem temp = new ReportResultItem();
            for (AgingRecord r : results) {
                if (cameraInfo.cameraType == r.getCount()) {
                    // Stage is set only when a record matches, so it carries the camera type for
                    // every item that is kept.
                    temp.setStage(r.getCount());
                    // Session 0 counts toward preview, 1 toward capture and 2 toward video. Any
                    // other session still matches the camera but adds to no counter.
                    switch (r.getInterval()) {
                        case 0:
                            // The total is incremented for every record, and the fail count only
                            // when getEnabled is false. For example, three records for one camera
                            // with sessions 0 (pass), 0 (fail) and 2 (pass) give a preview total
                            // of 2, a preview fail of 1 and a video total of 1. The Pass fields
                            // are not set here.
                            if (!r.getEnabled()) {
                                temp.setPrimaryCompleted(temp.getPrimaryCompleted() + 1);
                            }
                            temp.setPrimaryEnabled(temp.getPrimaryEnabled() + 1);
                            break;
                        case 1:
                            if (!r.getEnabled()) {
                                temp.setSecondaryCompleted(temp.getSecondaryCompleted() + 1);
                            }
                            temp.setSecondaryEnabled(temp.getSecondaryEnabled() + 1);
                            break;
                        case 2:
                            if (!r.getEnabled()) {
                                temp.setTertiaryCompleted(temp.getTertiaryCompleted() + 1);
                            }
                            temp.setTertiaryEnabled(temp.getTertiaryEnabled() + 1);
                            break;
                        default:
                            break;
                    }
                }
            }

            // Cameras with no counted record in any session are dropped. This includes a camera
            // whose records all had an unknown session, so the report lists only exercised
            // cameras.
            if (0 >= temp.getPrimaryEnabled() && 0 >= temp.getSecondaryEnabled()
                    && 0 >= temp.getTertiaryEnabled()) {
                continue;
            }

            data.add(temp);
        }
        return data;
    }

    /**
     * Indent a JSON string with tabs, breaking lines after '{', ',' and before '}' outside quoted strings.
     */
    public static String formatJson(String jsonStr) {
        String jsonView = "";
        StringBuffer jsonForMatStr = new StringBuffer();
        int level = 0;
        int jsonStrLen = jsonStr.length();
        char c;
        boolean inString = false;
        // Example: {"a":1,"b":"x,y"} becomes "{", then a tab-indented line "a":1 followed by a
        // comma, then a tab-indented line "b":"x,y", then "}" on its own line. The comma inside
        // the quoted string is copied unchanged.
        for (int i = 0; i < jsonStrLen; i++) {
            c = jsonStr.charAt(i);
            if (inString) {
                jsonForMatStr.append(c);
                // A backslash copies the next character at once. This way an escaped quote such as
                // \" does not end the string and later commas or braces keep their literal
                // meaning.
                if (c == '\\' && i + 1 < jsonStrLen) {
                    jsonForMatStr.append(jsonStr.charAt(++i));
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '{') {
                level++;
                jsonForMatStr.append(c + "\n");
                jsonForMatStr.append(buildIndent(level));
            } else if (c == '}') {
                // level is decremented before the indent is built, so the closing brace lines up
                // with the line that opened its object.
                level--;
                jsonForMatStr.append("\n");
                jsonForMatStr.append(buildIndent(level));
                jsonForMatStr.append(c);
            } else if (c == ',') {
                // No whitespace is dropped or added apart from these breaks. Between array
                // elements at level 0 the new line gets no indent.
                jsonForMatStr.append(c + "\n");
                jsonForMatStr.append(buildIndent(level));
            } else {
                // Any other character outside strings, including '[', ']' and ':', is copied
                // unchanged, so arrays get no breaks of their own.
                if (c == '"') {
                    inString = true;
                }
                jsonForMatStr.append(c);
            }
        }
        jsonView = jsonForMatStr.toString();
        return jsonView;
    }

    /**
     * Returns one tab per level. A level of zero or less gives an empty string, so unbalanced
     * closing braces do not produce negative indents.
     */
    public static String buildIndent(int level) {
        StringBuffer indentBuffer = new StringBuffer();
        for (int i = 0; i < level; i++) {
            indentBuffer.append('\t');
        }
        return indentBuffer.toString();
    }

    /**
     * Get the file path of the detail result for current aging type.
     */
    public static String getDetailFilePath(String nameStr) {
        // A null or unknown name returns the aging directory itself rather than a file inside it.
        // For example, "common" gives the directory, a separator and common_detail.json.
        String basePath = PathUtils.getCameraAgingDirectory();
        String fileName;
        if ("portrait".equals(nameStr)) {
            fileName = "portrait_detail.json";
        } else if ("common".equals(nameStr)) {
            fileName = "common_detail.json";
        } else if ("background".equals(nameStr)) {
            fileName = "background_detail.json";
        } else {
            return basePath;
        }
        return basePath + File.separator + fileName;
    }

    /**
     * Get the file path of the comprehensive result for current aging type.
     */
    public static String getComprehensiveFilePath(String nameStr) {
        // Uses the same flag scheme as getDetailFilePath with a _comprehensive suffix. The two
        // methods need to accept the same names for a run's pair of files to line up.
        String basePath = PathUtils.getCameraAgingDirectory();
        String fileName;
        if ("portrait".equals(nameStr)) {
            fileName = "portrait_comprehensive.json";
        } else if ("common".equals(nameStr)) {
            fileName = "common_comprehensive.json";
        } else if ("background".equals(nameStr)) {
            fileName = "background_comprehensive.json";
        } else {
            return basePath;
        }
        return basePath + File.separator + fileName;
    }

    /**
     * Declaration order fixes each constant's ordinal() and compareTo order, so inserting or
     * reordering constants shifts both.
     */
    public enum AgingStatus {
        READY, AGING, SKIP, REBOOT_PENDING, PASS, MANUAL_ABORT, FAIL, UNEXPECTED_REBOOT
    }
}
