/*
 * Parses aging items from an XML resource into a list this object owns and hands out by reference.
 * It then lets a JSON array overwrite each item's duration, enabled and toggled state by id, and
 * toJson writes those fields back out. The constructor calls reload, which clears and refills the
 * same list, so anyone holding getItems sees the new contents. An AutoTestItem is kept only if its
 * id is non-negative, its config key is on (when it has one) and a nested intent tag gave it an
 * Intent. Positions passed to getItem, isItemActive and getDuration index this list.
 */
package com.oppo.engineermode.camera.autoaging;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.oppo.engineermode.camera.CameraStyleableIds;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.log.CameraLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AgingItemParser {
    /**
     * This is the same instance for the object's lifetime. reload clears it in place rather than
     * replacing it.
     */
    private List<AgingItem> agingItems = new ArrayList<>();
    private Context context;
    private int xmlResId;

    public AgingItemParser(Context context, int xmlResId) {
        this.context = context;
        this.xmlResId = xmlResId;
        reload();
    }

    /**
     * Returns true after reaching the end of the document. On a parse or I/O error it returns
     * false, and the list keeps whatever items were added before the failure.
     */
    private boolean loadItemsFromXml(List<AgingItem> list, int resId) {
        String msg;
        if (list == null) {
            msg = "invalid list";
        } else {
            list.clear();
            XmlResourceParser xmlParser = context.getResources().getXml(resId);
            if (xmlParser != null) {
                try {
                    String name;
                    AttributeSet attrs = Xml.asAttributeSet(xmlParser);
                    // Carries the entry being built from its start tag to its end tag, so that an
                    // intent tag in between can attach its Intent.
                    AgingItem item = null;
                    while (XmlPullParser.END_DOCUMENT != xmlParser.getEventType()) {
                        name = xmlParser.getName();

                        if (XmlPullParser.START_TAG == xmlParser.getEventType()) {
                            if ("AutoTestItem".equals(name)) {
                                TypedArray a = context.getResources().obtainAttributes(attrs,
                                        CameraStyleableIds.StyleableIds.AutoTestItem);
                                int id = a.getInt(3, -1);
                                String title = a.getString(4);
                                String labelOn = a.getString(6);
                                String labelOff = a.getString(5);
                                String enabledKey = a.getString(0);
                                // A missing duration attribute gives 30 seconds.
                                int duration = a.getInt(1, 30);
                                a.recycle();

                                // An item with an enabled key is only loaded when that key is on.
                                boolean enabled = enabledKey == null
                                        || CameraConfig.getBoolean(enabledKey);

                                // continue skips the next() at the bottom of the loop, so each
                                // skip branch advances the parser itself. Without it, the same
                                // start tag would be read forever. Setting item to null stops a
                                // following intent tag or end tag from reusing the previous item.
                                if (!enabled) {
                                    item = null;
                                    xmlParser.next();
                                    continue;
                                }

                                if (id < 0) {
                                    Log.e("AutoAgingParser", "invalid id");
                                    item = null;
                                    xmlParser.next();
                                    continue;
                                }

                                // The Intent starts null. Only a nested intent tag makes the item
                                // addable at its end tag.
                                item = new AgingItem(id, null, title);
                                item.setLabels(labelOn, labelOff);
                                // XML durations are seconds and items store milliseconds, so 30
                                // becomes 30000.
                                item.setDuration(duration * 1000L);

                            } else if ("intent".equals(name)) {
                                Intent in =
                                        Intent.parseIntent(context.getResources(), xmlParser, attrs);
                                // An intent tag belonging to a skipped entry is still parsed, then
                                // dropped.
                                if (item != null) {
                                    item.setIntent(in);
                                }
                            }
                        } else if (XmlPullParser.END_TAG == xmlParser.getEventType()) {
                            if ("AutoTestItem".equals(name)) {
                                // An item whose intent tag was missing is not added.
                                if (item != null && item.getIntent() != null) {
                                    list.add(item);
                                    CameraLog.info("AutoAgingParser", item.toString());
                                }
                            }
                        }
                        xmlParser.next();
                    }
                    CameraLog.info("AutoAgingParser", "parse aging count: " + list.size());
                    return true;
                } catch (XmlPullParserException e) {
                    CameraLog.debugWithThrowable("AutoAgingParser", "XmlPullParserException: ", e);
                    return false;
                } catch (IOException e) {
                    CameraLog.debugWithThrowable("AutoAgingParser", "IOException: ", e);
                    return false;
                } finally {
                    if (xmlParser != null) {
                        xmlParser.close();
                    }
                }
            } else {
                msg = "load auto aging xml fail";
            }
        }
        CameraLog.error("AutoAgingParser", msg);
        return false;
    }

    public int getCount() {
        List<AgingItem> items = getItems();
        return items == null ? 0 : items.size();
    }

    /**
     * Returns null for any position outside [0, size).
     */
    public AgingItem getItem(int position) {
        final List<AgingItem> items = getItems();
        if (items == null) {
            return null;
        }
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<AgingItem> getItems() {
        return agingItems;
    }

    public void reload() {
        loadItemsFromXml(agingItems, xmlResId);
    }

    /**
     * Nothing is applied when the array is null or empty, or when no items were loaded. Entries
     * are matched by item_id, unknown ids are ignored, and a malformed entry is skipped without
     * stopping the others. Missing keys take AgingJson's defaults, so {"item_id":2} sets item 2 to
     * 30000 ms, enabled and not toggled. The JSON duration is stored as-is, so it must already be
     * in milliseconds.
     */
    public void loadFromJson(JSONArray json) {
        Log.i("AutoAgingParser", "loadFromJson");
        if (json != null && json.length() > 0 && !agingItems.isEmpty()) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    final JSONObject obj = json.getJSONObject(i);

                    final int itemId = AgingJson.getItemId(obj);
                    final int itemDuration = AgingJson.getItemDuration(obj);
                    final boolean isEnabled = AgingJson.getItemSwitch(obj);
                    final boolean isToggled = AgingJson.getItemToggle(obj);

                    for (AgingItem item : agingItems) {
                        if (itemId == item.getId()) {
                            item.setDuration(itemDuration);
                            item.setEnabled(isEnabled);
                            item.setToggled(isToggled);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    Log.i("AutoAgingParser", e.getMessage());
                }
            }
        }

        Log.i("AutoAgingParser", "loadFromJson : " + Arrays.toString(agingItems.toArray()));
    }

    /**
     * An item is active only with both labels and the toggle on. The enabled flag is not checked
     * here.
     */
    public boolean isItemActive(int position) {
        AgingItem item = getItem(position);

        return item != null && item.hasLabels() && item.isToggled();
    }

    public long getDuration(int position) {
        AgingItem item = getItem(position);
        // -1 marks a position with no item.
        return item != null ? item.getDuration() : -1;
    }

    public JSONArray toJson() {
        final JSONArray array = new JSONArray();

        // This returns an empty array, never null.
        if (agingItems.isEmpty()) {
            return array;
        }

        for (AgingItem item : agingItems) {
            // An item whose conversion yields null is left out, so the array can be shorter than
            // the list.
            final JSONObject obj = AgingJson.itemToJson(item);

            if (obj != null) {
                array.put(obj);
            }
        }
        return array;
    }
}
