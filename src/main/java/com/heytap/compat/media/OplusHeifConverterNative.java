/*
 * Converts HEIF images to JPEG by calling static methods of a vendor media class through
 * reflection, with the source given either as a file path or as an input stream, and the JPEG
 * written to an output stream. Both public methods follow the same steps: reject releases before
 * Q, call the matching handle held in ReflectInfo, and wrap any failure in
 * UnSupportedApiVersionException, so callers handle one checked exception type.
 */
package com.heytap.compat.media;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Oem;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.reflect.RefClass;
import com.heytap.reflect.RefStaticMethod;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * oppo 优化后的HeifConverter
 *
 */
public class OplusHeifConverterNative {
    private static final String TAG = "OplusHeifConverterNative";

    private static class ReflectInfo {
        /**
         * Runs only when ReflectInfo is first touched, which is the first conversion call that
         * passes the version check, not when the outer class loads.
         */
        private static Class<?> TYPE = RefClass.load(ReflectInfo.class, "com.oppo.media.OppoHeifConverter");

        private static RefStaticMethod<Boolean> convertHeifToJpegFromPath;

        private static RefStaticMethod<Boolean> convertHeifToJpegFromStream;
       
    };

    /**
     * convert heif to jpeg
     *
     * @param srcPath        heifPath
     * @param quality        mJPEGQuality
     * @param outputJpegPath output stream for the jpeg
     */
    @SuppressWarnings("ExternalSurrogateCode33")
    @Oem
    @RequiresApi(api = 29)
    public static boolean convertHeifToJpegFromPath(
            String srcPath,
            int quality,
            OutputStream outputJpegPath
            ) throws UnSupportedApiVersionException {
        // This check sits outside the try block, so its exception reaches the caller directly
        // instead of being wrapped a second time below.
        if (!VersionUtils.isQ()) {
            throw new UnSupportedApiVersionException("Not supported before Q");
        }
        try {
            // Being a static call, the arguments go straight through with no receiver. Unboxing
            // the Boolean result happens inside the try, so a null result is also turned into
            // UnSupportedApiVersionException.
            return ReflectInfo.convertHeifToJpegFromPath.callWithException(srcPath, quality, outputJpegPath);
        } catch (Throwable throwable) {
            throw new UnSupportedApiVersionException(throwable);
        }
    }

    /**
     * convert heif to jpeg
     *
     * @param srcStream      inputStream
     * @param quality        mJPEGQuality
     * @param outputJpegPath output stream for the jpeg
     */
    @SuppressWarnings("ExternalSurrogateCode33")
    @Oem
    @RequiresApi(api = 29)
    public static boolean convertHeifToJpegFromStream(
            InputStream srcStream,
            int quality,
            OutputStream outputJpegPath
    ) throws UnSupportedApiVersionException {
        if (!VersionUtils.isQ()) {
            throw new UnSupportedApiVersionException("Not supported before Q");
        }
        try {
            // Same path as the path-based variant. The input stream is passed as given and is not
            // closed here.
            return ReflectInfo.convertHeifToJpegFromStream.callWithException(srcStream, quality, outputJpegPath);
        } catch (Throwable throwable) {
            throw new UnSupportedApiVersionException(throwable);
        }
    }

}
