/*
 * Reads steps from the host.steps system property, or "show" when it is unset, splits them on ';'
 * and plays each against one Host, one MmiClient and one ServiceHost. All steps share these three,
 * so a step sees the screen, fixture and services that earlier steps left. A step's first word
 * picks the action and the remaining words are its arguments; an unknown word throws. Each step is
 * echoed as "> step" before it runs, and the service host settles after it. The detect helper
 * plays an outside app that binds the detection service and prints its callbacks.
 */
package com.oppo.engineermode.camera.host;

import android.content.Intent;
import android.os.SystemProperties;

import com.oppo.engineermode.aidl.camera.DetectResult;
import com.oppo.engineermode.aidl.camera.ICameraDetectCallback;
import com.oppo.engineermode.aidl.camera.ICameraDetectService;
import com.oppo.engineermode.camera.autoaging.CameraBackgroundAgingService;
import com.oppo.engineermode.camera.autoaging.ServiceHost;
import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.device.FlashBox;
import com.oppo.engineermode.camera.device.Ois;
import com.oppo.engineermode.camera.device.VendorHal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: runs the app in its host and plays the steps given in -Dhost.steps, separated by ';'.
 * For example:
 * mvn -q test -Dtest=AppHost -Dhost.steps="start com.oppo.engineermode.camera.Camera mmi_action=X; dialog Agree; grant; show"
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        MmiClient mmi = new MmiClient(host, System.out);
        ServiceHost services = new ServiceHost(System.out);
        for (String step : System.getProperty("host.steps", "show").split(";")) {
            List<String> words = new ArrayList<>(Arrays.asList(step.trim().split("\\s+")));
            // A step that is empty or only spaces, as between ";;", splits into one empty word and
            // is skipped.
            if (words.get(0).isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            // Once the verb is removed, words holds just the arguments. rest joins them with
            // single spaces, so "tap Open   file" taps "Open file".
            String verb = words.remove(0);
            String rest = String.join(" ", words);
            switch (verb) {
                case "start":
                    // For "start com.oppo.engineermode.camera.Camera mmi_action=X", the first word
                    // is the target and the name=value pairs become extras; here mmi_action is the
                    // string "X".
                    host.start(words.get(0), Host.extras(words.subList(1, words.size())));
                    break;
                case "sleep":
                    Services.runFor(host, Double.parseDouble(rest));
                    break;
                case "tap":
                    host.tap(rest);
                    break;
                case "menu":
                    host.menu(rest);
                    break;
                case "touch":
                    // Two coordinates in pixels from the top left of the top screen, as in "touch
                    // 120 300".
                    host.touch(Float.parseFloat(words.get(0)), Float.parseFloat(words.get(1)));
                    break;
                case "cameras":
                    // "cameras 1, 2" keeps only the physical cameras of vendor types 1 and 2. Each
                    // comma-separated part is trimmed before parsing.
                    List<Integer> types = new ArrayList<>();
                    for (String type : rest.split(",")) {
                        types.add(Integer.parseInt(type.trim()));
                    }
                    Host.cameras(types);
                    break;
                case "prop":
                    // Read-once properties (ro.board.platform) must come before the step that first reads them.
                    SystemProperties.set(words.get(0), words.get(1));
                    break;
                case "detect":
                    detect(host, rest);
                    break;
                case "type":
                    // The first word is a field's id name, or "-" for the dialog's first text
                    // field; the remaining words, spaces included, are the text.
                    host.type(words.get(0), String.join(" ", words.subList(1, words.size())));
                    break;
                case "dialog":
                    host.dialog(rest);
                    break;
                case "grant":
                    host.answerPermissions(true, false);
                    break;
                case "deny":
                    // "deny forever" also turns off the permission rationale, as "don't ask again"
                    // does; any other word gives a plain denial.
                    host.answerPermissions(false, rest.equals("forever"));
                    break;
                case "back":
                    host.back();
                    break;
                case "wait":
                    host.waitFor(Double.parseDouble(rest));
                    break;
                case "result":
                    // The third word is optional and defaults to an empty string.
                    Device.setResult(words.get(0), words.get(1), words.size() > 2 ? words.get(2) : "");
                    break;
                case "mmi":
                    mmi.send(Integer.parseInt(rest));
                    break;
                case "scene":
                    Device.setScene(Integer.parseInt(words.get(0)), Integer.parseInt(words.get(1)));
                    break;
                case "broadcast":
                    // setPackage keeps the broadcast to the app's own receivers, and settle then
                    // lets them run.
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(rest)
                            .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
                    host.settle();
                    break;
                case "station":
                    // The test fixture the phone is put in: "ois <shake px> [offset=<x>,<y>] [gains=<x>,<y>]",
                    // "laser <target mm>" or "flash [<led>=<output> ...]".
                    if (words.get(0).equals("ois")) {
                        // For "station ois 5 offset=2,-1 gains=3,4", the shaker gets 5, then each
                        // setting's text after '=' is split on ',' into x and y.
                        Ois.shaker(Integer.parseInt(words.get(1)));
                        for (String setting : words.subList(2, words.size())) {
                            String[] xy = setting.substring(setting.indexOf('=') + 1).split(",");
                            int x = Integer.parseInt(xy[0]);
                            int y = Integer.parseInt(xy[1]);
                            // Only a setting starting with "offset=" sets the gyro offset; a
                            // setting with any other prefix sets the gains.
                            if (setting.startsWith("offset=")) {
                                Ois.setGyroOffset(x, y);
                            } else {
                                Ois.setGains(x, y);
                            }
                        }
                    } else if (words.get(0).equals("laser")) {
                        VendorHal.setTargetDistance(Integer.parseInt(words.get(1)));
                    } else {
                        // Any station word other than ois or laser enters the flash box. Each
                        // "led=output" pair, such as "1=0.5", then sets that LED's output.
                        FlashBox.enter(true);
                        for (String led : words.subList(1, words.size())) {
                            String[] pair = led.split("=");
                            FlashBox.setOutput(Integer.parseInt(pair[0]), Float.parseFloat(pair[1]));
                        }
                    }
                    break;
                case "show":
                    System.out.print(host.show());
                    // The host's screen is printed first, followed by the service host's overlays.
                    System.out.print(services.overlays());
                    break;
                case "service":
                    services.start(words.get(0), Host.extras(words.subList(1, words.size())));
                    break;
                case "aging":
                    // Binds the background aging service by class name and passes rest to
                    // services.aging, printing what it returns; host.settle then lets the app
                    // handle the effects.
                    System.out.println("aging " + rest + ": " + services.aging(
                            services.bind(CameraBackgroundAgingService.class.getName()), rest));
                    host.settle();
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + verb);
            }
            // This runs after every step, show included.
            services.settle();
        }
    }

    /**
     * An outside app's client of ICameraDetectService (CameraDetectService, CameraAgingStateService):
     * binds it, registers a callback, starts a detection, prints each callback (waiting up to 10 s
     * for the first), then unregisters.
     */
    private static void detect(Host host, String className) throws Exception {
        // asInterface wraps the binder that Services.bind returns for the named service class.
        ICameraDetectService service = ICameraDetectService.CameraDetectServiceStub.asInterface(
                Services.bind(host, className));
        // The callback writes this list and the polling loop below reads it; a
        // CopyOnWriteArrayList lets both do so without locking.
        List<String> calls = new CopyOnWriteArrayList<>();
        ICameraDetectCallback callback = new ICameraDetectCallback.CameraDetectCallbackStub() {
            {
                // In another process: the service calls it through parcels.
                attachInterface(null, "com.oppo.engineermode.aidl.camera.ICameraDetectCallback");
            }

            @Override
            public void onDetectResult(DetectResult result) {
                calls.add("onDetectResult " + Arrays.toString(result.getFlags()));
                // Prints the entry just added, which is the last in the list.
                System.out.println("detect: " + calls.get(calls.size() - 1));
            }

            @Override
            public void onDetectMessage(String message) {
                calls.add("onDetectMessage " + message);
                System.out.println("detect: " + calls.get(calls.size() - 1));
            }
        };
        service.registerCallback(callback);
        service.startDetect();
        // Polls at most 100 times at 0.1 s each, so up to 10 s, and stops as soon as the first
        // callback is recorded.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            Services.runFor(host, 0.1);
        }
        // Unregistering happens whether or not a callback came, so callbacks sent after this point
        // are not printed.
        service.unregisterCallback(callback);
        if (calls.isEmpty()) {
            System.out.println("detect: no callback");
        }
    }
}
