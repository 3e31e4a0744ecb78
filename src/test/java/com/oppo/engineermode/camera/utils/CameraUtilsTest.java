/*
 * Exercises the camera utilities and their helpers in Robolectric: writing and reading files under
 * the persist camera folder, and copying through BackupInfo chains and the HAL client. It also
 * packs YUV_420_888 images into I420 or NV21, reads little-endian DAC values, maps verification
 * codes to messages and encodes MMI replies big-endian. It sets product-line NV flags, sets a
 * system property through reflection and reads typed values from CameraConfig. Files go under a
 * TemporaryFolder or a persist subfolder that a finally block deletes, and the NV flags are reset
 * in a finally block so later tests start clean.
 */
package com.oppo.engineermode.camera.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.SystemProperties;

import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.mmi.parcel.PayloadEncoder;
import com.oppo.engineermode.util.EngineerManagerReflect;
import com.oppo.engineermode.util.ExternFunction;
import com.oppo.engineermode.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {
    /**
     * A fresh temporary folder for each test, removed after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps the low 8 bits of each int, so 0xff becomes -1 and 'a' becomes 97.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void persistFilesAreWrittenUnderThePersistFolderAndReadBackThroughTheBackupChain() throws Exception {
        // writeBytes takes paths relative to PERSIST_CAMERA_DIR, so "utils_test/sub/a.bin" lands
        // in dir/sub/a.bin.
        File dir = new File(FileUtils.PERSIST_CAMERA_DIR + "utils_test");
        try {
            // The slice is written, a length past the end stops there, and folders are created.
            assertTrue(FileUtils.writeBytes("utils_test/sub/a.bin", bytes(1, 2, 3, 4, 5), 1, 3, true));
            assertArrayEquals(bytes(2, 3, 4), read(new File(dir, "sub/a.bin")));
            // Length 3 of a 2-byte array writes only {7, 8}.
            assertTrue(FileUtils.writeBytes("utils_test/b.bin", bytes(7, 8), 0, 3, true));
            assertArrayEquals(bytes(7, 8), read(new File(dir, "b.bin")));

            // A missing file reports failure before readFile returns; a read stops at length.
            AtomicInteger count = new AtomicInteger(99);
            FileUtils.readFile(dir + "/missing.bin", 0, 4, (n, data) -> count.set(n));
            assertTrue(count.get() <= 0);
            ArrayList<Byte> got = new ArrayList<>();
            // Offset 1 and length 1 of the file {2, 3, 4} deliver one byte, 3.
            FileUtils.readFile(dir + "/sub/a.bin", 1, 1, (n, data) -> {
                count.set(n);
                got.addAll(data);
            });
            assertEquals(1, count.get());
            assertArrayEquals(bytes(3), FileUtils.toByteArray(got));

            // The HIDL dump falls back to the chained file when the first one reads nothing.
            File dst = tmp.newFile("dst.bin");
            File dst2 = new File(tmp.getRoot(), "dst2.bin");
            BackupInfo backup = new BackupInfo(dir + "/sub/a.bin", dst.getPath(), dst2.getPath(), 3);
            CameraUtils.dumpHalFileList(new BackupInfo[] {
                    new BackupInfo(dir + "/missing.bin", dst.getPath(), 3, backup)});
            assertArrayEquals(bytes(2, 3, 4), read(dst));
            assertArrayEquals(bytes(2, 3, 4), read(dst2));
        } finally {
            CameraUtils.deleteFile(dir);
        }
    }

    @Test
    public void halClientCopiesSucceedOnlyWhenEverySourceIsRead() throws Exception {
        // The source holds {9, 8, 7}; the first destination is in an out folder that does not
        // exist yet.
        File src = tmp.newFile("SN.bin");
        Files.write(src.toPath(), bytes(9, 8, 7));
        File dst = new File(tmp.getRoot(), "out/SN.bin");
        File dst2 = new File(tmp.getRoot(), "SN2.bin");
        OppoHalClientJNI client = OppoHalClientJNI.getInstance();

        assertTrue(CameraUtils.readFilesFromPersist(client, new BackupInfo[] {
                new BackupInfo(src.getPath(), dst.getPath(), dst2.getPath(), 3)}));
        assertArrayEquals(bytes(9, 8, 7), read(dst));
        assertArrayEquals(bytes(9, 8, 7), read(dst2));

        // A missing source after a good one fails the whole read.
        assertFalse(CameraUtils.readFilesFromPersist(client, new BackupInfo[] {
                new BackupInfo(src.getPath(), dst.getPath(), 3),
                new BackupInfo(tmp.getRoot() + "/none.bin", dst2.getPath(), 3)}));
        // Writing succeeds from an existing source and fails when the source is missing.
        assertTrue(CameraUtils.writeFileToPersist(client, src.getPath(), tmp.getRoot() + "/p/SN.bin"));
        assertFalse(CameraUtils.writeFileToPersist(client, tmp.getRoot() + "/none.bin", dst.getPath()));
    }

    /** A YUV_420_888 image whose chroma planes have a pixel stride of 2, as cameras deliver. */
    private static Image yuvImage(int width, int height, byte[] y, int yStride, byte[] u, byte[] v) {
        // The Y plane uses the given row stride with pixel stride 1; each chroma plane has a row
        // stride equal to the width and pixel stride 2.
        Image.Plane[] planes = {plane(y, yStride, 1), plane(u, width, 2), plane(v, width, 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(byte[] data, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            // ByteBuffer.wrap gives a new buffer at position 0 on each call, so repeated reads see
            // the whole plane.
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        };
    }

    @Test
    public void yuvFramesArePackedAsI420OrNv21AndTheDacCodesReadLittleEndian() {
        // 4x2 frame: Y rows padded to 6 bytes; U = 10, 11 and V = 20, 21 two bytes apart.
        byte[] y = bytes(1, 2, 3, 4, 0, 0, 5, 6, 7, 8);
        Image image = yuvImage(4, 2, y, 6, bytes(10, 0, 11), bytes(20, 0, 21));
        byte[] i420 = CameraUtils.getYuvData(image, ImageFormat.YUV_420_888);
        // I420 is Y, then every U sample (10, 11), then every V sample (20, 21), skipping the zero
        // between samples.
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21), i420);
        // NV21 is Y followed by V and U interleaved: 20, 10, 21, 11.
        byte[] nv21 = bytes(1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11);
        assertArrayEquals(nv21, CameraUtils.getYuvData(
                yuvImage(4, 2, y, 6, bytes(10, 0, 11), bytes(20, 0, 21)), ImageFormat.NV21));
        // swapUvPlanes turns the I420 buffer of a 4 × 2 frame into the NV21 layout.
        assertArrayEquals(nv21, CameraUtils.swapUvPlanes(i420, 4, 2));
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), CameraUtils.getYPlaneData(
                yuvImage(4, 2, y, 6, bytes(10, 0, 11), bytes(20, 0, 21))));
        // A format other than the two YUV layouts gives null.
        assertNull(CameraUtils.getYuvData(image, ImageFormat.JPEG));

        byte[] dac = bytes(0x78, 0x56, 0x34, 0x12, 0xff, 0xff, 0xff, 0xff);
        // Bytes 78 56 34 12 read little-endian give 0x12345678, and the four 0xff bytes give -1.
        assertEquals(0x12345678, CameraUtils.readIntAt0(dac));
        assertEquals(-1, CameraUtils.readIntAt4(dac));
        // Bytes 00 00 80 3f read little-endian are 0x3f800000, which is the IEEE 754 value 1.0f.
        assertEquals(1.0f, CameraUtils.readFloatAt(bytes(0, 0, 0x80, 0x3f), 0, 4), 0f);
    }

    @Test
    public void verificationCodesNameTheChartFault() {
        Context context = RuntimeEnvironment.getApplication();
        // Codes 0, 65 and 72 give the finished message; codes 66 to 71 give six distinct failure
        // messages, and code 68 (errors[2]) is the chart-too-near one.
        String finish = CameraUtils.getVerificationMessage(context, 0);
        assertEquals("Verification finished", finish);
        assertEquals(finish, CameraUtils.getVerificationMessage(context, 65));
        assertEquals(finish, CameraUtils.getVerificationMessage(context, 72));
        String[] errors = new String[6];
        for (int code = 66; code <= 71; code++) {
            errors[code - 66] = CameraUtils.getVerificationMessage(context, code);
            assertTrue(errors[code - 66], errors[code - 66].startsWith("Verification failed"));
        }
        assertEquals("Verification failed: chart too near", errors[2]);
        assertEquals(6, java.util.Arrays.stream(errors).distinct().count());
    }

    @Test
    public void mmiRepliesAreEncodedBigEndian() {
        Bundle response = new Bundle();
        // The verdict goes under RESPONSE as a 4-byte big-endian int, 1 for true and 0 for false;
        // the prefix text does not appear in the bytes.
        CameraUtils.sendBoolResponse(response, true, "pass: ");
        assertArrayEquals(bytes(0, 0, 0, 1), response.getByteArray("RESPONSE"));
        CameraUtils.sendBoolResponse(response, false, "pass: ");
        assertArrayEquals(bytes(0, 0, 0, 0), response.getByteArray("RESPONSE"));

        // A string is a 4-byte big-endian length followed by its characters; an empty or null
        // string gives null.
        assertArrayEquals(bytes(0, 0, 0, 2, 'a', 'b'), PayloadEncoder.encode("ab"));
        assertNull(PayloadEncoder.encode(""));
        assertNull(PayloadEncoder.encode(null));
        assertArrayEquals(bytes(1), PayloadEncoder.encode(true));
        // A boolean is one byte and a long is eight big-endian bytes, so 256 ends in 1, 0.
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 0, 1, 0), PayloadEncoder.encode(256L));
        // Arrays carry no count: ints are packed as consecutive 4-byte big-endian values, and each
        // string element has its own length prefix.
        assertArrayEquals(bytes(0, 0, 0, 1, 0xff, 0xff, 0xff, 0xfe), PayloadEncoder.encode(new int[] {1, -2}));
        assertArrayEquals(bytes(0, 0, 0, 1, 'x', 0, 0, 0, 1, 'y'), PayloadEncoder.encode(new String[] {"x", "y"}));
        try {
            PayloadEncoder.encode(1.5);
            throw new AssertionError("a double has no encoding");
        } catch (InvalidParameterException expected) {
            // expected
        }
        // The OIS record: flag byte, then four big-endian ints.
        assertArrayEquals(bytes(1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0),
                new FlagRecord((byte) 1, 2, 3).toBytes());
    }

    @Test
    public void productLineFlagsRoundTripThroughTheEngineerManager() {
        try {
            assertTrue(ExternFunction.resetProductLineTestFlag());
            // After a reset, index 127 reads as not tested.
            assertEquals(ExternFunction.NOT_TEST_NV_FLAG, ExternFunction.getProductLineTestFlag()[127]);
            assertTrue(ExternFunction.setProductLineTestFlagExtraByte(127, ExternFunction.TEST_PASS_NV_FLAG));
            // Result 3 marks a fail and 1 marks a pass; a later 2 leaves the pass at 106
            // unchanged, and index 200 is stored like any other.
            CameraUtils.saveSingleItemResult(92, 3);
            CameraUtils.saveSingleItemResult(106, 1);
            CameraUtils.saveSingleItemResult(106, 2); // neither pass nor fail: kept
            CameraUtils.saveSingleItemResult(200, 3);
            byte[] flags = ExternFunction.getProductLineTestFlag();
            assertEquals(ExternFunction.TEST_PASS_NV_FLAG, flags[127]);
            assertEquals(ExternFunction.TEST_FAIL_NV_FLAG, flags[92]);
            assertEquals(ExternFunction.TEST_PASS_NV_FLAG, flags[106]);
            assertEquals(ExternFunction.TEST_FAIL_NV_FLAG, flags[200]);
            // An index that no call touched stays not tested.
            assertEquals(ExternFunction.NOT_TEST_NV_FLAG, flags[91]);
            // A negative index is refused.
            assertFalse(ExternFunction.setProductLineTestFlagExtraByte(-1, ExternFunction.TEST_PASS_NV_FLAG));

            assertTrue(ExternFunction.resetProductLineTestFlag());
            assertEquals(ExternFunction.NOT_TEST_NV_FLAG, ExternFunction.getProductLineTestFlag()[127]);
        } finally {
            ExternFunction.resetProductLineTestFlag();
        }
        // The property set through reflection can be read back through SystemProperties.
        EngineerManagerReflect.setSystemProperty("sys.flash.calibrate", "0");
        assertEquals("0", SystemProperties.get("sys.flash.calibrate"));
    }

    @Test
    public void configValuesAreReadByType() {
        // The config must be loaded before any getter is called.
        CameraConfig.init();
        assertEquals(new android.util.Size(4624, 3472),
                CameraConfig.getSize("com.oplus.engineercamera.configure.ae.sync.rear_2nd.size"));
        assertEquals(new Rect(143, 320, 943, 1120),
                CameraConfig.getRect("com.oplus.engineercamera.configure.aftersale.chart.size.array"));
        assertArrayEquals(new int[] {10350, 16300, 6650, 12600},
                CameraConfig.getIntArray("com.oplus.engineercamera.configure.ois.vibrate.calibrate.gain.range"));
        assertEquals(0.7f, CameraConfig.getFloat("com.oplus.engineercamera.configure.laser.focus.xtalk.rate", 0f), 0f);
        assertEquals(3000, CameraConfig.getInt("com.oplus.engineercamera.configure.triple.calibrate.aftersale.focus.lens"));
        assertTrue(CameraConfig.getBoolean("com.oplus.engineercamera.configure.dump.hal.file.in.app.support"));
        // With this config the physical camera check reports false.
        assertFalse(CameraUtils.isPhysicalCameraSupported());
        // Unknown keys give each getter's empty value.
        String none = "com.oplus.engineercamera.configure.none";
        // Unknown keys give -1, false, a 0 × 0 size, an empty Rect, a null array, or the caller's
        // default for a float.
        assertEquals(-1, CameraConfig.getInt(none));
        assertFalse(CameraConfig.getBoolean(none));
        assertEquals(new android.util.Size(0, 0), CameraConfig.getSize(none));
        assertEquals(new Rect(), CameraConfig.getRect(none));
        assertNull(CameraConfig.getIntArray(none));
        assertEquals(2.5f, CameraConfig.getFloat(none, 2.5f), 0f);
    }
}
