/*
 * Stand-in for libmicroscope_resolution_jni, the microscope resolution check behind
 * com.oppo.engineermode.camera.microscope.resolutiontest.CameraMicroscopeTestJni. verify takes a
 * luminance picture (width x height 8-bit samples, or 16-bit little-endian RAW samples with 10
 * significant bits when isRawData) and measures a focus value (FV) in five regions, each an
 * eighth of the picture on a side: the centre, and left top, left bottom, right top, right bottom
 * at half field (halfway from the centre to the corner). A region's FV is 1000 times the average,
 * over its rows and its columns, of the steepest step between neighbouring pixels along that line
 * (8-bit levels): a sharp, contrasty target gives a high FV in every region it has edges, a
 * blurred or dim one a low FV.
 *
 * result[0..4] get the FVs (centre, LT, LB, RT, RB). Returns 1 (pass) when the centre reaches
 * distanceThresholds[0] and each half-field region distanceThresholds[1], 0 (fail) otherwise, -1
 * when an argument is missing or the picture is shorter than width x height (result stays 0).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static int sample(const uint8_t *p, int raw, int w, int x, int y) {
    size_t i = (size_t) y * w + x;
    return raw ? ((p[2 * i] | (p[2 * i + 1] << 8)) & 0x3ff) >> 2 : p[i];
}

static int focus_value(const uint8_t *p, int raw, int w, int h, int cx, int cy) {
    int rw = w / 8 > 2 ? w / 8 : 2, rh = h / 8 > 2 ? h / 8 : 2;
    int x0 = cx - rw / 2, y0 = cy - rh / 2;
    if (x0 < 0) x0 = 0;
    if (y0 < 0) y0 = 0;
    if (x0 + rw > w) x0 = w - rw;
    if (y0 + rh > h) y0 = h - rh;
    double sum = 0;
    for (int y = y0; y < y0 + rh; y++) {
        int step = 0;
        for (int x = x0; x + 1 < x0 + rw; x++) {
            int d = abs(sample(p, raw, w, x + 1, y) - sample(p, raw, w, x, y));
            if (d > step) step = d;
        }
        sum += step;
    }
    for (int x = x0; x < x0 + rw; x++) {
        int step = 0;
        for (int y = y0; y + 1 < y0 + rh; y++) {
            int d = abs(sample(p, raw, w, x, y + 1) - sample(p, raw, w, x, y));
            if (d > step) step = d;
        }
        sum += step;
    }
    return (int) (sum / (rw + rh) * 1000);
}

JNIEXPORT jint JNICALL Java_com_oppo_engineermode_camera_microscope_resolutiontest_CameraMicroscopeTestJni_verify(
        JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h, jboolean isRawData,
        jintArray thresholds, jintArray result) {
    if (data == NULL || thresholds == NULL || result == NULL || w < 16 || h < 16
            || (*env)->GetArrayLength(env, thresholds) < 2 || (*env)->GetArrayLength(env, result) < 5) {
        return -1;
    }
    int raw = isRawData == JNI_TRUE;
    if ((size_t) (*env)->GetArrayLength(env, data) < (size_t) w * h * (raw ? 2 : 1)) {
        return -1;
    }
    jint limit[2];
    (*env)->GetIntArrayRegion(env, thresholds, 0, 2, limit);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) {
        return -1;
    }
    const uint8_t *p = (const uint8_t *) bytes;
    int cx = w / 2, cy = h / 2, dx = w / 4, dy = h / 4;
    jint fv[5] = {
        focus_value(p, raw, w, h, cx, cy),
        focus_value(p, raw, w, h, cx - dx, cy - dy),
        focus_value(p, raw, w, h, cx - dx, cy + dy),
        focus_value(p, raw, w, h, cx + dx, cy - dy),
        focus_value(p, raw, w, h, cx + dx, cy + dy),
    };
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, result, 0, 5, fv);
    int pass = fv[0] >= limit[0];
    for (int i = 1; i < 5; i++) {
        pass &= fv[i] >= limit[1];
    }
    return pass ? 1 : 0;
}
