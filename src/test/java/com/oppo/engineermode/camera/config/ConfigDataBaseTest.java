/*
 * Checks how ConfigDataBase builds its key map: defaults are loaded first, then a project file
 * named engineer_camera_config is parsed. The test writes two such files, one in primaryConfigDir
 * and one under /sdcard/engineer_camera_config. It expects the sdcard file to win outright, with
 * unknown tags and entries that lack a VendorTag left out. Once the sdcard file is deleted, the
 * product file's values should apply.
 */
package com.oppo.engineermode.camera.config;

import static org.junit.Assert.assertEquals;

import com.oppo.engineermode.camera.utils.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ConfigDataBaseTest {
    private static final String RAW12 = "com.oplus.engineercamera.configure.platform.use.raw12";
    private static final String OIS = "com.oplus.engineercamera.configure.ois.new.support";

    private static HashMap<String, String> load() {
        // Uses a fresh instance per call, and loadDefaults runs before parseProjectConfig so
        // parsed values overwrite defaults.
        ConfigDataBase config = new ConfigDataBase();
        config.loadDefaults();
        config.parseProjectConfig();
        return config.getConfigData();
    }

    /** Writes the config file into dir and returns the topmost folder it had to create, or null. */
    private static File write(String dir, String json) throws Exception {
        File created = null;
        // Walks up from dir while each path is missing, keeping the last one, which is the topmost
        // folder mkdirs will create. For example, with /a present and dir /a/b/c, it returns /a/b;
        // if dir already exists, the loop never runs and null is returned.
        for (File f = new File(dir); !f.exists(); f = f.getParentFile()) {
            created = f;
        }
        new File(dir).mkdirs();
        Files.write(new File(dir, "engineer_camera_config").toPath(), json.getBytes());
        return created;
    }

    @Test
    public void theFirstConfigFileFoundOverridesOnlyKnownKeys() throws Exception {
        File local = null;
        File product = null;
        try {
            // OIS is given as the JSON number 1 here; the map is still expected to hold the string
            // "1" once this file is read.
            product = write(ConfigDataBase.primaryConfigDir, "[{\"VendorTag\": \"" + RAW12 + "\", \"Value\": \"1\"},"
                    + "{\"VendorTag\": \"" + OIS + "\", \"Value\": 1}]");
            local = write("/sdcard/engineer_camera_config", "[{\"VendorTag\": \"" + RAW12 + "\", \"Value\": \"2\"},"
                    + "{\"VendorTag\": \"com.example.unknown\", \"Value\": \"7\"}, {\"Value\": \"3\"}]");
            HashMap<String, String> map = load();
            assertEquals("2", map.get(RAW12));
            assertEquals("0", map.get(OIS)); // the product file is not merged in
            assertEquals(false, map.containsKey("com.example.unknown"));

            new File("/sdcard/engineer_camera_config/engineer_camera_config").delete();
            map = load();
            assertEquals("1", map.get(RAW12));
            assertEquals("1", map.get(OIS));
        } finally {
            new File("/sdcard/engineer_camera_config/engineer_camera_config").delete();
            new File(ConfigDataBase.primaryConfigDir, "engineer_camera_config").delete();
            for (File created : new File[] {local, product}) {
                if (created != null) {
                    CameraUtils.deleteFile(created);
                }
            }
        }
    }
}
