/*
 * Feeds an AgingItemParser's items into a list view, one row per item with a title, an enable
 * check box, an optional two-label toggle and a duration field. Each control is tagged with its
 * row position so the two shared click listeners can find the item again. The check box flips the
 * enabled flag and redraws, the toggle flips the toggled state, and the duration opens the
 * PromptDialog bound to that item. A row's settings panel shows only while its item is enabled.
 */
package com.oppo.engineermode.camera.autoaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;

public class AutoAgingSettingsAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private AgingItemParser agingList = null;
    private PromptDialog dialog = null;

    @Override
    public long getItemId(int i) {
        return i;
    }

    public AutoAgingSettingsAdapter(Context context, AgingItemParser agingList,
                                    PromptDialog dialog) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.agingList = agingList;
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        // Delegates to the parser, so agingList must not be null.
        return agingList.getCount();
    }

    @Override
    public Object getItem(int position) {
        return agingList.getItem(position);
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
        ViewHolder holder = null;
        AgingItem item = (AgingItem) getItem(position);

        // Child views are inflated and cached in a ViewHolder only for a new row, and recycled
        // rows reuse the holder stored in their tag.
        if (convert == null) {
            convert = inflater.inflate(R.layout.auto_aging_settings_item, null);

            holder = new ViewHolder();
            holder.panel = convert.findViewById(R.id.autoAgingSettingsPanel);
            holder.text = (TextView) convert.findViewById(R.id.autoAgingSettingsText);
            holder.checkBox = (CheckBox) convert.findViewById(R.id.autoAgingSettingsCheck);
            holder.toggle = (ToggleButton) convert.findViewById(R.id.autoAgingSettingsToggle);
            holder.time = (TextView) convert.findViewById(R.id.autoAgingSettingsTime);
            convert.setTag(holder);
        } else {
            holder = (ViewHolder) convert.getTag();
        }

        // A null item leaves a recycled row showing its earlier content and position tags.
        if (item == null) {
            CameraLog.error("IdsOptionsMenuSettingsAdapter", "getView, item is null, so return");
            return convert;
        }

        // Tags are refreshed on every bind because recycled views move between positions, and the
        // listeners read them to find the item.
        holder.checkBox.setTag(position);
        holder.toggle.setTag(position);
        holder.time.setTag(position);
        holder.checkBox.setOnClickListener(checkClickListener);
        holder.toggle.setOnClickListener(checkClickListener);
        holder.time.setOnClickListener(timeClickListener);

        boolean enabled = item.isEnabled();

        holder.text.setText(item.getTitle());
        holder.checkBox.setChecked(enabled);

        // INVISIBLE rather than GONE keeps the toggle's space in the layout.
        if (item.hasLabels()) {
            holder.toggle.setVisibility(View.VISIBLE);
            holder.toggle.setTextOn(item.getLabel(true));
            holder.toggle.setTextOff(item.getLabel(false));
        } else {
            holder.toggle.setVisibility(View.INVISIBLE);
        }

        if (enabled) {
            holder.panel.setVisibility(View.VISIBLE);
            if (item.hasLabels()) {
                holder.toggle.setChecked(item.isToggled());
            }
            long duration = item.getDuration();
            // Duration is stored in milliseconds and shown in seconds, and negative values such as
            // -1 are shown as they are.
            duration = (duration >= 0) ? (duration / 1000) : duration;
            holder.time.setText(String.valueOf(duration));
        } else {
            holder.panel.setVisibility(View.GONE);
        }

        return convert;
    }

    /**
     * Shared by the check box and the toggle. The view id picks the action, and other ids do
     * nothing.
     */
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            String msg = null;

            if (null != object && object instanceof Integer) {
                int position = (Integer) object;
                AgingItem item = (AgingItem) getItem(position);

                if (null == item) {
                    msg = "onClick, mOnClickListener item is null, so return";
                } else {
                    switch (v.getId()) {
                        case R.id.autoAgingSettingsCheck:
                            item.setEnabled(!item.isEnabled());
                            // The redraw lets getView show or hide the settings panel for the new
                            // enabled state. The toggle case skips it because the button already
                            // shows its own new state.
                            notifyDataSetChanged();
                            break;
                        case R.id.autoAgingSettingsToggle:
                            item.setToggled(!item.isToggled());
                            break;
                    }
                }
            } else {
                msg = "onClick, mOnClickListener tag error, so return";
            }

            if (null != msg) {
                CameraLog.error("IdsOptionsMenuSettingsAdapter", msg);
            }
        }
    };

    /**
     * Binds the dialog's callback to the tapped item before showing it, so the dialog loads that
     * item's duration and writes the entered value back to it.
     */
    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            String msg = null;

            if (null != object && object instanceof Integer) {
                int position = (Integer) object;
                AgingItem item = (AgingItem) getItem(position);

                if (null == item) {
                    msg = "onClick, mTimeClickListener item is null, so return";
                } else {
                    dialog.setItem(item);
                    dialog.show();
                }
            } else {
                msg = "onClick, mTimeClickListener tag error, so return";
            }

            if (null != msg) {
                CameraLog.error("IdsOptionsMenuSettingsAdapter", msg);
            }
        }
    };

    /**
     * Caches a row's child views in the row's tag so they are not looked up again on each bind.
     */
    public final class ViewHolder {
        public View panel;
        public TextView text;
        public CheckBox checkBox;
        public ToggleButton toggle;
        public TextView time;
    }
}
