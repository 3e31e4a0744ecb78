/*
 * Hands out one AgingItemParser per known XML list resource. Each parser is built on first request
 * and cached in a static field, so later requests for the same id get the same parser. Any other
 * id returns null.
 */
package com.oppo.engineermode.camera.autoaging;

import android.content.Context;

import com.oppo.engineermode.camera.R;

public class AutoAgingListFactory {
    private static AutoAgingListFactory instance = null;
    private static AgingItemParser autoAgingList = null;
    private static AgingItemParser portraitAgingList = null;
    private static AgingItemParser cameraBackgroundAgingList = null;

    AutoAgingListFactory() {
    }

    /**
     * Creates the shared instance on first call, although the cached parsers are static and shared
     * either way.
     */
    public static AutoAgingListFactory getInstance() {
        if (null == instance) {
            instance = new AutoAgingListFactory();
        }
        return instance;
    }

    /**
     * The Context of the first request for an id builds that parser, and later contexts are
     * ignored for it.
     */
    public AgingItemParser getList(Context context, int id) {
        if (R.xml.autoaginglist == id) {
            if (null == autoAgingList) {
                autoAgingList = new AgingItemParser(context, id);
            }

            return autoAgingList;
        } else if (R.xml.portraitaginglist == id) {
            if (null == portraitAgingList) {
                portraitAgingList = new AgingItemParser(context, id);
            }

            return portraitAgingList;
        } else if (R.xml.camera_background_autoaging_list == id) {
            if (null == cameraBackgroundAgingList) {
                cameraBackgroundAgingList = new AgingItemParser(context, id);
            }

            return cameraBackgroundAgingList;
        }

        return null;
    }
}
