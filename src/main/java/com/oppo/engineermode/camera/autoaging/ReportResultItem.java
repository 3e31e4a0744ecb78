/*
 * Holds one aging report row: a stage that also picks the camera whose type name becomes the
 * label, a count, and enabled, completed and pass flags for three camera slots. The pass getters
 * work out their result from the enabled and completed values instead of only returning what was
 * set.
 */
package com.oppo.engineermode.camera.autoaging;

import com.oppo.engineermode.camera.session.Camera2Characteristics;

public class ReportResultItem {
    private int stage = 0;
    private String label = null;
    private int count = 0;
    private int primaryEnabled = 0;
    private int primaryCompleted = 0;
    /**
     * Pass flags start at 1 and are kept only while the slot is enabled and completed is not
     * positive.
     */
    private int primaryPass = 1;
    private int secondaryEnabled = 0;
    private int secondaryCompleted = 0;
    private int secondaryPass = 1;
    private int tertiaryEnabled = 0;
    private int tertiaryCompleted = 0;
    private int tertiaryPass = 1;


    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public String getLabel() {
        // Recomputed on every call from stage, which is mapped to a camera id and then to that
        // camera's type name.
        label = Camera2Characteristics.getCameraTypeName(Camera2Characteristics.getCameraIdByType(stage));
        return label;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setPrimaryEnabled(int enabled) {
        this.primaryEnabled = enabled;
    }

    public int getPrimaryCompleted() {
        return this.primaryCompleted;
    }

    public void setPrimaryCompleted(int completed) {
        this.primaryCompleted = completed;
    }

    public int getPrimaryEnabled() {
        return this.primaryEnabled;
    }

    public void setPrimaryPass(int pass) {
        this.primaryPass = pass;
    }

    public int getSecondaryCompleted() {
        return this.secondaryCompleted;
    }

    public void setSecondaryEnabled(int enabled) {
        this.secondaryEnabled = enabled;
    }

    public int getSecondaryEnabled() {
        return this.secondaryEnabled;
    }

    public void setSecondaryCompleted(int completed) {
        this.secondaryCompleted = completed;
    }

    public int getTertiaryCompleted() {
        return this.tertiaryCompleted;
    }

    public void setSecondaryPass(int pass) {
        this.secondaryPass = pass;
    }

    public int getTertiaryEnabled() {
        return this.tertiaryEnabled;
    }

    public void setTertiaryEnabled(int enabled) {
        this.tertiaryEnabled = enabled;
    }

    public int getPrimaryPass() {
        // For example, enabled 1 and completed 0 returns the stored value, 1 by default, while
        // enabled 0 or completed 3 returns 0. The 0 is written into the field, so later calls
        // return 0 even if enabled changes, until setPrimaryPass is called again.
        if (this.primaryEnabled == 0) {

            this.primaryPass = 0;
        } else if (this.primaryCompleted > 0) {
            this.primaryPass = 0;
        }
        return this.primaryPass;
    }

    public void setTertiaryCompleted(int completed) {
        this.tertiaryCompleted = completed;
    }

    public int getSecondaryPass() {
        // Same rule as getPrimaryPass, for the secondary slot.
        if (this.secondaryEnabled == 0) {

            this.secondaryPass = 0;
        } else if (this.secondaryCompleted > 0) {
            this.secondaryPass = 0;
        }
        return this.secondaryPass;
    }

    public void setTertiaryPass(int pass) {
        this.tertiaryPass = pass;
    }

    public int getTertiaryPass() {
        // Same rule as getPrimaryPass, for the tertiary slot.
        if (this.tertiaryEnabled == 0) {
            this.tertiaryPass = 0;
        } else if (this.tertiaryCompleted > 0) {
            this.tertiaryPass = 0;
        }
        return this.tertiaryPass;
    }
}
