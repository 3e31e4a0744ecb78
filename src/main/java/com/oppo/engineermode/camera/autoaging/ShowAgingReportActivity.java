/*
 * Shows the aging report for the mode given in the "auto_aging_mode" Intent extra. onCreate asks
 * ReportResultParser for summary rows and per-item detail, both keyed by that mode. Summary rows
 * go to ReportAdapter in the plain ListView. Detail, when present, goes to
 * ExpandableReportAdapter, and every group is expanded at once. Each stage row shows remaining and
 * enabled counts with a pass/fail mark, and a group passes only when all three of its stages do.
 * While shown, the activity asks to dismiss the keyguard on resume and consumes the Home key.
 */
package com.oppo.engineermode.camera.autoaging;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Shows the aging report in two parts: a summary list of Tag/Value rows, and an expandable list
 * with one group per ReportResultItem, each holding three stage rows.
 */
public class ShowAgingReportActivity extends Activity {

    private static final String TAG = "ShowAgingReportActivity";

    private ExpandableReportAdapter expandableAdapter = null;
    private ExpandableListView expandableListView = null;

    private ListView listView = null;

    /**
     * Set to an empty list before loading, so ReportAdapter still has a list to count if the
     * summary load throws.
     */
    private List<HashMap<String, String>> reportRows = null;

    @Override
    public void onBackPressed() {
        CameraLog.debug(TAG, "onBackPressed");
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_aging_report);

        listView = findViewById(R.id.list_view);
        reportRows = new ArrayList<>();

        expandableListView = findViewById(R.id.expand_listview);

        // Stays null if loading throws, which leaves the expandable list without an adapter.
        ArrayList<ReportResultItem> detailData = null;
        try {
            String agingMode = getIntent().getStringExtra("auto_aging_mode");
            // If the summary load throws, the empty list stays and the detail load is skipped. If
            // only the detail load throws, the summary is still shown.
            reportRows = ReportResultParser.loadComprehensiveData(agingMode);
            detailData = ReportResultParser.loadDetailData(agingMode);
        } catch (JSONException e) {
            CameraLog.error(TAG, "onCreate, loadAgingReport error: " + e.getMessage());
        }

        ReportAdapter reportAdapter = new ReportAdapter(this, reportRows);
        listView.setAdapter(reportAdapter);

        // Missing or empty detail data leaves the expandable list unset and is only logged.
        if (detailData != null && detailData.size() >= 1) {
            expandableAdapter = new ExpandableReportAdapter(this, detailData);
            expandableListView.setAdapter(expandableAdapter);
            // Every group is expanded up front, so all stage rows are visible without taps.
            if (!expandableAdapter.isEmpty()) {
                for (int i = 0; i < expandableAdapter.getGroupCount(); i++) {
                    expandableListView.expandGroup(i);
                }
            }
        } else {
            CameraLog.error(TAG, "onCreate, load aging report failed");
        }

    }

    @Override
    protected void onDestroy() {
        expandableListView = null;
        expandableAdapter = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks Home as handled while the activity is not finishing. Other keys,
        // and Home during finishing, go to default handling.
        if (KeyEvent.KEYCODE_HOME == event.getKeyCode() && !isFinishing()) {
            CameraLog.debug(TAG, "onKeyDown, ignore home key");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // requestDismissKeyguard asks the system to lift the lock screen so the report is visible.
        // The null callback means no result is reported back.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            keyguardManager.requestDismissKeyguard(this, null);
        }
    }

    /**
     * One group per ReportResultItem. Each group always has exactly three children, which must match
     * getChildrenCount and the switch in getChildView.
     */
    private class ExpandableReportAdapter extends BaseExpandableListAdapter {
        private Context context;
        private LayoutInflater inflater;
        /**
         * The group at position i is items.get(i). Its three child rows read from that same
         * object.
         */
        private ArrayList<ReportResultItem> items;

        ExpandableReportAdapter(Context context, ArrayList<ReportResultItem> items) {
            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) this.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Child rows are built straight from the group's ReportResultItem, so no child object is
            // exposed.
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id is its index within the group. Because hasStableIds is false, these ids
            // need not survive data changes.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup paremt) {
            CameraLog.debug(TAG, "getChildView, groupPosition: " + groupPosition
                    + ", childPosition: " + childPosition);

            View rowView = convertView;
            // A recycled row is reused, and every field below is set again on each call.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.aging_report_item_layout, paremt,
                        false);
            }
            TextView srcStrView = rowView.findViewById(R.id.item_title);
            TextView detailStrView = rowView.findViewById(R.id.item_summary);

            TextView resultStrView = rowView.findViewById(R.id.item_content);

            // Result of the stage shown in this row: 0 means failed.
            int result = 0;

            ReportResultItem childData = items.get(groupPosition);
            if (childData != null) {
                String srcStr = null;
                String detailStr = null;

                // Child 0 uses the primary counters, child 1 the secondary and child 2 the
                // tertiary. The detail string gets (enabled - completed) and enabled as its two
                // arguments. For example, enabled 10 and completed 7 pass "3" and "10".
                switch (childPosition) {
                    case 0:
                        srcStr = getResources().getString(R.string.camera_preview);
                        detailStr = getString(R.string.camera_aging_result_detail,
                                String.valueOf(childData.getPrimaryEnabled() - childData.getPrimaryCompleted()),
                                String.valueOf(childData.getPrimaryEnabled()));

                        result = childData.getPrimaryPass();
                        break;
                    case 1:
                        srcStr = getResources().getString(R.string.camera_capture);
                        detailStr = getString(R.string.camera_aging_result_detail,
                                String.valueOf(childData.getSecondaryEnabled() - childData.getSecondaryCompleted()),
                                String.valueOf(childData.getSecondaryEnabled()));

                        result = childData.getSecondaryPass();
                        break;
                    case 2:
                        srcStr = getResources().getString(R.string.camera_video);
                        detailStr = getString(R.string.camera_aging_result_detail,
                                String.valueOf(childData.getTertiaryEnabled() - childData.getTertiaryCompleted()),
                                String.valueOf(childData.getTertiaryEnabled()));

                        result = childData.getTertiaryPass();
                        break;
                    // With getChildrenCount fixed at 3, this branch is not taken. It would leave
                    // null texts and result 0, so the row would show fail.
                    default:
                        break;
                }

                srcStrView.setText(srcStr);
                detailStrView.setText(detailStr);

                // Here any non-zero result shows pass, while getGroupView needs each pass value to
                // be exactly 1. So a pass value of 2 shows a passing child under a failing group.
                if (0 == result) {
                    resultStrView.setTextColor(Color.RED);
                    resultStrView.setText(getResources().getString(R.string.fail));
                } else {
                    resultStrView.setTextColor(Color.GREEN);
                    resultStrView.setText(getResources().getString(R.string.pass));
                }
            } else {
                CameraLog.error(TAG, "getChildView, childData is null");
                // Returns null when the group's ReportResultItem is null.
                return null;
            }

            return rowView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Must stay equal to the number of cases handled in getChildView.
            return 3;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup paremt) {
            View rowView = convertView;

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.aging_report_item_group_layout, paremt,
                        false);
            }

            TextView srcStrView = rowView.findViewById(R.id.group_title);
            TextView resultStrView = rowView.findViewById(R.id.group_content);

            ReportResultItem childData = items.get(groupPosition);
            if (childData != null) {
                srcStrView.setText(childData.getLabel());

                // The group passes only when all three pass values equal 1. Any other value,
                // including a non-zero one, shows fail.
                boolean result = (1 == childData.getPrimaryPass() && 1 == childData.getSecondaryPass()
                        && 1 == childData.getTertiaryPass());

                if (result) {
                    resultStrView.setTextColor(Color.GREEN);
                    resultStrView.setText(getResources().getString(R.string.pass));
                } else {
                    resultStrView.setTextColor(Color.RED);
                    resultStrView.setText(getResources().getString(R.string.fail));
                }
            } else {
                return null;
            }

            return rowView;
        }

        @Override
        public boolean hasStableIds() {
            // With false, the list does not rely on group or child ids to keep state across data
            // changes.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Summary list adapter. Each row is a map whose "Tag" and "Value" entries fill the title and
     * content views of the group row layout.
     */
    private class ReportAdapter extends BaseAdapter {

        private Context context = null;
        private List<HashMap<String, String>> rows = null;
        private LayoutInflater inflater = null;

        private ReportAdapter(Context context, List<HashMap<String, String>> rows) {
            this.context = context;
            this.rows = rows;
            inflater = (LayoutInflater) this.context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is never reused.
            View rowView = inflater.inflate(R.layout.aging_report_item_group_layout, parent, false);
            TextView txtView = rowView.findViewById(R.id.group_title);
            TextView resultView = rowView.findViewById(R.id.group_content);
            HashMap<String, String> row = rows.get(position);
            if (row != null) {
                // A map missing "Tag" or "Value" gives null from get, which shows as empty text.
                txtView.setText(row.get("Tag"));
                resultView.setText(row.get("Value"));
            } else {
                return null;
            }
            return rowView;
        }
    }
}
