/*
 * Static helpers read and write the keys of the aging settings JSON. Top-level keys are mode,
 * cycle times, total duration, background display switch and the item settings array. Per-item
 * keys are item_id, item_switch, item_toggle and item_duration. Each getter returns a fallback on
 * null input or a missing or mistyped key, printing the stack trace instead of throwing, and each
 * putter does nothing when json is null. itemToJson writes the same four item keys that getItemId,
 * getItemSwitch, getItemToggle and getItemDuration read, so AgingItemParser.toJson output can be
 * passed back to loadFromJson.
 */
package com.oppo.engineermode.camera.autoaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgingJson {
    /**
     * Returns -1 when the key is missing or json is null.
     */
    public static int getAgingItemId(JSONObject json) {
        int id = -1;
        if (json != null) {
            try {
                id = json.getInt("aging_item_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * defaultVal comes back unchanged when the key is missing or not an int.
     */
    public static int getCycleTimes(JSONObject json, int defaultVal) {
        int times = defaultVal;

        if (json != null) {
            try {
                times = json.getInt("aging_cycle_times");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return times;
    }

    /**
     * The duration is written in milliseconds as the item stores it, and getItemDuration reads it
     * back with getInt. Returns null for a null item or when a put fails.
     */
    public static JSONObject itemToJson(AgingItem item) {
        if (item == null) {
            return null;
        }

        final JSONObject json = new JSONObject();
        try {
            json.put("item_id", item.getId());
            json.put("item_switch", item.isEnabled());
            json.put("item_toggle", item.isToggled());
            json.put("item_duration", item.getDuration());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Any array already under this key is replaced.
     */
    public static void putItemsSetting(JSONObject json, JSONArray items) {
        if (json != null) {
            try {
                json.put("aging_items_setting", items);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the mode is missing, as well as for a null json.
     */
    public static String getAutoAgingMode(JSONObject json) {
        String autoAgingMode = null;
        if (json != null) {
            try {
                autoAgingMode = json.getString("auto_aging_mode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return autoAgingMode;
    }

    public static void putCycleTimes(JSONObject json, int times) {
        if (json != null) {
            try {
                json.put("aging_cycle_times", times);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns defaultVal when the key is missing or not an int.
     */
    public static int getTotalDuration(JSONObject json, int defaultVal) {
        int duration = defaultVal;

        if (json != null) {
            try {
                duration = json.getInt("aging_total_duration");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Returns false when the key is missing, as well as for a null json.
     */
    public static boolean getBackgroundDisplaySwitch(JSONObject json) {
        if (json != null) {
            try {
                return json.getBoolean("background_display_switch");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns null when the key is missing, and AgingItemParser.loadFromJson treats a null array
     * as nothing to apply.
     */
    public static JSONArray getItemsSetting(JSONObject json) {
        if (json != null) {
            try {
                return json.getJSONArray("aging_items_setting");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void putTotalDuration(JSONObject json, int duration) {
        if (json != null) {
            try {
                json.put("aging_total_duration", duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing item_id gives -1, which matches no parsed item because the parser drops negative
     * ids.
     */
    public static int getItemId(JSONObject json) {
        int id = -1;
        if (json != null) {
            try {
                id = json.getInt("item_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    public static int getItemDuration(JSONObject json) {
        // Defaults when a key is missing: duration 30 s (in ms, as items store it), switch true,
        // toggle false. The toggle default differs from AgingItem's true, so an entry without
        // item_toggle turns the item's toggle off.
        int itemDuration = 30 * 1000;

        try {
            if (json != null) {
                itemDuration = json.getInt("item_duration");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemDuration;
    }

    public static boolean getItemSwitch(JSONObject json) {
        boolean isEnabled = true;

        try {
            if (json != null) {
                isEnabled = json.getBoolean("item_switch");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isEnabled;
    }

    public static boolean getItemToggle(JSONObject json) {
        boolean isToggled = false;

        try {
            if (json != null) {
                isToggled = json.getBoolean("item_toggle");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isToggled;
    }
}
