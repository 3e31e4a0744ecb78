// Stand-in for the vendor framework's com.oppo.media.OppoHeifConverter (no registry serves it):
// hands HEIF to stubs/jni/heif_decoder_jni.c (libheif), decodes other images with the framework's
// BitmapFactory, and writes JPEG with Bitmap.compress.
package com.oppo.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class OppoHeifConverter {
    static {
        System.loadLibrary("heif_decoder_jni");
    }

    private OppoHeifConverter() {
    }

    /** False when the file does not decode as an image; a missing file throws. Leaves the output open. */
    public static boolean convertHeifToJpegFromPath(String srcPath, int quality, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(srcPath)) {
            return convertHeifToJpegFromStream(in, quality, out);
        }
    }

    /** False when the stream does not decode as an image. Leaves both streams open. */
    public static boolean convertHeifToJpegFromStream(InputStream in, int quality, OutputStream out)
            throws IOException {
        byte[] data = in.readAllBytes();
        int[] size = new int[2];
        int[] colours = decode(data, size);
        return toJpeg(colours != null ? Bitmap.createBitmap(colours, size[0], size[1], Bitmap.Config.ARGB_8888)
                : BitmapFactory.decodeByteArray(data, 0, data.length), quality, out);
    }

    /** ARGB colours of a HEIF image's pixels, its width and height in size; null when data is not HEIF. */
    private static native int[] decode(byte[] data, int[] size);

    private static boolean toJpeg(Bitmap bitmap, int quality, OutputStream out) {
        return bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
    }
}
