/*
 * Immutable pairing of a Surface with an optional label; the one-argument constructor leaves label
 * null.
 */
package com.oppo.engineermode.camera.session;

import android.view.Surface;

public class SurfaceConfig {
    public final Surface surface;
    public final String label;

    public SurfaceConfig(Surface surface) {
        this.surface = surface;
        this.label = null;
    }

    public SurfaceConfig(Surface surface, String label) {
        this.surface = surface;
        this.label = label;
    }
}
