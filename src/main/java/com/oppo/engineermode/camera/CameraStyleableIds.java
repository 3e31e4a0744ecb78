package com.oppo.engineermode.camera;

/**
 * Attribute sets of the app's own XML elements, as res/values/attrs_*.xml declares them.
 */
public class CameraStyleableIds {
    public static class StyleableIds {
        /** An aging list item: enable key, duration, summary, id, title, off label, on label. */
        public static final int[] AutoTestItem = R.styleable.AutoTestItem;
    }
}
