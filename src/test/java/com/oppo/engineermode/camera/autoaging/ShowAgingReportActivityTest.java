/*
 * Writes a "portrait" aging report through ReportResultParser, then checks how
 * ShowAgingReportActivity renders it. The report has one comprehensive row and three detail
 * records. The activity is started with the mode as an extra, and the test inspects the dumped
 * screen text. The comprehensive row should appear as its own group. The detail records should be
 * grouped by camera type and item, each with a pass count and a Pass/Fail verdict.
 */
package com.oppo.engineermode.camera.autoaging;

import static org.junit.Assert.assertTrue;

import com.oppo.engineermode.camera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowAgingReportActivityTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    /**
     * Carries camera type, session and pass flag in AgingRecord's count, interval and enabled
     * setters. The expectations below read 0 as rear main with preview and 1 as front main with
     * capture.
     */
    private static AgingRecord record(int cameraType, int session, boolean passed) {
        AgingRecord record = new AgingRecord();
        record.setCount(cameraType);
        record.setInterval(session);
        record.setEnabled(passed);
        return record;
    }

    @Test
    public void showsTheWrittenReportAsRowsAndPerCameraGroups() throws Exception {
        List<HashMap<String, String>> rows = new ArrayList<>();
        HashMap<String, String> row = new HashMap<>();
        row.put("Tag", "final_result");
        row.put("Value", "FAIL");
        rows.add(row);
        ReportResultParser.writeComprehensiveDataToFile(rows, ReportResultParser.getComprehensiveFilePath("portrait"));
        // Rear main: 2 previews, one failed; front main: 1 capture passed.
        ReportResultParser.writeDetailDataToFile(new ArrayList<>(Arrays.asList(record(0, 0, true),
                record(0, 0, false), record(1, 1, true))), ReportResultParser.getDetailFilePath("portrait"));

        host.start(ShowAgingReportActivity.class.getName(), Host.extras(Arrays.asList("auto_aging_mode=portrait")));
        // Lets the host run queued work for 0.1 s so the activity has read both files before the
        // screen text is taken.
        host.waitFor(0.1);
        String screen = host.show();

        assertTrue(screen, screen.contains("group_title: final_result\n  group_content: FAIL"));
        // One failed preview out of two turns both the Preview item and its Rear main group to
        // Fail, while the summary still reads 1/2 passed.
        assertTrue(screen, screen.contains("group_title: Rear main\n  group_content: Fail"));
        assertTrue(screen, screen.contains("item_title: Preview\n  item_summary: 1/2 passed\n  item_content: Fail"));
        assertTrue(screen, screen.contains("group_title: Front main\n  group_content: Fail"));
        assertTrue(screen, screen.contains("item_title: Capture\n  item_summary: 1/1 passed\n  item_content: Pass"));
    }
}
