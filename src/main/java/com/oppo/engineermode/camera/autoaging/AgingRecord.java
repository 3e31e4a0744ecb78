/*
 * Plain mutable holder for one aging entry: a count, an interval, an enabled flag and a label,
 * each starting at 0, false or null until its setter is called and read back unchanged by its
 * getter.
 */
package com.oppo.engineermode.camera.autoaging;

public class AgingRecord {
    private int count = 0;
    private int interval = 0;
    private boolean enabled = false;
    private String label = null;

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public int getCount() {
        return count;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }

    public String getLabel() {
        return label;
    }
}
