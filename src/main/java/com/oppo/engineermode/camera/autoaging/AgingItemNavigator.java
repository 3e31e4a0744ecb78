/*
 * Moves a cursor over the items of the parser that AutoAgingListFactory returns for the XML
 * resource, and skips null or disabled entries. The position starts at 0. reset puts it at -1, so
 * the next moveToNext can land on index 0. moveToNext advances to the next enabled item,
 * optionally wrapping. hasNext reports whether such an item exists. getCurrentIntent returns the
 * Intent at the position, or null when it points past the end or at a disabled item.
 */
package com.oppo.engineermode.camera.autoaging;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public class AgingItemNavigator {

    private AgingItemParser parser;
    private int position = 0;

    public AgingItemNavigator(Context context, int xmlResId) {
        parser = AutoAgingListFactory.getInstance().getList(context, xmlResId);
    }

    public AgingItemParser getParser() {
        return parser;
    }

    /**
     * @param position new current index, -1 for before the first item
     */
    public void setPosition(int position) {
        final List<AgingItem> items = parser.getItems();

        // Values outside [-1, size) are ignored and leave the position unchanged, even though
        // moveToNext itself can reach size.
        if (position >= -1 && position < items.size()) {
            this.position = position;
        }
    }

    public void moveToNext(boolean cyclic) {
        final List<AgingItem> items = parser.getItems();
        if (items == null) {
            position = 0;
            return;
        }

        // Clamping keeps the scan start within [0, size]. For example, a position of -1 starts the
        // scan at 0.
        int aimPosition = position + 1;
        if (aimPosition < 0) {
            aimPosition = 0;
        } else if (aimPosition > items.size()) {
            aimPosition = items.size();
        }

        // Stops at the next enabled item, or at items.size() when there is none.
        for (; aimPosition < items.size(); aimPosition++) {
            AgingItem item = items.get(aimPosition);
            if (item != null && item.isEnabled()) {
                break;
            }
        }

        // Without wrapping, the position may end at items.size(), where getCurrentIntent returns
        // null.
        if (!cyclic) {
            position = aimPosition;
            return;
        }

        // The wrap scans from 0 up to the old position inclusive. With 3 items, position 1 and
        // only item 0 enabled, the first scan reaches 3 and the wrap stops at 0. If nothing is
        // enabled, the position ends at the old position + 1, capped at size.
        if (aimPosition == items.size()) {
            for (aimPosition = 0; aimPosition <= position && aimPosition < items.size(); aimPosition++) {
                AgingItem item = items.get(aimPosition);
                if (item != null && item.isEnabled()) {
                    break;
                }
            }
        }
        position = aimPosition;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Cyclic mode ignores the position and asks whether any enabled item exists. Non-cyclic mode
     * looks only at indices after the position.
     */
    public boolean hasNext(boolean cyclic) {
        final List<AgingItem> items = parser.getItems();
        if (items == null) {
            return false;
        }

        int aimPosition;
        if (cyclic) {
            aimPosition = 0;
        } else {
            aimPosition = position + 1;
        }

        if (!cyclic && aimPosition >= items.size()) {
            return false;
        }

        if (aimPosition < 0) {
            aimPosition = 0;
        }
        for (int index = aimPosition; index < items.size(); index++) {
            AgingItem item = items.get(index);
            if (item != null && item.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null is returned both for an out-of-range position and for a null or disabled item.
     */
    public Intent getCurrentIntent() {
        final List<AgingItem> items = parser.getItems();
        Intent intent = null;
        if (items != null) {
            if (position >= 0 && position < items.size()) {
                AgingItem item = items.get(position);
                if (item != null && item.isEnabled()) {
                    intent = item.getIntent();
                }
            }
        }
        return intent;
    }

    public void reset() {
        position = -1;
    }
}
