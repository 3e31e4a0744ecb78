/*
 * Static helpers for camera test tooling. They snap device orientation and work out sensor output
 * rotation, pick capture, preview and video sizes, and convert image data: YUV planes from
 * android.media.Image, 16-bit raw samples to gray, 8-bit gray to BMP, and bitmaps to JPEG. They
 * also move bytes between files, assets, content URIs and the MediaStore. The only shared state is
 * the set of storage directory strings built once at class load, which the path builders append
 * file names to. HAL file dumps run as a chain: dumpHalFiles hands the array to a background task,
 * dumpHalFileList walks it, and dumpHalFile reads each source and writes it through saveToFile,
 * falling back to the entry's backup when a read fails. Test verdicts go out through
 * sendPictureResult or sendVideoResult, which read a config state, test a two-bit field with
 * checkBitField and write a 1 or 0 payload via sendBoolResponse.
 */
package com.oppo.engineermode.camera.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.View;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.feature.BaseFeatureOptions;
import com.oppo.engineermode.mmi.parcel.PayloadEncoder;
import com.oppo.engineermode.util.ExternFunction;
import com.oppo.engineermode.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class CameraUtils {
    private static final String TAG = "Util";

    /**
     * The three directory strings are computed once, when the class loads, from the external
     * storage root. Each ends in a separator, so callers append bare file names to them.
     */
    public static final String externalStorageDir = Environment
        .getExternalStorageDirectory().getAbsolutePath() + File.separator;
    public static final String whiteboardDir = Environment
        .getExternalStorageDirectory().getAbsolutePath() + File.separator + "whiteboard" + File.separator;
    public static final String dcimCameraDir = Environment
        .getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/";
    private static int defaultPreviewHeight = 480;

    /**
     * Applies hysteresis: a new reading replaces the last snapped angle only when the shortest arc
     * between them is at least 65 degrees, so small wobbles near a boundary do not flip the
     * result. With no previous value (ORIENTATION_UNKNOWN) the reading always snaps.
     */
    public static int snapOrientation(int orientation, int lastOrientation) {
        boolean needSnap = true;
        if (lastOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            final int diff = Math.abs(orientation - lastOrientation);
            // Math.min(diff, 360 - diff) takes the short way round the circle, so 350 against 10
            // counts as 20 degrees, not 340.
            needSnap = Math.min(diff, 360 - diff) >= 65;
        }
        if (!needSnap) {
            return lastOrientation;
        }
        // Adding 30 before the integer division moves each snap boundary 30 degrees below its
        // right angle, so readings 60 to 149 snap to 90. For example, 160 after a last value of 90
        // is a 70-degree move, so it snaps: (160 + 30) / 90 * 90 = 180. A reading of 340 gives
        // 360, which the modulo folds back to 0.
        return ((orientation + 30) / 90 * 90) % 360;
    }
    /**
     * Returns -1 for a null resolver or a null or empty path, otherwise the row count from
     * ContentResolver.delete. The pattern wraps the path in % on both sides, so any image row
     * whose DATA merely contains filePath is removed: "a.jpg" also matches "/x/ba.jpg". A % or _
     * inside filePath acts as an SQL wildcard.
     */
    public static int deleteImagesByPath(ContentResolver resolver, String filePath) {
        if (resolver == null ||
                filePath == null || filePath.isEmpty()) {
            return -1;
        }
        return resolver.delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.DATA + " LIKE ?", new String[] {"%" + filePath + "%"});
    }
    /**
     * Width in pixels from the current display metrics, which follow the current configuration, so
     * it changes with rotation. Returns -1 for a null context.
     */
    public static int getScreenWidth(Context context) {
        if (context == null) {
            return -1;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }
    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast: density 2.75 and 10 dp give
     * 27.5 + 0.5 = 28. Unlike getScreenWidth, a null context throws here.
     */
    public static int dpToPx(Context context,int dp){
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp*density + 0.5f);
    }

    /**
     * Get camera output rotation.
     */
    public static int getOutputOrientation(Context context, String cameraId, int orientation) {
        // Front lenses subtract the device angle from the sensor mount angle and back lenses add
        // it. Sensor 270 with orientation 90 gives (270 - 90 + 360) % 360 = 180 for a front lens;
        // sensor 90 with orientation 90 gives 180 for a back lens. An unknown orientation returns
        // the raw sensor orientation, and missing characteristics leave the result at 0. cameraId
        // must parse as a decimal integer, or Integer.parseInt throws NumberFormatException.
        int rotation = 0;
        CameraCharacteristics characteristics = Camera2Characteristics.getCharacteristics(Integer.parseInt(cameraId));
        if (characteristics != null) {
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                if (characteristics.get(CameraCharacteristics.LENS_FACING)
                        == CameraCharacteristics.LENS_FACING_FRONT) {
                    rotation = (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
                            - orientation + 360) % 360;
                } else {
                    rotation = (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
                            + orientation) % 360;
                }
            } else {
                rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            }
        }
        CameraLog.debug(TAG, "getOutputOrientation, cameraId: " + cameraId
                + ", orientation: " + orientation + ", rotation: " + rotation);
        return rotation;
    }

    /**
     * Writes an 8-bit paletted BMP: the 54-byte header, a 1024-byte palette, the data exactly as
     * given, then two zero trailing bytes. Returns -1 for null data or path, -2 for a negative
     * dimension, and 0 otherwise, including when opening or writing the file throws, because those
     * exceptions are only printed. Since data is written unchanged, its rows must already be in
     * BMP row order with whatever row padding that format requires.
     */
    public static int saveBmpFile(byte[] data, int width, int height, String filepath) {
        byte biBuf[] = {
            0x42, // 0 0 B
            0x4D, // 1 1 M
            0x30, // 2 2 file size
            0x0C, // 3 3 file size
            0x01, // 4 4 file size
            0, // 5 5 file size
            0, // 6 6
            0, // 7 7
            0, // 8 8 reserved
            0, // 9 9
            0x36, // 10 A bitmap offset (54 + 256 * 4)
            0x04, // 11 B
            0, // 12 C
            0, // 13 D
            0x28, // 14 E info header size 40
            0, // 15 F
            0, // 16 10
            0, // 17 11
            (byte) 0xF5, // 18 12 width
            0, // 19 13
            0, // 20 14
            0, // 21 15
            0x46, // 22 16 height
            0, // 23 17
            0, // 24 18
            0, // 25 19
            0x01, // 26 1A planes
            0, // 27 1B
            0x08, // 28 1C bits per pixel
            0, // 29 1D
            0, // 30 1E uncompressed
            0, // 31 1F
            0, // 32 20
            0, // 33 21
            (byte) 0xF8, // 34 22 data size
            0x0B, // 35 23
            0x01, // 36 24
            0, // 37 25
            0x12, // 38 26 size of pixel x
            0x0B, // 39 27
            0, // 40 28
            0, // 41 29
            0x12, // 42 2A size of pixel y
            0x0B, // 43 2B
            0, // 44 2C
            0, // 45 2D
            0, // 46 2E
            0, // 47 2F
            0, // 48 30
            0, // 49 31
            0, // 50 32
            0, // 51 33
            0, // 52 34
            0, // 53 35
        };
        byte[] colortable = new byte[1024];
        for (int i = 0; i < colortable.length; i++) {
            colortable[i] = 0;
        }
        byte[] preference = new byte[2];
        preference[0] = 0;
        preference[1] = 0;
        FileOutputStream fos = null;

        if (data == null || filepath == null) {
            return -1;
        }
        if (width < 0 || height < 0) {
            return -2;
        }
        // bitmap file size = bitmap offset + image size + 2 trailing bytes
        // image size = width * height, one byte per pixel
        int file = 54 + 1024 + width * height + 2;
        // For 640 by 480, file = 54 + 1024 + 307200 + 2 = 308280, stored little-endian in bytes 2
        // to 5. Width and height go into bytes 18 to 21 and 22 to 25 the same way, overwriting the
        // header's preset values. width * height is computed in int, so very large images
        // overflow.
        biBuf[2] = (byte) (file & 0xFF);
        biBuf[3] = (byte) ((file >> 8) & 0xFF);
        biBuf[4] = (byte) ((file >> 16) & 0xFF);
        biBuf[5] = (byte) ((file >> 24) & 0xFF);
        biBuf[18] = (byte) (width & 0xFF);
        biBuf[19] = (byte) ((width >> 8) & 0xFF);
        biBuf[20] = (byte) ((width >> 16) & 0xFF);
        biBuf[21] = (byte) ((width >> 24) & 0xFF);
        biBuf[22] = (byte) (height & 0xFF);
        biBuf[23] = (byte) ((height >> 8) & 0xFF);
        biBuf[24] = (byte) ((height >> 16) & 0xFF);
        biBuf[25] = (byte) ((height >> 24) & 0xFF);
        // Subtracting the header and palette leaves width * height + 2, so the image size field in
        // bytes 34 to 37 also counts the two trailing bytes; for 640 by 480 it holds 307202.
        file -= 54 + 1024;
        biBuf[34] = (byte) (file & 0xFF);
        biBuf[35] = (byte) ((file >> 8) & 0xFF);
        biBuf[36] = (byte) ((file >> 16) & 0xFF);
        biBuf[37] = (byte) ((file >> 24) & 0xFF);

        // The loop fills each 4-byte palette entry with equal blue, green and red and a zero
        // fourth byte, so pixel value n shows as gray level n. value is a byte and wraps from 127
        // to -128, but its bit pattern still runs from 0x00 to 0xFF.
        int x = 0;
        byte value = 0;
        // bitmap palette, 256 gray levels
        for (int i = 0; i < 1024; i += 4) {
            colortable[x++] = value;
            colortable[x++] = value;
            colortable[x++] = value;
            colortable[x++] = 0;
            value++;
        }

        // The write order must stay header, palette, pixels, trailer, because the header's offset
        // field tells readers the pixels start right after the palette.
        try {
            fos = new FileOutputStream(filepath);
            fos.write(biBuf);
            fos.write(colortable);
            fos.write(data);
            fos.write(preference);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }
    /**
     * Builds MediaStore columns for a file path. Width and height are added only when positive,
     * and orientation only when zero or more, so callers pass 0 or -1 to leave a column out.
     * DATE_ADDED gets System.currentTimeMillis().
     */
    public static ContentValues buildMediaValues(
            String path, int width, int height, int degree) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        if (width > 0) {
            values.put(MediaStore.MediaColumns.WIDTH, width);
        }
        if (height > 0) {
            values.put(MediaStore.MediaColumns.HEIGHT, height);
        }
        if (degree >= 0) {
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, degree);
        }
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
        return values;
    }
    /**
     * Mirroring goes into the Matrix before rotation, so the horizontal flip happens in source
     * coordinates. b comes back unchanged when it is null or there is nothing to do. Otherwise the
     * input is recycled and a new bitmap is returned, so callers must not use the old reference
     * afterwards.
     */
    public static Bitmap rotateAndMirror(
            Bitmap b, int degrees, boolean mirror) {
        if ((degrees != 0 || mirror) && b != null) {
            Matrix m = new Matrix();
            // Mirror first.
            // post scale with negative value will mirror it.
            if (mirror) {
                m.postScale(-1, 1);
                // When mirroring, degrees is folded into the range -359 to 359 and must then be 0,
                // 90, 180 or 270; anything else throws IllegalArgumentException. For example, 45
                // throws, and -450 becomes -90, which also throws. Without mirroring, any angle
                // goes to postRotate unchecked.
                degrees = (degrees + 360) % 360;
                int offset;
                if (degrees == 0 || degrees == 180) {
                    offset = b.getWidth();
                } else if (degrees == 90 || degrees == 270) {
                    offset = b.getHeight();
                } else {
                    throw new IllegalArgumentException("Invalid degrees: " + degrees);
                }
                // post translate after mirror.
                m.postTranslate(offset, 0);
            }
            if (degrees != 0) {
                // Rotates about the bitmap centre; Bitmap.createBitmap then sizes its output to
                // the bounds of the transformed rectangle.
                m.postRotate(degrees, (float) b.getWidth() / 2, (float) b
                        .getHeight() / 2);
            }
            // If the new bitmap cannot be allocated, the OutOfMemoryError is caught and the
            // original, unrecycled bitmap is returned.
            try {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b
                        .getHeight(), m, true);
                // createBitmap can return the same object when the transform changes nothing;
                // recycling only when b2 differs keeps the returned bitmap usable.
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {

            }
        }
        return b;
    }
    /**
     * Returns null for an empty array or when BitmapFactory cannot decode the bytes; a null array
     * throws NullPointerException at the length check.
     */
    public static Bitmap decodeBitmap(byte[] jpegData) {
        if (jpegData.length != 0) {
            return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        }
        return null;
    }
    /**
     * Each pixel is two bytes, low byte first, stored row by row, so rawData needs at least width
     * * height * 2 bytes.
     */
    public static Bitmap rawToGrayBitmap(byte[] rawData,int width,int height){
        int pixels[] = new int[width*height];
        byte tmpData[];
        int grayData;
        int i,j;
        float k = 0.255f;
        float tmpGray;
        int maxValue=0;

        for(i = 0; i<height; i++){
            for(j = 0; j<width; j++){
                tmpData=new byte[2];
                tmpData[0]=rawData[(i*width+j)*2+0];
                tmpData[1]=rawData[(i*width+j)*2+1];
                int v = ((int)(tmpData[0]&0xff)<<0)|(((int)(tmpData[1]&0xff)<<8)&0xffff);
                maxValue = Math.max(maxValue,v);
            }
        }

        // Each 16-bit sample is scaled by 0.255 and clamped to 0 to 255, so values of 1000 and
        // above come out white: 500 gives 127.5, truncated to 127, while 4000 gives 1020, clamped
        // to 255. The gray level is copied into red, green and blue with full alpha.
        for(i = 0; i<height; i++){
            for(j = 0; j<width; j++){
                tmpData=new byte[2];
                tmpData[0]=rawData[(i*width+j)*2+0];
                tmpData[1]=rawData[(i*width+j)*2+1];
                int v = ((int)(tmpData[0]&0xff)<<0)|(((int)(tmpData[1]&0xff)<<8)&0xffff);
                tmpGray=(float)v*k;

                tmpGray = Math.max(tmpGray,0);
                tmpGray = Math.min(tmpGray,255);
                grayData = (int)tmpGray;
                pixels[i*width+j] = 0xff000000 | grayData<<16 | grayData<<8 | grayData;
            }
        }
        Bitmap grayImgBitmap = Bitmap.createBitmap(pixels,width,height, Bitmap.Config.ARGB_8888);
        return grayImgBitmap;
    }
    /**
     * RELATIVE_PATH is written into the caller's ContentValues before the insert, so that object
     * carries the key afterwards. A null resolver, or null or empty values, returns null without
     * inserting; otherwise the result of inserting into the external images table is returned.
     */
    public static Uri insertImage(ContentResolver resolver, ContentValues values, String dirPath) {
        if (resolver == null || values == null || values.size() == 0) {
            return null;
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirPath);
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    /**
     * Keeps every size whose width divided by height is within 0.01 of aspectRatio and returns the
     * widest. For 4:3 (1.333) with choices 4000x3000, 1920x1080 and 3264x2448, the first and third
     * match and 4000x3000 is returned. On equal widths the earliest wins. With no match the first
     * entry is returned, and an empty list throws IndexOutOfBoundsException.
     */
    public static Size chooseOptimalCaptureSize(List<Size> choices, float aspectRatio) {
        CameraLog.debug(TAG, "chooseOptimalCaptureSize, ratio: " + aspectRatio);
        List<Size> optimalSizes = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("chooseOptimalCaptureSize, support Size:");
        for (Size option : choices) {
            sb.append(" ").append(option.getWidth()).append('x').append(option.getHeight());
            float supportRatio = (float) option.getWidth() / option.getHeight();
            if (Math.abs(supportRatio - aspectRatio) < 0.01f) {
                optimalSizes.add(option);
            }
        }
        CameraLog.debug(TAG, sb.toString());
        if (optimalSizes.size() == 0) {
            return choices.get(0);
        }
        Size maxWidthSize = optimalSizes.get(0);
        for (Size size : optimalSizes) {
            if (maxWidthSize.getWidth() < size.getWidth()) {
                maxWidthSize = size;
            }
        }
        return maxWidthSize;
    }
    /**
     * targetRatio uses previewSize inverted (height over width) and is compared with each choice's
     * width over height, so a preview 1080 wide and 1920 high matches landscape 1920x1080 choices.
     * Among matching sizes, the one whose height is nearest the screen width wins. On an equal
     * distance, a height above the screen width replaces one below it. previewSize and screenSize
     * must be non-null.
     */
    public static Size chooseOpticalVideoSize(
            Size[] choices, Size previewSize, Size screenSize) {
        if (choices == null) {
            CameraLog.debug(TAG, "chooseOpticalVideoSize, choices is null, so return");
            return null;
        }
        float targetRatio = (float) previewSize.getHeight() / previewSize.getWidth();
        Size optimalSize = null;
        int minDiff = Integer.MAX_VALUE;
        int screenWidth = screenSize.getWidth();
        StringBuilder sb = new StringBuilder();
        sb.append("chooseOpticalVideoSize, support Size:");
        for (Size size : choices) {
            sb.append(" ").append(size.getWidth()).append('x').append(size.getHeight());
            if (Math.abs((double) size.getWidth() / size.getHeight() - targetRatio) > 0.01f) {
                continue;
            }
            int widthDiff = Math.abs(size.getHeight() - screenWidth);
            if (widthDiff < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - screenWidth);
            } else if (widthDiff == minDiff && size.getHeight() > screenWidth) {
                optimalSize = size;
            }
        }
        CameraLog.debug(TAG, sb.toString());
        // When no size matched the ratio, the ratio is ignored and the height nearest the screen
        // width wins, the first one on ties. An empty array leaves the result null.
        if (optimalSize == null) {
            minDiff = Integer.MAX_VALUE;
            for (Size option : choices) {
                if (Math.abs(option.getHeight() - screenWidth) < minDiff) {
                    optimalSize = option;
                    minDiff = Math.abs(option.getHeight() - screenWidth);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Creates DCIM/Camera under external storage on first use and logs the mkdirs result. The path
     * comes back with a trailing separator even if creation failed. java.io.File drops the
     * constant's trailing slash, which is why the separator is appended again.
     */
    public static String getCaptureDirPath() {
        File dirPath = new File(dcimCameraDir);
        if (!dirPath.exists()) {
            boolean result = dirPath.mkdirs();
            CameraLog.error(TAG, "getCaptureDirPath, result: " + result);
        }
        return dirPath.getPath() + File.separatorChar;
    }

    /**
     * Maps a camera id and flash mode to a fixed file name in the whiteboard directory. "off"
     * distinguishes six cameras and "on" only the main rear one; any other mode, null included,
     * and any unmatched id get the unidentified name. Ids are compared in order, so if two getters
     * return the same id the earlier branch wins.
     */
    public static String getWhiteboardImagePath(int cameraId, String flashMode) {
        String whiteboardImagePath;
        if ("off".equals(flashMode)) {
            if (cameraId == Camera2Characteristics.getMainRearCameraId()) {
                whiteboardImagePath = whiteboardDir + "first_rear_camera_whiteboard.jpg";
            } else if (cameraId == Camera2Characteristics.getFirstFrontCameraId()) {
                whiteboardImagePath = whiteboardDir + "first_front_camera_whiteboard.jpg";
            } else if (cameraId == Camera2Characteristics.getSecondRearCameraId()) {
                whiteboardImagePath = whiteboardDir + "second_rear_camera_whiteboard.jpg";
            } else if (cameraId == Camera2Characteristics.getThirdRearCameraId()) {
                whiteboardImagePath = whiteboardDir + "third_rear_camera_whiteboard.jpg";
            } else if (cameraId == Camera2Characteristics.getFourthRearCameraId()) {
                whiteboardImagePath = whiteboardDir + "fourth_rear_camera_whiteboard.jpg";
            } else if (cameraId == Camera2Characteristics.getSecondFrontCameraId()) {
                whiteboardImagePath = whiteboardDir + "second_front_camera_whiteboard.jpg";
            } else {
                whiteboardImagePath = whiteboardDir + "unidentified_camera_whiteboard.jpg";
            }
        } else if ("on".equals(flashMode)) {
            if (cameraId == Camera2Characteristics.getMainRearCameraId()) {
                whiteboardImagePath = whiteboardDir + "first_rear_camera_whiteboard_flash_on.jpg";
            } else {
                whiteboardImagePath = whiteboardDir + "unidentified_camera_whiteboard.jpg";
            }
        } else {
            whiteboardImagePath = whiteboardDir + "unidentified_camera_whiteboard.jpg";
        }

        return whiteboardImagePath;
    }

    /**
     * The file is named after the current local time to the second and placed in the capture
     * directory, so two calls within the same second with the same suffix return the same path. A
     * fresh SimpleDateFormat per call means no formatter instance is shared between threads.
     */
    public static String getAgingFilePath(String suffix) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String result = df.format(System.currentTimeMillis());
        return getCaptureDirPath() + "Eng_Aging_" + result + suffix;
    }

    /**
     * The destination takes the asset's own name: the asset at from/to is copied to desPath/to.
     */
    public static void copyAssetFile(Context context, String from, String to, String desPath) {
        copyAssetToDir(context, from, to, desPath, to);
    }

    /**
     * Opens the asset fromDir/fromName, deletes any existing desPath/toName, then copies in 1 KB
     * chunks. Every exception, including a missing asset or an unwritable destination, is printed
     * and not thrown, so callers get no failure signal. A failure partway through leaves a partial
     * file.
     */
    public static void copyAssetToDir(Context context, String fromDir, String fromName, String desPath, String toName) {
        InputStream myInput = null;
        FileOutputStream myOutput = null;
        try {
            myInput = context.getAssets().open(fromDir + File.separator + fromName);
            byte[] buffer = new byte[1024];
            int length;
            File arLibFile = new File(desPath + File.separator + toName);
            if (arLibFile.exists()) {
                arLibFile.delete();
            }
            arLibFile.createNewFile();
            myOutput = new FileOutputStream(arLibFile);
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            if (null != myInput) {
                myInput.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != myOutput) {
                    myOutput.flush();
                    myOutput.close();
                }
                if (null != myInput) {
                    myInput.close();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Reads the verification state from config, converts it with getCameraEepromState, and reports
     * whether the two-bit field at position id holds exactly 1 (see checkBitField). tag only
     * prefixes the log line.
     */
    public static void sendPictureResult(Bundle response, int id, String tag) {
        int state = CameraConfig.getInt("com.oplus.engineercamera.configure.state.verify.result.camera.type");
        int cameraType = Camera2Characteristics.getCameraEepromState(state);
        CameraUtils.sendBoolResponse(response, CameraUtils.checkBitField(cameraType, id), tag);
    }

    /**
     * The encoded 1 or 0 is stored under the key "RESPONSE", replacing any earlier value in the
     * Bundle.
     */
    public static void sendBoolResponse(Bundle response, boolean result, String tag) {
        int value = result ? 1 : 0;
        response.putByteArray("RESPONSE", PayloadEncoder.encode(value));
        CameraLog.debug(TAG, tag + value);
    }

    /**
     * Animates scaleX and scaleY through the same keyframes over one duration and starts them
     * together; values 1f, 1.2f, 1f pulse the view up and back. Like any ValueAnimator start, this
     * needs a thread with a Looper.
     */
    public static void animateScale(View animationView, int duration, float... values) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(animationView, "scaleX", values);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(animationView, "scaleY", values);
        animatorSet.play(scaleX).with(scaleY);
        animatorSet.start();
    }

    /**
     * Existing destination files are deleted before the source is read, so a failed read leaves no
     * stale copy behind. FileUtils.readFile passes a status and a byte list to the callback. A
     * positive status turns the list into an array and writes it to dstPath and, when set, to
     * dstPath2. Otherwise, if the entry has a backupModel, the same procedure runs on that backup,
     * so a chain of backups is tried in turn until one reads or the chain ends.
     */
    public static void dumpHalFile(final BackupInfo dumpFileInfoModel) {
        CameraLog.info(TAG, "dumpHalFile, dumpFileInfoModel: " + dumpFileInfoModel);
        // delete stale destination files first
        File dstFile = new File(dumpFileInfoModel.dstPath);
        if (dstFile.exists() && dstFile.isFile()) {
            boolean deleted = dstFile.delete();
            CameraLog.info(TAG, "dumpHalFile, delete file success: "
                    + deleted + ", mDstPath: " + dumpFileInfoModel.dstPath);
        }
        if (!TextUtils.isEmpty(dumpFileInfoModel.dstPath2)) {
            dstFile = new File(dumpFileInfoModel.dstPath2);
            if (dstFile.exists() && dstFile.isFile()) {
                boolean deleted = dstFile.delete();
                CameraLog.info(TAG, "dumpHalFile, delete file success: "
                        + deleted + ", mDstPath2: " + dumpFileInfoModel.dstPath2);
            }
        }

        FileUtils.readFile(dumpFileInfoModel.srcPath,
                0, dumpFileInfoModel.fileLength,
                new BiConsumer<Integer, ArrayList<Byte>>() {
                    @Override
                    public void accept(Integer result, ArrayList<Byte> buffer) {
                        byte[] contentBuf = null;
                        if (result > 0) {
                            contentBuf = FileUtils.toByteArray(buffer);
                        }
                        CameraLog.info(TAG, "dumpHalFile, accept callback ret: " + result + ", contentLength: "
                            + (contentBuf == null ? "is null" : contentBuf.length) + ", model: " + dumpFileInfoModel);
                        if (contentBuf != null) {
                            saveToFile(contentBuf, dumpFileInfoModel.dstPath);
                            if (!TextUtils.isEmpty(dumpFileInfoModel.dstPath2)) {
                                saveToFile(contentBuf, dumpFileInfoModel.dstPath2);
                            }
                        } else if (dumpFileInfoModel.backupModel != null) {
                            dumpHalFile(dumpFileInfoModel.backupModel);
                        }
                    }
                });
    }

    /**
     * Removes the file, or the whole directory tree including its root.
     */
    public static void deleteFile(File file) {
        deleteRecursively(file, true);
    }

    /**
     * Directories are emptied depth first, and the directory itself is removed only when
     * includeSelf is true. A plain file is deleted whatever includeSelf says, and a missing path
     * is left alone. When listFiles returns null the error is logged, and the directory's own
     * delete is still attempted if includeSelf is true. The results of File.delete are not
     * checked.
     */
    public static void deleteRecursively(File file, boolean includeSelf) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int index = 0; index < files.length; ++index) {
                    deleteRecursively(files[index], true);
                }
            } else {
                CameraLog.error(TAG, "deleteFile, files is null");
            }
            if (!includeSelf) {
                return;
            }
        } else if (!file.exists()) {
            return;
        }

        file.delete();
    }

    /**
     * Returns quietly when sourcePath does not exist. An existing destination goes to File.delete,
     * which only removes a file or an empty directory, and mkdirs then recreates it. So files
     * already in a non-empty destination stay, and files with the same name are overwritten.
     */
    public static void copyDirectory(String sourcePath, String newPath) {
        try {
            File fromDir = new File(sourcePath);
            if (!fromDir.exists()) {
                CameraLog.info(TAG, "fileList is not exist:" + sourcePath);
                return;
            }
            File toDir = new File(newPath);
            if (toDir.exists()) {
                toDir.delete();
            }
            toDir.mkdirs();

            String[] file = fromDir.list();
            File temp = null;
            // Files are copied in 64 KB chunks and subdirectories by a recursive call. A file that
            // fails to copy is printed and the loop moves on to the next entry.
            for (int i = 0; i < file.length; i++) {
                if (sourcePath.endsWith(File.separator)) {
                    temp = new File(sourcePath + file[i]);
                } else {
                    temp = new File(sourcePath + File.separator + file[i]);
                }

                if (temp.isFile()) {
                    FileInputStream input = null;
                    FileOutputStream output = null;
                    try {
                        input = new FileInputStream(temp);
                        output = new FileOutputStream(newPath + "/" + (temp.getName()));
                        byte[] data = new byte[64 * 1024];
                        int len;
                        while ((len = input.read(data)) != -1) {
                            output.write(data, 0, len);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (input !=null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (output != null) {
                            try {
                                output.flush();
                                output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (temp.isDirectory()) {
                    String subDirFrom = sourcePath + "/" + file[i];
                    String subDirTo = newPath + "/" + file[i];
                    copyDirectory(subDirFrom, subDirTo);
                }
            }
        } catch (RuntimeException e) {
            // RuntimeExceptions, such as a NullPointerException from list() when sourcePath is not
            // a directory, reach the caller; any other exception only prints "copy error".
            throw e;
        } catch (Exception e) {
            System.out.println("copy error");
        }
    }

    /**
     * platformDir is concatenated directly, so it must end with a separator. Both the pass and
     * fail marker files are deleted first, so after a successful call only the marker matching
     * pass exists. A createNewFile failure is logged or printed, never thrown.
     */
    public static void createResultFile(String platformDir, boolean pass) {
        File failFile = new File(platformDir + "eeprompass.txt");
        if (failFile.exists()) {
            CameraLog.info(TAG, "createResultFile, delete file eeprompass.txt");
            failFile.delete();
        }
        failFile = new File(platformDir + "eepromfail.txt");
        if (failFile.exists()) {
            CameraLog.info(TAG, "createResultFile, delete file eepromfail.txt");
            failFile.delete();
        }

        CameraLog.info(TAG, "createResultFile, create file is " + pass);
        String str = pass ? platformDir + "eeprompass.txt" : platformDir + "eepromfail.txt";
        try {
            File file = new File(str);
            file.createNewFile();
            if (!file.exists()) {
                CameraLog.info(TAG, "createResultFile, create file failed: " + str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or truncates the file at path and writes all the bytes. Open and write errors are
     * printed, not thrown, so the caller cannot tell whether the file was written.
     */
    public static void writeBytesToFile(String path, byte[] bytes) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            fileOutputStream.write(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * The finish line is logged from the finally block, so it appears even when opening or writing
     * failed.
     */
    public static void dumpPreview(byte[] rawData, String filePath) {
        CameraLog.debug(TAG, "dumpPreview, filePath: " + filePath);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(filePath);
            fileOutputStream.write(rawData);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            CameraLog.debug(TAG, "dumpPreview, finish filePath: " + filePath);
        }
    }

    /**
     * Hands dumpHalFileList to BackgroundExecutor.execute with the array captured by reference,
     * not copied.
     */
    public static void dumpHalFiles(final BackupInfo[] dumpFileInfoModels) {
        // Returns at once. The entries are processed later, one after another, on the executor's
        // thread, so the files may not exist yet when this returns.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dumpHalFileList(dumpFileInfoModels);
            }
        });
    }

    /**
     * Returns false for the nine listed ids and true for every other int, negatives included.
     */
    public static boolean isValidId(int id) {
        switch (id) {
            case 4:
            case 5:
            case 9:
            case 12:
            case 10:
            case 8:
            case 11:
            case 15:
            case 16:
                return false;
        }
        return true;
    }

    /**
     * True only when the URI opens for reading and its descriptor closes without an IOException. A
     * missing target makes openFileDescriptor throw FileNotFoundException, an IOException, which
     * gives false. The descriptor is closed at once, so only whether the URI can be opened is
     * checked.
     */
    public static boolean isUriValid(Uri uri, ContentResolver contentResolver) {
        CameraLog.debug(TAG, "isUriValid, uri: " + uri);
        if (uri == null || contentResolver == null) {
            return false;
        }

        boolean isUriValid = true;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = contentResolver.openFileDescriptor(uri, "r");
            isUriValid = pfd != null;
            if (!isUriValid) {
                CameraLog.error(TAG, "isUriValid, Fail to open URI.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            isUriValid = false;
        } finally {
            try {
                if (pfd != null) {
                    pfd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                isUriValid = false;
            }
        }
        return isUriValid;
    }

    /**
     * Returns false for null bytes, when the provider gives no stream, or on an IOException,
     * including one raised while try-with-resources closes the stream. Otherwise returns true
     * after all bytes are written.
     */
    public static boolean writeBytesToUri(Uri uri, ContentResolver contentResolver,
            byte[] bytes) {
        if (bytes == null) {
            return false;
        }

        try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
            if (outputStream != null) {
                outputStream.write(bytes);
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Any Throwable from the native call, linkage errors included, becomes -1; only a return value
     * of exactly 1 counts as success.
     */
    public static boolean writeFileToPersist(OppoHalClientJNI clientJNI,
            String srcPath, String dstPath) {
        int ret;
        try {
            ret = clientJNI.writeFileToPersist(srcPath, dstPath);
        } catch (Throwable throwable) {
            CameraLog.error(TAG, "writeFileToPersist, writeFileToPersist error");
            ret = -1;
        }

        return 1 == ret;
    }

    /**
     * Each entry is read from srcPath into dstPath and, when dstPath2 is set, read again into
     * dstPath2. The first failure ends the loop with false and leaves later entries unread. An
     * empty array returns true.
     */
    public static boolean readFilesFromPersist(OppoHalClientJNI clientJNI,
            BackupInfo[] models) {
        int ret = -1;
        for (BackupInfo backupInfoModel : models) {
            try {
                ret = clientJNI.readFileFromPersist(backupInfoModel.srcPath,
                    backupInfoModel.dstPath);
            } catch (Throwable throwable) {
                CameraLog.error(TAG, "readFileFromPersist, readFileFromPersist error");
                ret = -1;
            }
            CameraLog.info(TAG, "readFileFromPersist, ret: " + ret);
            if (1 != ret) {
                CameraLog.error(TAG, "readFileFromPersist, read fail, mDstPath: " + backupInfoModel.dstPath);
                return false;
            }

            if (!TextUtils.isEmpty(backupInfoModel.dstPath2)) {
                try {
                    ret = clientJNI.readFileFromPersist(backupInfoModel.srcPath,
                        backupInfoModel.dstPath2);
                } catch (Throwable throwable) {
                    CameraLog.error(TAG, "readFileFromPersist, readFileFromPersist error");
                    ret = -1;
                }
            }
            // When dstPath2 is empty no second read happens, and ret still holds the first read's
            // 1, so this check passes.
            if (1 != ret) {
                CameraLog.error(TAG, "readFileFromPersist, read fail, mDstPath2: " + backupInfoModel.dstPath2);
                return false;
            }
        }

        return true;
    }

    /**
     * Compresses at quality 100 into an in-memory stream; a null bitmap gives null.
     */
    public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        return os.toByteArray();
    }

    /**
     * Returns only the luma bytes, in an array sized by the crop rectangle; a null image or one
     * that is not YUV_420_888 gives null. When rows carry no padding the buffer is copied in one
     * get, so the remaining bytes must fit the array.
     */
    public static byte[] getYPlaneData(Image image) {
        if (image != null && image.getFormat() == ImageFormat.YUV_420_888) {
            int width = image.getWidth();
            int height = image.getHeight();
            Rect crop = image.getCropRect();
            byte[] data = new byte[crop.width() * crop.height()];
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            if (planes[0].getRowStride() == width) {
                buffer.get(data, 0, buffer.remaining());
            } else {
                int rowStride = planes[0].getRowStride();
                int pos = 0;
                for (int row = 0; row < height; row++) {
                    buffer.get(data, pos, width);
                    pos += width;
                    // No skip follows the last row, because that row may end at the buffer limit
                    // without padding, and setting position past the limit throws
                    // IllegalArgumentException.
                    if (row != height - 1) {
                        buffer.position(buffer.position() + (rowStride - width));
                    }
                }
            }
            return data;
        } else {
            CameraLog.error(TAG, "getYuvYDataWithoutPadding, only support YUV_420_888");
            return null;
        }
    }

    /**
     * Packs the image into a tight array whose layout follows format: YUV_420_888 gives planar
     * I420 (Y, then U, then V), and NV21 gives Y followed by interleaved V and U. Any other format
     * returns null. The array size comes from the image's own format, 12 bits per pixel for
     * YUV_420_888, so a 4x2 crop gives 12 bytes.
     */
    public static byte[] getYuvData(Image image, int format) {
        if (format == ImageFormat.NV21 || format == ImageFormat.YUV_420_888) {
            int pos = 0;
            int step = 1;
            Rect crop = image.getCropRect();
            int imageFormat = image.getFormat();
            int width = crop.width();
            int height = crop.height();
            Image.Plane[] planes = image.getPlanes();

            byte[] data = new byte[width * height *
                ImageFormat.getBitsPerPixel(imageFormat) / 8];
            byte[] rowData = new byte[planes[0].getRowStride()];

            // Offsets for a 4x2 crop: Y fills bytes 0 to 7. I420 starts U at 8 and V at 8 * 1.25 =
            // 10. NV21 writes plane 2 (V) at 8 and 10 and plane 1 (U) at 9 and 11, stepping by 2
            // so the two planes interleave.
            for (int i = 0; i < planes.length; i++) {
                switch (i) {
                    case 0:
                        pos = 0;
                        step = 1;
                        break;
                    case 1:
                        if (format == ImageFormat.YUV_420_888) {
                            pos = width * height;
                            step = 1;
                        } else if (format == ImageFormat.NV21) {
                            pos = width * height + 1;
                            step = 2;
                        }
                        break;
                    case 2:
                        if (format == ImageFormat.YUV_420_888) {
                            pos = (int) (width * height * 1.25f);
                            step = 1;
                        } else if (format == ImageFormat.NV21) {
                            pos = width * height;
                            step = 2;
                        }
                        break;
                    default:
                        break;
                }
                ByteBuffer buffer = planes[i].getBuffer();
                int rowStride = planes[i].getRowStride();
                int pixelStride = planes[i].getPixelStride();
                // chroma planes are subsampled by two in both directions
                int shift = (i == 0) ? 0 : 1;
                int w = width >> shift;
                int h = height >> shift;

                // Each plane starts at the crop's top-left corner, halved for chroma, so a crop
                // rectangle that does not start at 0,0 is honoured.
                buffer.position((crop.top >> shift) * rowStride + (crop.left >> shift) * pixelStride);

                for (int row = 0; row < h; row++) {
                    int length;
                    // Tightly packed samples copy a whole row in one get. Otherwise only (w - 1) *
                    // pixelStride + 1 bytes are read, ending exactly at the row's last sample, so
                    // the final row never reads past the buffer even when its trailing bytes are
                    // missing. Samples are then taken every pixelStride bytes and stored every
                    // step bytes.
                    if (pixelStride == 1 && step == 1) {
                        length = w;
                        buffer.get(data, pos, length);
                        pos += length;
                    } else {
                        length = (w - 1) * pixelStride + 1;
                        buffer.get(rowData, 0, length);
                        for (int col = 0; col < w; col++) {
                            data[pos] = rowData[col * pixelStride];
                            pos += step;
                        }
                    }
                    // After each row except the last, the position moves past the rest of the row
                    // stride; skipping this on the last row keeps the position within the limit.
                    if (row < h - 1) {
                        buffer.position(buffer.position() + rowStride - length);
                    }
                }
            }
            return data;
        } else {
            CameraLog.error(TAG, "getYuvDataFromImage, only support I420 and NV21");
            return null;
        }
    }

    /**
     * Reuses the caller's data array when it holds at least the Y plus chroma size, otherwise
     * allocates, and returns whichever array was filled. Chroma is read from plane 1, or from
     * plane 2 when format is NV21; only that one chroma buffer is copied, and its bytes go
     * straight after Y.
     */
    public static byte[] getYuvDataWithoutPadding(Image image, int format, byte[] data) {
        if (image != null && image.getFormat() == ImageFormat.YUV_420_888) {
            int width = image.getWidth();
            int height = image.getHeight();
            int imageFormat = image.getFormat();
            Rect crop = image.getCropRect();
            // size = Y + U + V
            int size = crop.width() * crop.height() *
                    ImageFormat.getBitsPerPixel(imageFormat) / 8;
            if (data == null || (data != null && data.length < size)) {
                data = new byte[size];
            }

            Image.Plane[] planes = image.getPlanes();
            ByteBuffer bufferY = planes[0].getBuffer();
            ByteBuffer bufferU = planes[1].getBuffer();
            if (ImageFormat.NV21 == format) {
                bufferU = planes[2].getBuffer();
            }

            // With padded luma rows, Y is copied row by row without the padding. Then height / 2
            // chroma rows of width bytes each are copied, skipping the luma row stride's padding
            // between them. The last chroma row copies width - 1 bytes and no skip follows it.
            if (image.getPlanes()[0].getRowStride() != image.getWidth()) {
                int rowStride = image.getPlanes()[0].getRowStride();
                int pos = 0;
                // Y
                for (int row = 0; row < height; row++) {
                    bufferY.get(data, pos, width);
                    pos += width;
                    if (row != height - 1) {
                        bufferY.position(bufferY.position() + (rowStride - width));
                    }
                }

                // UV
                int halfHeight = height / 2;
                for (int row = 0; row < halfHeight; row++) {
                    if (row != halfHeight - 1) {
                        bufferU.get(data, pos, width);
                        bufferU.position(bufferU.position() + (rowStride - width));
                    } else {
                        bufferU.get(data, pos, width - 1);
                    }
                    pos += width;
                }
                return data;
            } else {
                // In the unpadded case Y is copied in bulk; bufferY.position() after that get
                // equals the number of Y bytes, so it serves as the offset where chroma starts.
                bufferY.get(data, 0, bufferY.remaining());
                bufferU.get(data, bufferY.position(), bufferU.remaining());
                return data;
            }
        } else {
            CameraLog.error(TAG, "getYuvDataWithoutPadding, only support YUV_420_888");
            return null;
        }
    }
    /**
     * Same substring match as deleteImagesByPath, applied to the external video table: -1 for bad
     * input, otherwise the number of video rows removed.
     */
    public static int deleteVideosByPath(ContentResolver resolver, String filePath) {
        if (resolver == null ||
                filePath == null || filePath.isEmpty()) {
            return -1;
        }
        return resolver.delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.DATA + " LIKE ?", new String[] {"%" + filePath + "%"});
    }
    /**
     * Height in pixels from the current display metrics; -1 for a null context.
     */
    public static int getScreenHeight(Context context) {
        if (context == null) {
            return -1;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Reads bytes 0 to 3 as a little-endian int: 0x10 0x27 0x00 0x00 gives 10000. The array needs
     * at least four bytes, and a top byte of 0x80 or more makes the result negative.
     */
    public static int readIntAt0(byte[] bytes){
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16
            | (bytes[3] & 0xff) << 24;
    }

    /**
     * Same as insertImage but into the external video table, again writing RELATIVE_PATH into the
     * caller's values.
     */
    public static Uri insertVideo(ContentResolver resolver, ContentValues values, String dirPath) {
        if (resolver == null || values == null || values.size() == 0) {
            return null;
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirPath);
        return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Uses the same selection rules as chooseOpticalVideoSize. Example: a preview 1080 wide and
     * 1920 high gives a target of 1920 / 1080, about 1.778. With screen width 1080 and choices
     * 1280x720, 1920x1080 and 2560x1440, all three match the ratio, their heights lie 360, 0 and
     * 360 from 1080, and 1920x1080 is returned.
     */
    public static Size chooseOptimalPreviewSize(Size[] choices, Size previewSize, Size screenSize) {
        if (choices == null) {
            CameraLog.debug(TAG, "chooseOptimalPreviewSize, choices is null, so return");
            return null;
        }
        float targetRatio = (float) previewSize.getHeight() / previewSize.getWidth();
        Size optimalSize = null;
        int minDiff = Integer.MAX_VALUE;
        int screenWidth = screenSize.getWidth();
        StringBuilder sb = new StringBuilder();
        sb.append("chooseOptimalPreviewSize, support Size:");
        for (Size size : choices) {
            sb.append(" ").append(size.getWidth()).append('x').append(size.getHeight());
            if (Math.abs((double) size.getWidth() / size.getHeight() - targetRatio) > 0.01f) {
                continue;
            }
            int widthDiff = Math.abs(size.getHeight() - screenWidth);
            if (widthDiff < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - screenWidth);
            } else if (widthDiff == minDiff && size.getHeight() > screenWidth) {
                optimalSize = size;
            }
        }
        CameraLog.debug(TAG, sb.toString());
        if (optimalSize == null) {
            minDiff = Integer.MAX_VALUE;
            for (Size option : choices) {
                if (Math.abs(option.getHeight() - screenWidth) < minDiff) {
                    optimalSize = option;
                    minDiff = Math.abs(option.getHeight() - screenWidth);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Returns the same DCIM/Camera directory as getCaptureDirPath, with the same creation and
     * trailing-separator handling.
     */
    public static String getVideoDirPath() {
        File dirPath = new File(dcimCameraDir);
        if (!dirPath.exists()) {
            boolean result = dirPath.mkdirs();
            CameraLog.error(TAG, "getVideoDirPath, result: " + result);
        }
        return dirPath.getPath() + File.separatorChar;
    }

    /**
     * Returns the directory part of filePath relative to the storage root, ending in "/". The root
     * plus "DCIM/Camera/a.jpg" gives "DCIM/Camera/", a file directly in the root gives "/", and a
     * path that does not contain the root gives null.
     */
    public static String getRelativePath(String filePath) {
        String relativePath = "/";
        if (filePath.contains(externalStorageDir)) {
            String subPath = filePath.substring(externalStorageDir.length(), filePath.length());
            if (!TextUtils.isEmpty(subPath) && subPath.contains("/")) {
                relativePath = subPath.substring(0,  subPath.lastIndexOf("/") + 1);
            }
        } else {
            relativePath = null;
        }
        return relativePath;
    }

    /**
     * Result 1 writes flag byte 0x01 and result 3 writes 0x02 for itemId; any other result writes
     * nothing.
     */
    public static void saveSingleItemResult(int itemId, int result) {
        switch (result) {
            case 1:
                CameraLog.debug(TAG, "saveSingleItemTestResult, PASS");
                ExternFunction.setProductLineTestFlagExtraByte(itemId, (byte) 0x01);
                break;
            case 3:
                CameraLog.debug(TAG, "saveSingleItemTestResult, FAIL");
                ExternFunction.setProductLineTestFlagExtraByte(itemId, (byte) 0x02);
                break;
        }
    }

    /**
     * Returns without launching anything when the camera's fixed video file is missing. The custom
     * action is tried first, and if no activity resolves it the action falls back to ACTION_VIEW.
     * FLAG_ACTIVITY_NEW_TASK is required because context need not be an Activity. A missing player
     * is logged, and other exceptions are printed.
     */
    public static void playVideo(Context context, int cameraId) {
        final String videoFilePath = CameraUtils.getVideoFilePath(context, cameraId);
        File videoFile = new File(videoFilePath);
        Uri videoUri = Uri.parse(videoFilePath);
        Intent intent = null;
        PackageManager pm = context.getPackageManager();
        if (!videoFile.exists() || videoUri == null || pm == null) {
            CameraLog.error(TAG, "playVideo, video file is not exists, so return");
            return;
        }
        try {
            intent = new Intent ("com.oppo.intent.tencent_video_play").setType("video/*");
            if (pm.resolveActivity(intent, 0) == null) {
                intent.setAction("android.intent.action.VIEW").setType("video/*");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_TITLE,videoFile.getName())
                .putExtra("IsFromCamera", true);
            // Data and type are set in one call because Intent.setData and Intent.setType each
            // clear the other.
            intent.setDataAndType(videoUri, "video/*");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CameraLog.error(TAG, "playVideo, ActivityNotFoundException");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as sendPictureResult, except the config state is converted with
     * getPersistStereoParamState before the bit test.
     */
    public static void sendVideoResult(Bundle response, int id, String tag) {
        int state = CameraConfig.getInt("com.oplus.engineercamera.configure.state.verify.result.camera.type");
        int cameraType = Camera2Characteristics.getPersistStereoParamState(state);
        CameraUtils.sendBoolResponse(response, CameraUtils.checkBitField(cameraType, id), tag);
    }

    /**
     * Overwrites newPath with the contents of oldPath in 512-byte chunks, and both streams close
     * automatically. Any failure, a missing source included, is only logged, so callers that need
     * the outcome should use copyFileChecked.
     */
    public static void copyFile(String oldPath, String newPath) {
        try {
            try (
                FileInputStream fis = new FileInputStream(oldPath);
                FileOutputStream fos = new FileOutputStream(newPath)
            ) {
                byte[] buf = new byte[512];
                int len = 0;
                while ((len = fis.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            }
        } catch (Exception e) {
            CameraLog.infoWithThrowable(TAG, "copyFile exception", e);
        }
    }

    /**
     * Creates or truncates filePath and writes all of data. The elapsed milliseconds are logged on
     * success, or logged with the exception on failure; nothing is thrown to the caller.
     */
    public static void saveToFile(byte[] data, String filePath) {
        long startTime = System.currentTimeMillis();
        Exception exception = null;
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
            fileOutputStream.write(data);
            fileOutputStream.flush();
        } catch (Exception e) {
            exception = e;
        }

        if (exception != null) {
            CameraLog.infoWithThrowable(TAG, "saveToFile exception, filePath: " + filePath
                + ", costTime: " + (System.currentTimeMillis() - startTime), exception);
        } else {
            CameraLog.debug(TAG, "saveToFile, finish filePath: " + filePath
                + ", costTime: " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * dumpHalFileList.
     * @param dumpFileInfoModels dumpFileInfoModels
     */
    public static void dumpHalFileList(final BackupInfo[] dumpFileInfoModels) {
        // Calls dumpHalFile for each entry on the calling thread, in array order; a null array
        // throws NullPointerException.
        for (BackupInfo dumpFileInfoModel : dumpFileInfoModels) {
            dumpHalFile(dumpFileInfoModel);
        }
    }

    /**
     * Interleaves the two planar chroma planes after the Y plane,
     * taking the second plane's byte first.
     */
    public static byte[] swapUvPlanes(byte[] data, int width, int height) {
        // The output has the input's length, but only Y and the interleaved chroma are filled. For
        // width 4 and height 2, ySize is 8 and the second plane starts at 10, so the loop writes
        // data[10], data[8], data[11] and data[9] into bytes 8 to 11. The input needs at least
        // ySize * 1.5 bytes.
        byte[] swapResult = new byte[data.length];
        int ySize = width * height;
        int secondPlaneStart = ySize / 4 + ySize;
        System.arraycopy(data, 0, swapResult, 0, ySize);
        int dst = ySize;
        int secondIndex = secondPlaneStart;
        for (int firstIndex = ySize; firstIndex < secondPlaneStart; firstIndex++) {
            swapResult[dst] = data[secondIndex];
            swapResult[dst + 1] = data[firstIndex];
            secondIndex++;
            dst += 2;
        }
        return swapResult;
    }

    /**
     * readFloatAt.
     * @param bytes bytes
     * @param startPos startPos
     * @param size size
     * @return float
     */
    public static float readFloatAt(byte[] bytes, int startPos, int size){
        // Reads bytes startPos to startPos + 3 little-endian and reinterprets the bits as an IEEE
        // 754 float: 00 00 80 3F gives 0x3F800000, which is 1.0f. The raw int is also printed to
        // standard output.
        int intValue = ((bytes[startPos] & 0xff)) |
                ((bytes[startPos + 1] & 0xff) << 8) |
                ((bytes[startPos + 2] & 0xff) << 16) |
                ((bytes[startPos + 3] & 0xff) << 24);
        System.out.println(intValue);
        return Float.intBitsToFloat(intValue);
    }

    /**
     * Reads bytes 4 to 7 as a little-endian int, the same way readIntAt0 reads 0 to 3; the array
     * needs at least eight bytes.
     */
    public static int readIntAt4(byte[] bytes){
        return (bytes[4] & 0xff) | (bytes[5] & 0xff) << 8 | (bytes[6] & 0xff) << 16
                | (bytes[7] & 0xff) << 24;
    }

    /**
     * Create new image ContentValues.
     * @param videoFilePath videoFilePath
     * @return ContentValues ContentValues
     */
    public static ContentValues createImageValues(final String videoFilePath) {
        // The values fill image columns whatever the file type. The display name is the last path
        // segment, and an empty path, or one with no last segment, returns null.
        CameraLog.debug(TAG, "createImageContentValues, videoFilePath: " + videoFilePath);
        String filename = CameraUtils.getFileNameFromPath(videoFilePath);
        if (TextUtils.isEmpty(videoFilePath) || TextUtils.isEmpty(filename)) {
            CameraLog.error(TAG, "createImageContentValues, videoFilePath or fileName is null");
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, videoFilePath);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        return values;
    }

    /**
     * The file name is the current time in milliseconds, so two calls in the same millisecond
     * return the same path. The directory is created if missing.
     */
    public static String newVideoFilePath() {
        return CameraUtils.getVideoDirPath() + System.currentTimeMillis() + ".mp4";
    }

    /**
     * Each known camera maps to one fixed name in the storage root, so a new picture for that
     * camera replaces the previous file. Ids are tested in order and the first match wins.
     */
    public static String getPicturePath(Context context, int cameraId) {
        String path;
        if (Camera2Characteristics.getMainRearCameraId() == cameraId) {
            path = externalStorageDir + "rear_camera_picture.jpg";
        } else if (Camera2Characteristics.getFirstFrontCameraId() == cameraId) {
            path = externalStorageDir + "front_camera_picture.jpg";
        } else if (Camera2Characteristics.getSecondRearCameraId() == cameraId) {
            path = externalStorageDir + "second_rear_camera_picture.jpg";
        } else if (Camera2Characteristics.getThirdRearCameraId() == cameraId) {
            path = externalStorageDir + "third_rear_camera_picture.jpg";
        } else if (Camera2Characteristics.getFourthRearCameraId() == cameraId) {
            path = externalStorageDir + "fourth_rear_camera_picture.jpg";
        } else if (Camera2Characteristics.getSecondFrontCameraId() == cameraId) {
            path = externalStorageDir + "second_front_camera_picture.jpg";
        } else {
            path = externalStorageDir + "unidentified_camera_picture.jpg";
        }
        return path;
    }

    /**
     * Tests whether the two-bit field starting at bitPos holds exactly binary 01. value 0b0100
     * with bitPos 2 gives 1 & 3 = 1, which is true, while 0b1100 gives 3, which is false. Fields
     * of 00, 10 and 11 are all false.
     */
    public static boolean checkBitField(int value, int bitPos) {
        return 1 == ((value >> bitPos) & 0x3);
    }

    /**
     * Returns false when the source is missing or any open, read or write throws, and true once
     * the whole source has been written. The running total is logged after every 512-byte chunk. A
     * failure while closing is logged but does not change the result.
     */
    public static boolean copyFileChecked(String srcFileName, String destFileName) {
        boolean result = false;
        File srcFile = new File(srcFileName);
        if (!srcFile.exists()) {
            CameraLog.error(TAG, "copyFile, old file not exist: " + srcFileName);
            return false;
        }
        InputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(srcFileName);
            fos = new FileOutputStream(destFileName);
            byte[] buf = new byte[512];
            int len = 0;
            int total = 0;
            while ((len = fis.read(buf)) != -1) {
                total += len;
                CameraLog.error(TAG, "copyFile, size: " + total);
                fos.write(buf, 0, len);
            }
            result = true;
        } catch (Exception e) {
            CameraLog.error(TAG, "copyFile, copy failed!");
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                CameraLog.error(TAG, "copyFile, close stream failed!");
            }
        }
        return result;
    }

    /**
     * parseBitsToInt.
     * @param src src
     * @param start start
     * @param end end
     * @return int int
     */
    public static int parseBitsToInt(byte[] src, int start, int end) {
        // Joins src[start] to src[end] as 8-bit binary strings, placing each later byte in front,
        // so src[end] is the most significant. For {0x01, 0x02} with start 0 and end 1 it builds
        // 00000010 00000001, which is 513. A null array, a negative start, or an end at or past
        // the array length returns 0. With more than four bytes only the low 32 bits survive
        // intValue.
        if (start < 0 || src == null) {
            CameraLog.error(TAG, "parseDataByteToInt, from index or data is error!");
            return 0;
        }
        if (src.length <= end) {
            CameraLog.error(TAG, "parseDataByteToInt, to index is error!");
            return 0;
        }
        StringBuffer strBuff = new StringBuffer("");
        for (int i = start; i <= end; i++) {
            // Integer.toBinaryString of a negative byte gives 32 digits from sign extension, so
            // only the last 8 are kept; shorter strings are padded on the left with zeros to 8.
            StringBuffer selfDefineBits = new StringBuffer(
                Integer.toBinaryString(src[i]));
            if (selfDefineBits.length() > 8) {
                selfDefineBits = new StringBuffer(selfDefineBits.substring(
                    selfDefineBits.length() - 8,
                    selfDefineBits.length()));
            } else if (selfDefineBits.length() < 8) {
                while (selfDefineBits.length() < 8) {
                    StringBuffer sb = new StringBuffer("0");
                    sb.append(selfDefineBits);
                    selfDefineBits = sb;
                }
            }
            selfDefineBits.append(strBuff);
            strBuff = selfDefineBits;
        }
        // If start is greater than end the string stays empty, and the BigInteger constructor
        // throws NumberFormatException.
        return new BigInteger(strBuff.toString(), 2).intValue();
    }
    /**
     * A .jpg named by the current time in milliseconds, in the capture directory, which is created
     * if missing.
     */
    public static String newImageFilePath() {
        return getCaptureDirPath() + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Only four cameras get their own file; the third and fourth rear cameras, like any other id,
     * share the unidentified video file.
     */
    public static String getVideoFilePath(Context context, int cameraId) {
        String path;
        if (cameraId == Camera2Characteristics.getMainRearCameraId()) {
            path = externalStorageDir + "backvideo.mp4";
        } else if (cameraId == Camera2Characteristics.getFirstFrontCameraId()) {
            path = externalStorageDir + "backvideo0.mp4";
        } else if (cameraId == Camera2Characteristics.getSecondRearCameraId()) {
            path = externalStorageDir + "backvideo2.mp4";
        } else if (cameraId == Camera2Characteristics.getSecondFrontCameraId()) {
            path = externalStorageDir + "backvideo3.mp4";
        } else {
            path = externalStorageDir + "unidentifiedvideo.mp4";
        }
        return path;
    }

    /**
     * getFileNameFromPath.
     * @param path path
     * @return String String
     */
    public static String getFileNameFromPath(final String path) {
        // Returns the text after the last separator. File.separator is used as a regular
        // expression, and String.split drops trailing empty strings, so "a/b/" gives "b" while a
        // path made only of separators gives an empty array and null.
        if (TextUtils.isEmpty(path)) {
            CameraLog.error(TAG, "getFileNameFromPath, path is null, so return");
            return null;
        }
        String[] paths = path.split(File.separator);
        String fileName = null;
        if (paths != null && paths.length > 0) {
            fileName = paths[paths.length - 1];
        }
        return fileName;
    }

    /**
     * The finish string is loaded first and kept for any code outside 66 to 71; each of those six
     * codes replaces it with its own string.
     */
    public static String getVerificationMessage(Context context, int errCode) {
        String resultString;
        Resources resource = context.getResources();
        resultString = resource.getString(R.string.camera_verifacation_finish);
        switch (errCode) {
            case 66:
                resultString = resource.getString(R.string.camera_verifacation_error_none);
                break;

            case 67:
                resultString = resource.getString(R.string.camera_verifacation_error_center);
                break;

            case 68:
                resultString = resource.getString(R.string.camera_verifacation_error_near);
                break;

            case 69:
                resultString = resource.getString(R.string.camera_verifacation_error_far);
                break;

            case 70:
                resultString = resource.getString(R.string.camera_verifacation_error_pos);
                break;

            case 71:
                resultString = resource.getString(R.string.camera_verifacation_error_flat);
                break;

            default:
                break;
        }

        return resultString;
    }

    /**
     * Whether test mode is enabled.
     * @return true if test mode is enabled, false otherwise
     */
    public static boolean isTestModeEnabled() {
        // Reads the platform flag from BaseFeatureOptions each time it is called.
        return BaseFeatureOptions.isMtkPlatform;
    }

    /**
     * readFileBytes.
     * @param filePath filePath
     * @return byte[] byte[]
     */
    public static byte[] readFileBytes(final String filePath) {
        // Reads the whole file into memory. A missing file or a read error gives null instead of
        // an exception, and errors while closing are ignored.
        File file = new File(filePath);
        ByteArrayOutputStream bos = null;
        FileInputStream fin = null;
        byte[] fileData = null;
        try {
            fin = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];

            int len;
            while ((len = fin.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            fileData = bos.toByteArray();
        } catch (FileNotFoundException e) {

        } catch (IOException o) {

        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {

            } finally {
                try {
                    if (fin != null) {
                        fin.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return fileData;
    }

    /**
     * The dimension getters below return fixed constants chosen by isTestModeEnabled; in some of
     * them both branches return the same value.
     */
    public static int getRearCameraWidth() {
        if (isTestModeEnabled()) {
            return 3102;
        }
        return 3102;
    }

    public static int getFrontCameraWidth() {
        if (isTestModeEnabled()) {
            return 567;
        }
        return 567;
    }

    public static int getRearPreviewWidth() {
        if (isTestModeEnabled()) {
            return 3102;
        }
        return 3230;
    }

    public static int getRearPreviewHeight() {
        if (isTestModeEnabled()) {
            return 3102;
        }
        return 3230;
    }

    public static int getFrontPreviewWidth() {
        if (isTestModeEnabled()) {
            return 3102;
        }
        return 3230;
    }

    public static int getFrontPreviewHeight() {
        if (isTestModeEnabled()) {
            return 2450;
        }
        return 2578;
    }

    public static int getVideoWidth() {
        if (isTestModeEnabled()) {
            return 0;
        }
        return 3441;
    }

    /**
     * isSameCameraIds.
     * @return true if same, false otherwise
     */
    public static boolean isSameCameraIds() {
        // True when the camera count reported by Camera2Characteristics equals its total number of
        // physical ids.
        return Camera2Characteristics.getCameraCount()
            == Camera2Characteristics.getPhysicalIdTotalNum();
    }

    /**
     * Whether the tests may address the physical cameras behind a logical one, as the config says.
     */
    public static boolean isPhysicalCameraSupported() {
        return CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.physicalid.support");
    }
}
