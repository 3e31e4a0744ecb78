/*
 * Stand-in for libarcsoftdualcamcalibrate_jni, the ArcSoft dual-camera calibration behind
 * com.oplus.engineercamera.arcsofttest.CameraArcSoftCalibrationJNI (its triple library,
 * arcsofttriplecalibrate_jni, is this same code). Every calibration and verification model
 * (23, 12, Dual) reads the two NV21 pictures of the given sizes.
 * Calibration fills the 2048-byte stereo parameters (with the second camera's size) and the
 * errors: [1..3] yaw, pitch and roll in degrees, growing with the disparity of where the two
 * views see the chart, [4..6] shifts, [25] the y-axis error. Verification reads the stored
 * parameters and fills {average, maximum, range} of the error, in pixels, from how far that
 * disparity moved since the calibration. Both return 0, or -1 without chart parameters, -2 a picture
 * missing or not of its size, -3 no chart in view, -4 stored parameters missing or made for
 * another camera pair.
 */
#include "calibration_images.h"

static int chartRows = 0, chartCols = 0, chartSquare = 0;

JNIEXPORT jint JNICALL
Java_com_oplus_engineercamera_arcsofttest_CameraArcSoftCalibrationJNI_initChartParams(
        JNIEnv *env, jobject thiz, jint rows, jint cols, jint square) {
    if (rows <= 0 || cols <= 0 || square <= 0) {
        return -1;
    }
    chartRows = rows;
    chartCols = cols;
    chartSquare = square;
    return 0;
}

/* Reads one picture of size {w, h}; 0, -2 or -3. */
static int picture(JNIEnv *env, jstring path, jintArray size, image_stats *st, int *w, int *h) {
    jint wh[2] = {0, 0};
    if (size == NULL || (*env)->GetArrayLength(env, size) < 2) {
        return -2;
    }
    (*env)->GetIntArrayRegion(env, size, 0, 2, wh);
    *w = wh[0];
    *h = wh[1];
    char *p = jstring_dup(env, path);
    size_t bytes;
    uint8_t *data = read_all(p, &bytes);
    free(p);
    int ret = data == NULL || wh[0] <= 0 || wh[1] <= 0
            || bytes != (size_t) wh[0] * wh[1] * 3 / 2 ? -2 : 0;
    if (ret == 0) {
        image_stats_of(data, bytes, IMAGE_NV21, 8, wh[0], st);
        ret = chart_check(st, NULL) == 0 ? 0 : -3;
    }
    free(data);
    return ret;
}

static int pictures(JNIEnv *env, jstring mainPath, jintArray mainSize, jstring subPath,
        jintArray subSize, image_stats *main, image_stats *sub, int *subW, int *subH) {
    int w, h;
    if (chartRows == 0) {
        return -1;
    }
    int ret = picture(env, mainPath, mainSize, main, &w, &h);
    return ret != 0 ? ret : picture(env, subPath, subSize, sub, subW, subH);
}

static void put_doubles(JNIEnv *env, jdoubleArray array, const double *values, int count) {
    if (array != NULL) {
        int n = (*env)->GetArrayLength(env, array);
        (*env)->SetDoubleArrayRegion(env, array, 0, n < count ? n : count, values);
    }
}

static jint calibrate(JNIEnv *env, jstring mainPath, jintArray mainSize, jstring subPath,
        jintArray subSize, jbyteArray result, jdoubleArray errors) {
    image_stats main, sub;
    int w, h;
    int ret = pictures(env, mainPath, mainSize, subPath, subSize, &main, &sub, &w, &h);
    if (ret != 0 || result == NULL) {
        return ret != 0 ? ret : -4;
    }
    /* Angles from where the two views see the chart: level cameras see it at the same place. */
    double dx = main.cx - sub.cx, dy = main.cy - sub.cy;
    double err[26] = {0};
    err[1] = 0.1 + 100 * fabs(dx);
    err[2] = 0.1 + 100 * fabs(dy);
    err[3] = 0.1 + 50 * fabs(dx - dy);
    err[4] = dx * w;
    err[5] = dy * h;
    err[6] = fabs(main.brightness - sub.brightness) * chartSquare;
    err[25] = fabs(dy) * h / (chartRows > 0 ? chartRows : 1);
    put_doubles(env, errors, err, 26);
    stereo_params sp = stereo_of(&main, &sub, 0, 0, w, h, 2);
    jsize size = (*env)->GetArrayLength(env, result);
    uint8_t *bytes = malloc(size > STEREO_HEADER ? size : STEREO_HEADER);
    if (bytes == NULL) {
        return -4;
    }
    stereo_encode(&sp, bytes, size > STEREO_HEADER ? size : STEREO_HEADER);
    (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *) bytes);
    free(bytes);
    return 0;
}

static jint verify(JNIEnv *env, jstring mainPath, jintArray mainSize, jstring subPath,
        jintArray subSize, jbyteArray stored, jdoubleArray errors) {
    image_stats main, sub;
    stereo_params sp;
    int w, h;
    int ret = pictures(env, mainPath, mainSize, subPath, subSize, &main, &sub, &w, &h);
    if (ret != 0) {
        return ret;
    }
    jsize size = stored == NULL ? 0 : (*env)->GetArrayLength(env, stored);
    jbyte *bytes = size == 0 ? NULL : (*env)->GetByteArrayElements(env, stored, NULL);
    ret = stereo_decode((const uint8_t *) bytes, (size_t) size, &sp) != 0
            || sp.aux_width != w || sp.aux_height != h || sp.aux_brightness <= 0 ? -4 : 0;
    if (bytes != NULL) {
        (*env)->ReleaseByteArrayElements(env, stored, bytes, JNI_ABORT);
    }
    if (ret != 0) {
        return ret;
    }
    double err[3];
    err[0] = 0.5 + disparity_change(&sp, &main, &sub) * w;
    err[1] = 1.5 * err[0];
    err[2] = err[1] - err[0] + 0.1;
    put_doubles(env, errors, err, 3);
    return 0;
}

#define ARCSOFT(name, body) JNIEXPORT jint JNICALL \
    Java_com_oplus_engineercamera_arcsofttest_CameraArcSoftCalibrationJNI_##name(JNIEnv *env, \
        jobject thiz, jstring mainPath, jintArray mainSize, jstring subPath, jintArray subSize, \
        jbyteArray buffer, jdoubleArray errors) { \
        return body(env, mainPath, mainSize, subPath, subSize, buffer, errors); \
    }

ARCSOFT(calibrationProcess23, calibrate)
ARCSOFT(calibrationProcess12, calibrate)
ARCSOFT(calibrationProcessDual, calibrate)
ARCSOFT(verificationProcess23, verify)
ARCSOFT(verificationProcess12, verify)
ARCSOFT(verificationProcessDual, verify)
