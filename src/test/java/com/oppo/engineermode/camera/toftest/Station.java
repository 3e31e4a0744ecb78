package com.oppo.engineermode.camera.toftest;

import android.app.Application;
import android.content.Intent;

import com.oppo.engineermode.camera.host.Host;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The factory test station around the triple and ToF screens: the MMI server's control
 * broadcasts, and the files the station and the HAL leave on the phone.
 */
public final class Station {
    public static final String ACTION = "com.oplus.engineercamera.action.";

    private Station() {
    }

    /** A control command, as the MMI server sends it: the app's own package, no extras. */
    public static void broadcast(Host host, String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(ACTION + action).setPackage(app.getPackageName()));
        host.settle();
    }

    /** A string of the app, as the screens show it. */
    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** RAW16 little-endian samples, all of one value. */
    public static byte[] raw16(int samples, int value) {
        ByteBuffer buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }
}
