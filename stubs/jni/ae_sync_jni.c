/*
 * Stand-in for libae_sync_jni, the vendor AE-sync algorithm behind
 * com.oppo.engineermode.camera.aesynctest.CameraAeSyncJNI. CalculateRGAverage measures how bright
 * the red and green channels of a picture of the calibration light come out, on an 8-bit scale.
 *
 * Input: either RAW_SENSOR samples (16-bit little endian, 10 significant bits, rows possibly
 * padded; used when the array holds at least width x height x 2 bytes) or 8-bit samples (a Y
 * plane, width x height bytes or more). The fourth argument is the sensor's black level in 10-bit
 * units (64), the fifth the colour filter arrangement (0 RGGB, 1 GRBG, 2 GBRG, 3 BGGR).
 *
 * Over the central half of the picture each 2x2 cell gives (R + mean of its two G) / 2 above the
 * black level, scaled to 0..255. The cells at or above the mean level are the lit part of the
 * target (a uniform target counts whole); the answer is their average. Returns -1 for a missing
 * array, a bad size or an array shorter than the picture.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static size_t row_stride(size_t size, int h, size_t row) {
    if (h > 1 && size > row * h) {
        if (size % h == 0) {
            return size / h;
        }
        if ((size - row) % (h - 1) == 0) {
            return (size - row) / (h - 1);
        }
    }
    return row;
}

JNIEXPORT jfloat JNICALL Java_com_oppo_engineermode_camera_aesynctest_CameraAeSyncJNI_CalculateRGAverage(
        JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h, jint blackLevel, jint cfa) {
    if (data == NULL || w < 2 || h < 2) {
        return -1.0f;
    }
    size_t size = (size_t) (*env)->GetArrayLength(env, data);
    int wide = size >= (size_t) w * h * 2;
    if (!wide && size < (size_t) w * h) {
        return -1.0f;
    }
    size_t stride = row_stride(size, h, (size_t) w * (wide ? 2 : 1));
    int maxValue = wide ? 1023 : 255;
    int black = wide ? blackLevel : blackLevel / 4;
    if (black < 0 || black >= maxValue) {
        black = 0;
    }
    /* Where R sits in the 2x2 cell; G is on the other diagonal. */
    int rx = (cfa == 1 || cfa == 3) ? 1 : 0;
    int ry = (cfa == 2 || cfa == 3) ? 1 : 0;

    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (bytes == NULL) {
        return -1.0f;
    }
    const uint8_t *p = (const uint8_t *) bytes;
    int x0 = (w / 4) & ~1, x1 = (w * 3 / 4) & ~1, y0 = (h / 4) & ~1, y1 = (h * 3 / 4) & ~1;
    size_t cells = (size_t) ((x1 - x0) / 2) * ((y1 - y0) / 2);
    float *levels = malloc(cells * sizeof(float));
    if (levels == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
        return -1.0f;
    }
    size_t n = 0;
    double sum = 0;
    for (int y = y0; y + 1 < y1; y += 2) {
        for (int x = x0; x + 1 < x1; x += 2) {
            int v[2][2];
            for (int dy = 0; dy < 2; dy++) {
                const uint8_t *row = p + stride * (y + dy);
                for (int dx = 0; dx < 2; dx++) {
                    int s = wide ? (row[2 * (x + dx)] | (row[2 * (x + dx) + 1] << 8)) & 0x3ff : row[x + dx];
                    v[dy][dx] = s > black ? s - black : 0;
                }
            }
            float r = v[ry][rx];
            float g = (v[ry][1 - rx] + v[1 - ry][rx]) / 2.0f;
            float level = (r + g) / 2.0f * 255.0f / (maxValue - black);
            levels[n++] = level;
            sum += level;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
    if (n == 0) {
        free(levels);
        return -1.0f;
    }
    double mean = sum / n, lit = 0;
    size_t litCount = 0;
    for (size_t i = 0; i < n; i++) {
        if (levels[i] >= mean) {
            lit += levels[i];
            litCount++;
        }
    }
    free(levels);
    return (jfloat) (lit / litCount);
}
