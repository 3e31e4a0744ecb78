/*
 * Exercises the background aging service and the aging state service. ServiceHost creates, starts
 * and binds them and sends binder transactions; Host advances time and shows activities. The first
 * test starts the service with a two-item setting, registers a listener, then starts, pauses and
 * advances the run. It then checks the overlay text, the status JSON, that the service stopped
 * itself, and the detail and summary reports. The second launches AutoAgingActivity in background
 * mode, which hands off to the service with its default config. The third registers a detect
 * callback on the state service and checks the single message it receives.
 */
package com.oppo.engineermode.camera.autoaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;

import com.oppo.engineermode.aidl.camera.DetectResult;
import com.oppo.engineermode.aidl.camera.ICameraDetectCallback;
import com.oppo.engineermode.aidl.camera.ICameraDetectService;
import com.oppo.engineermode.camera.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgingServicesTest {
    /**
     * Service class name used to start, bind and find the service.
     */
    private static final String SERVICE = CameraBackgroundAgingService.class.getName();
    /**
     * One silent stream shared by both hosts, so their logs are dropped.
     */
    private final PrintStream quiet = new PrintStream(PrintStream.nullOutputStream());
    private final Host host = new Host(quiet);
    /**
     * ServiceHost creates and starts services, sends each binder call on its own thread, and reads
     * overlay windows.
     */
    private final ServiceHost services = new ServiceHost(quiet);

    @Test
    public void aBoundClientStartsPausesAndFollowsARunThatWritesItsReport() throws Exception {
        // Rear preview for 3 s, then rear capture for 4 s, once.
        String settings = AutoAgingActivityTest.settings("background", 1, 0, 3000, 1, 4000);
        // Settings travel as an aging_item_setting extra, as in AutoAgingActivityTest.startRun.
        services.start(SERVICE, Host.extras(Arrays.asList("aging_item_setting=" + settings)));
        IBinder binder = services.bind(SERVICE);
        // listen registers a recording listener before the run starts, and no overlay exists yet.
        services.aging(binder, "listen");
        assertEquals("", services.overlays());

        services.aging(binder, "start");
        // One second in, the first item, rear preview, is shown on an overlay.
        host.waitFor(1);
        assertTrue(services.overlays(), services.overlays().contains("camera_name: Rear main-Preview"));
        assertEquals("true", services.aging(binder, "isAging"));
        JSONObject status = new JSONObject(services.aging(binder, "getStatus"));
        // The status echoes the settings: the JSON's 30 total duration and item 0's 3000 ms.
        assertEquals(30, status.getInt("aging_total_duration"));
        assertEquals(3000, status.getJSONArray("aging_items_setting").getJSONObject(0).getInt("item_duration"));

        // Paused, the run holds on its item; "stop" (as the binder names it) goes on with the next.
        services.aging(binder, "pause");
        // Five seconds is past the 3 s preview, yet the controller offers Restart instead of
        // moving on.
        host.waitFor(5);
        assertTrue(services.overlays().contains("camera_background_aging_controller: Restart"));
        services.aging(binder, "stop");
        host.waitFor(1);
        assertTrue(services.overlays(), services.overlays().contains("Rear main-Capture"));
        // Four more seconds cover the 4 s capture; settle then destroys the service once it has
        // stopped itself.
        host.waitFor(4);
        services.settle();

        // Only onAgingStarted reached the listener during the whole run.
        assertEquals(Arrays.asList("onAgingStarted"), services.listenerCalls);
        // The stopped service is gone, and its overlays with it.
        assertNull(services.find(SERVICE));
        assertEquals("", services.overlays());
        JSONObject rear = AutoAgingActivityTest.readJson("background_detail.json").getJSONObject(0);
        assertEquals(0, rear.getInt("camera_type"));
        assertEquals(1, rear.getInt("preview_total_count"));
        assertEquals(1, rear.getInt("capture_total_count"));
        assertEquals(0, rear.getInt("capture_fail_count"));
        // All passed, but ended by its cycle count inside its 30 minutes: a manual abort.
        JSONArray summary = AutoAgingActivityTest.readJson("background_comprehensive.json");
        // Row 4 of the summary holds the verdict in this report.
        assertEquals("MANUAL_ABORT", summary.getJSONObject(4).getString("Value"));
    }

    @Test
    public void theBackgroundModeStartsTheServiceWhichRunsAtOnceAndReportsItsStatus() throws Exception {
        // In background mode the activity leaves nothing on top and starts the service, which
        // settle then creates.
        host.start(AutoAgingActivity.class.getName(), Host.extras(Arrays.asList("auto_aging_mode=background")));
        assertNull(host.top());
        services.settle();
        host.waitFor(1);
        assertTrue(services.overlays(), services.overlays().contains("Rear main-Preview"));
        IBinder binder = services.bind(SERVICE);
        JSONObject status = new JSONObject(services.aging(binder, "getStatus"));
        // The default config runs 10 cycles.
        assertEquals(10, status.getInt("aging_cycle_times"));
        // The second front camera's items are off in the default config.
        assertEquals(15, status.getJSONArray("aging_items_setting").length());
        services.aging(binder, "reset");
    }

    @Test
    public void theAgingStateServiceTellsItsCallbacksThatItHasNoState() throws Exception {
        String name = CameraAgingStateService.class.getName();
        services.start(name, new Bundle());
        // The state service's binder is wrapped by its stub's asInterface, so calls go through the
        // AIDL interface rather than through raw transactions.
        ICameraDetectService detect = ICameraDetectService.CameraDetectServiceStub.asInterface(services.bind(name));
        List<String> messages = new ArrayList<>();
        detect.registerCallback(new ICameraDetectCallback.CameraDetectCallbackStub() {
            @Override
            public IBinder asBinder() {
                // A local stub serves as its own binder.
                return this;
            }

            @Override
            public void onDetectMessage(String message) {
                messages.add(message);
            }

            @Override
            public void onDetectResult(DetectResult result) {
                messages.add("result");
            }
        });
        detect.startDetect();
        // Settling lets the detection post its callback before the check.
        host.settle();
        // Exactly one message and no result: the aging state could not be read.
        assertEquals(Arrays.asList("get camera aging state failed"), messages);
    }
}
