package com.oppo.engineermode.camera.host;

import android.content.Intent;

import com.oppo.engineermode.camera.autoaging.CameraBackgroundAgingService;
import com.oppo.engineermode.camera.autoaging.ServiceHost;
import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.device.FlashBox;
import com.oppo.engineermode.camera.device.Ois;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        ServiceHost services = new ServiceHost(System.out);
        for (String step : System.getProperty("host.steps", "show").split(";")) {
            List<String> words = new ArrayList<>(Arrays.asList(step.trim().split("\\s+")));
            if (words.get(0).isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            String verb = words.remove(0);
            String rest = String.join(" ", words);
            switch (verb) {
                case "start":
                    host.start(words.get(0), Host.extras(words.subList(1, words.size())));
                    break;
                case "serve":
                    Services.serve(rest);
                    break;
                case "sleep":
                    Services.runFor(host, Double.parseDouble(rest));
                    break;
                case "tap":
                    host.tap(rest);
                    break;
                case "type":
                    host.type(words.get(0), String.join(" ", words.subList(1, words.size())));
                    break;
                case "dialog":
                    host.dialog(rest);
                    break;
                case "grant":
                    host.answerPermissions(true, false);
                    break;
                case "deny":
                    host.answerPermissions(false, rest.equals("forever"));
                    break;
                case "back":
                    host.back();
                    break;
                case "wait":
                    host.waitFor(Double.parseDouble(rest));
                    break;
                case "result":
                    Device.setResult(words.get(0), words.get(1), words.size() > 2 ? words.get(2) : "");
                    break;
                case "scene":
                    Device.setScene(Integer.parseInt(words.get(0)), Integer.parseInt(words.get(1)));
                    break;
                case "broadcast":
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(rest)
                            .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
                    host.settle();
                    break;
                case "station":
                    // The test fixture the phone is put in: "ois <shake px>" or "flash [<led>=<output> ...]".
                    if (words.get(0).equals("ois")) {
                        Ois.shaker(Integer.parseInt(words.get(1)));
                    } else {
                        FlashBox.enter(true);
                        for (String led : words.subList(1, words.size())) {
                            String[] pair = led.split("=");
                            FlashBox.setOutput(Integer.parseInt(pair[0]), Float.parseFloat(pair[1]));
                        }
                    }
                    break;
                case "show":
                    System.out.print(host.show());
                    System.out.print(services.overlays());
                    break;
                case "service":
                    services.start(words.get(0), Host.extras(words.subList(1, words.size())));
                    break;
                case "aging":
                    System.out.println("aging " + rest + ": " + services.aging(
                            services.bind(CameraBackgroundAgingService.class.getName()), rest));
                    host.settle();
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + verb);
            }
            services.settle();
        }
    }
}
