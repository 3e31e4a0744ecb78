/*
 * Holds one aging test entry: an id, the Intent that launches it, a title, optional on/off labels,
 * a duration and two flags, enabled and toggled, which both start true. AgingItemParser builds
 * items from XML, and JSON settings later overwrite the duration and both flags by id.
 */
package com.oppo.engineermode.camera.autoaging;

import android.content.Intent;

public class AgingItem {
    private Intent intent;
    private int id;
    private String onLabel;
    private String offLabel;
    private String title;

    /**
     * Both flags default to true, so an item that no JSON entry matches stays enabled and toggled.
     */
    private boolean toggled = true;
    private boolean enabled = true;
    private long duration;

    public AgingItem(int id, Intent intent, String title) {
        this.id = id;
        this.intent = intent;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getLabel(boolean on) {
        return on ? onLabel : offLabel;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * An empty string is stored as null, so hasLabels treats "" like a missing label. For example,
     * setLabels("On", "") leaves hasLabels false.
     */
    public void setLabels(String on, String off) {
        onLabel = on;
        if (onLabel != null && onLabel.equals("")) {
            onLabel = null;
        }
        offLabel = off;
        if (offLabel != null && offLabel.equals("")) {
            offLabel = null;
        }
    }

    public long getDuration() {
        return duration;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isToggled() {
        return toggled;
    }

    /**
     * Both labels must be present. AgingItemParser.isItemActive also depends on this.
     */
    public boolean hasLabels() {
        return offLabel != null && onLabel != null;
    }

    @Override
    public String toString() {
        // Labels are not part of this text.
        return "BaseItem{" +
                "mId=" + id +
                ", mTitle='" + title + '\'' +
                ", mIntent=" + intent +
                ", mDuration=" + duration +
                ", mToggled=" + toggled +
                ", mEnabled=" + enabled +
                '}';
    }
}
