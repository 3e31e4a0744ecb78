/*
 * Holds metering settings that several threads may touch: every accessor is synchronized on the
 * instance, so mode, region and trigger flag are read and written under one lock. Once
 * markTriggered runs, isTriggered stays true, since nothing here clears the count.
 */
package com.oppo.engineermode.camera.metering;

import android.hardware.camera2.params.MeteringRectangle;

public class MeteringSettings {

    private boolean enabled = true;
    private int mode = 4;
    private Integer triggerCount = null;
    private MeteringRectangle meteringRegion = null;


    public synchronized void markTriggered() {
        triggerCount = 1;
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized void setMeteringRegion(MeteringRectangle meteringRegion) {
        this.meteringRegion = meteringRegion;
    }

    public synchronized int getMode() {
        return mode;
    }

    public synchronized MeteringRectangle getMeteringRegion() {
        return meteringRegion;
    }

    public synchronized boolean isTriggered() {
        return triggerCount != null;
    }
}
