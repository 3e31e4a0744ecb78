package com.oppo.engineermode.camera.stateverify;

import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraAccessException;

import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.host.Host;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the calibration, diagnostic and after-sale tests change on the device (persist files, the
 * camera set) and in the app's config, put back as it was after each test.
 */
public class Fixture extends ExternalResource {
    public static final String PERSIST = "/mnt/vendor/persist/camera/";
    private final Map<File, byte[]> files = new LinkedHashMap<>();
    private final List<File> dirs = new ArrayList<>();
    private final Map<String, String> config = new HashMap<>();
    private boolean camerasChanged;

    /** Writes a persist file, creating its folders. */
    public void persist(String name, byte[] data) throws IOException {
        File file = new File(PERSIST + name);
        save(file);
        for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            dirs.add(0, dir);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** Makes sure a persist file is not there. */
    public void absent(String... names) {
        for (String name : names) {
            File file = new File(PERSIST + name);
            save(file);
            file.delete();
        }
    }

    private void save(File file) {
        if (!files.containsKey(file)) {
            try {
                files.put(file, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sets a config value ("com.oplus.engineercamera.configure." is added to a short key). */
    public void config(String key, String value) {
        String full = key.startsWith("com.") ? key : "com.oplus.engineercamera.configure." + key;
        Map<String, String> map = CameraConfig.getConfigData().getConfigData();
        if (!config.containsKey(full)) {
            config.put(full, map.get(full));
        }
        map.put(full, value);
    }

    /**
     * Leaves the phone its first this many physical cameras: the other physical ones report a
     * camera type the app does not know, and the app reads its camera table again (Host.cameras).
     */
    public void physicalCameras(int count) throws Exception {
        Host.cameras(Host.physicalTypes().subList(0, count));
        camerasChanged = true;
    }

    @Override
    protected void after() {
        if (camerasChanged) {
            try {
                Host.cameras(null);
            } catch (CameraAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Map.Entry<File, byte[]> entry : files.entrySet()) {
            try {
                if (entry.getValue() == null) {
                    entry.getKey().delete();
                } else {
                    Files.write(entry.getKey().toPath(), entry.getValue());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = dirs.size() - 1; i >= 0; i--) {
            dirs.get(i).delete();
        }
        Map<String, String> map = CameraConfig.getConfigData().getConfigData();
        for (Map.Entry<String, String> entry : config.entrySet()) {
            if (entry.getValue() == null) {
                map.remove(entry.getKey());
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Lets the app's own threads run in real time until done holds (at most 10 s). */
    public static void until(Host host, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        host.settle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            host.settle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static byte[] filled(int length, int value) {
        byte[] data = new byte[length];
        java.util.Arrays.fill(data, (byte) value);
        return data;
    }
}
