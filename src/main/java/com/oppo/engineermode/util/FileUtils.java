package com.oppo.engineermode.util;

import com.oppo.engineermode.camera.log.CameraLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.function.BiConsumer;

/**
 * Reads files of the camera persist partition and writes files into it. The calibration screens
 * use it when the HAL client (OppoHalClientJNI) cannot copy a file.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    public static final String PERSIST_CAMERA_DIR = "/mnt/vendor/persist/camera/";

    /**
     * Reads up to length bytes of path from offset and hands them to callback before returning,
     * with the count read; the count is -1 when the file is missing or cannot be read.
     */
    public static void readFile(String path, int offset, int length,
            BiConsumer<Integer, ArrayList<Byte>> callback) {
        ArrayList<Byte> bytes = new ArrayList<>();
        int count;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(offset);
            byte[] buffer = new byte[Math.max(0, length)];
            count = 0;
            int read;
            while (count < buffer.length && (read = file.read(buffer, count, buffer.length - count)) > 0) {
                count += read;
            }
            for (int i = 0; i < count; i++) {
                bytes.add(buffer[i]);
            }
        } catch (IOException e) {
            CameraLog.error(TAG, "readFile, " + path + ": " + e);
            count = -1;
        }
        callback.accept(count, bytes);
    }

    public static byte[] toByteArray(ArrayList<Byte> bytes) {
        byte[] result = new byte[bytes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes.get(i);
        }
        return result;
    }

    /**
     * Writes data[offset, offset + length) to PERSIST_CAMERA_DIR + relativePath, replacing the
     * file and creating its folders; a length past the end of data stops at the end. With sync the
     * data reaches the storage before this returns. Returns whether the file was written.
     */
    public static boolean writeBytes(String relativePath, byte[] data, int offset, int length,
            boolean sync) {
        File file = new File(PERSIST_CAMERA_DIR + relativePath);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            CameraLog.error(TAG, "writeBytes, cannot create " + dir);
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, offset, Math.min(length, data.length - offset));
            if (sync) {
                out.getFD().sync();
            }
            return true;
        } catch (IOException e) {
            CameraLog.error(TAG, "writeBytes, " + file + ": " + e);
            return false;
        }
    }
}
