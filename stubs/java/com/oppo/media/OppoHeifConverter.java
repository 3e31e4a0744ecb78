// Stand-in for the vendor framework's com.oppo.media.OppoHeifConverter (no registry serves it):
// decodes with the framework's BitmapFactory and writes JPEG with Bitmap.compress.
package com.oppo.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class OppoHeifConverter {
    private OppoHeifConverter() {
    }

    /** False when the file does not decode as an image; a missing file throws. Leaves the output open. */
    public static boolean convertHeifToJpegFromPath(String srcPath, int quality, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(srcPath)) {
            return convertHeifToJpegFromStream(in, quality, out);
        }
    }

    /** False when the stream does not decode as an image. Leaves both streams open. */
    public static boolean convertHeifToJpegFromStream(InputStream in, int quality, OutputStream out) {
        return toJpeg(BitmapFactory.decodeStream(in), quality, out);
    }

    private static boolean toJpeg(Bitmap bitmap, int quality, OutputStream out) {
        return bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
    }
}
