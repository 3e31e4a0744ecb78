/*
 * Links a PromptDialog to one AgingItem. getText shows the item's duration, which is stored in
 * milliseconds, as whole seconds. onPrompt parses typed seconds back into milliseconds. setItem
 * must come first, or both calls only log.
 */
package com.oppo.engineermode.camera.autoaging;

import android.text.TextUtils;

import com.oppo.engineermode.camera.log.CameraLog;

public class AgingTimeInput implements PromptCallback {
    private AgingItem item = null;

    @Override
    public String getText() {
        String text = null;

        if (null == item) {
            CameraLog.error("InputCallbak", "getText, mItem is null, so return");
        } else {
            long duration = item.getDuration();
            // Negative durations such as -1 pass through unscaled, while 7500 ms shows as 7.
            duration = (duration >= 0) ? (duration / 1000) : duration;
            text = String.valueOf(duration);
        }

        return text;
    }

    @Override
    public void setItem(AgingItem item) {
        this.item = item;
    }

    @Override
    public void onPrompt(String text) {
        if (null == item) {
            CameraLog.error("InputCallbak", "onPrompt, mItem is null, so return");
        } else {
            long time = -1;

            if (!TextUtils.isEmpty(text)) {
                try {
                    time = Long.parseLong(text);
                } catch (NumberFormatException e) {
                    CameraLog.errorWithThrowable("InputCallbak", "NumberFormatException: ", e);
                }
            }

            // Empty or unparsable input stays -1. Any other value under 5 becomes 5, so "3" or
            // "-7" stores 5000 and "12" stores 12000.
            time = ((-1 == time) || (time >= 5)) ? time : 5;
            time = (time >= 0) ? (time * 1000) : time;
            item.setDuration(time);
        }
    }
}
