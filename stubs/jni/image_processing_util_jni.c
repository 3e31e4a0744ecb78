/*
 * Stand-in for libimage_processing_util_jni, the vendor library behind
 * com.oplus.engineercamera.utils.ImageProcessingUtilJNI that turns a RAW_SENSOR dump into a
 * picture. Input: 16-bit little-endian samples, width x height, rows possibly padded; bitDepth
 * gives the significant bits. Output: an 8-bit grey BMP (each sample scaled to 8 bits, no
 * demosaicing). raw2rgb reads the dump from a file and returns 0, or -1 when the file cannot be
 * read, -2 when it is shorter than the image, -3 when the BMP cannot be written, -4 for a bad
 * size. raw2bmp takes the samples as bytes and returns the BMP's bytes, or null on the same
 * failures.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void put32(uint8_t *p, uint32_t v) {
    p[0] = v & 0xff;
    p[1] = (v >> 8) & 0xff;
    p[2] = (v >> 16) & 0xff;
    p[3] = (v >> 24) & 0xff;
}

/* Bytes from one row's start to the next's: unpadded, or padded on every row or on all but the last. */
static size_t row_stride(size_t size, int w, int h) {
    size_t row = (size_t) w * 2;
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

/* Builds the BMP in memory; returns 0 or a negative code, *out is malloc'd. */
static int raw_to_bmp(const uint8_t *raw, size_t size, int w, int h, int bitDepth,
        uint8_t **out, size_t *outSize) {
    if (w <= 0 || h <= 0) {
        return -4;
    }
    size_t stride = row_stride(size, w, h);
    if (size < stride * (h - 1) + (size_t) w * 2) {
        return -2;
    }
    int shift = bitDepth > 8 ? bitDepth - 8 : 0;
    if (shift > 8) {
        shift = 8;
    }
    size_t bmpRow = ((size_t) w + 3) & ~(size_t) 3;
    size_t offset = 14 + 40 + 1024;
    size_t total = offset + bmpRow * h;
    uint8_t *bmp = calloc(total, 1);
    if (bmp == NULL) {
        return -3;
    }
    bmp[0] = 'B';
    bmp[1] = 'M';
    put32(bmp + 2, (uint32_t) total);
    put32(bmp + 10, (uint32_t) offset);
    put32(bmp + 14, 40);
    put32(bmp + 18, (uint32_t) w);
    put32(bmp + 22, (uint32_t) h);
    bmp[26] = 1;
    bmp[28] = 8;
    put32(bmp + 34, (uint32_t) (bmpRow * h));
    put32(bmp + 46, 256);
    for (int i = 0; i < 256; i++) {
        uint8_t *entry = bmp + 54 + i * 4;
        entry[0] = entry[1] = entry[2] = (uint8_t) i;
    }
    for (int y = 0; y < h; y++) {
        const uint8_t *src = raw + stride * y;
        /* BMP rows run bottom-up. */
        uint8_t *dst = bmp + offset + bmpRow * (h - 1 - y);
        for (int x = 0; x < w; x++) {
            unsigned v = (src[2 * x] | (src[2 * x + 1] << 8)) >> shift;
            dst[x] = v > 255 ? 255 : (uint8_t) v;
        }
    }
    *out = bmp;
    *outSize = total;
    return 0;
}

static int write_file(JNIEnv *env, jstring path, const uint8_t *data, size_t size) {
    if (path == NULL) {
        return -3;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "wb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) {
        return -3;
    }
    int ok = fwrite(data, 1, size, f) == size;
    return (fclose(f) == 0 && ok) ? 0 : -3;
}

JNIEXPORT jint JNICALL
Java_com_oplus_engineercamera_utils_ImageProcessingUtilJNI_raw2rgb(JNIEnv *env, jclass clazz,
        jstring rawPath, jint width, jint height, jint format, jint bitDepth, jstring bmpPath,
        jstring msg) {
    if (rawPath == NULL) {
        return -1;
    }
    const char *p = (*env)->GetStringUTFChars(env, rawPath, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, rawPath, p);
    if (f == NULL) {
        return -1;
    }
    size_t cap = 1 << 20, size = 0, n;
    uint8_t *raw = malloc(cap);
    while (raw != NULL && (n = fread(raw + size, 1, cap - size, f)) > 0) {
        size += n;
        if (size == cap) {
            uint8_t *bigger = realloc(raw, cap * 2);
            if (bigger == NULL) {
                free(raw);
                raw = NULL;
                break;
            }
            raw = bigger;
            cap *= 2;
        }
    }
    int readError = ferror(f);
    fclose(f);
    if (raw == NULL || readError) {
        free(raw);
        return -1;
    }
    uint8_t *bmp = NULL;
    size_t bmpSize = 0;
    int ret = raw_to_bmp(raw, size, width, height, bitDepth, &bmp, &bmpSize);
    free(raw);
    if (ret == 0) {
        ret = write_file(env, bmpPath, bmp, bmpSize);
    }
    free(bmp);
    return ret;
}

JNIEXPORT jbyteArray JNICALL
Java_com_oplus_engineercamera_utils_ImageProcessingUtilJNI_raw2bmp(JNIEnv *env, jclass clazz,
        jbyteArray inData, jint width, jint height, jint channels, jint bitDepth, jstring bmpPath,
        jstring outputType) {
    if (inData == NULL) {
        return NULL;
    }
    jsize size = (*env)->GetArrayLength(env, inData);
    jbyte *raw = (*env)->GetByteArrayElements(env, inData, NULL);
    uint8_t *bmp = NULL;
    size_t bmpSize = 0;
    int ret = raw_to_bmp((const uint8_t *) raw, (size_t) size, width, height, bitDepth, &bmp, &bmpSize);
    (*env)->ReleaseByteArrayElements(env, inData, raw, JNI_ABORT);
    if (ret == 0) {
        ret = write_file(env, bmpPath, bmp, bmpSize);
    }
    jbyteArray result = NULL;
    if (ret == 0) {
        result = (*env)->NewByteArray(env, (jsize) bmpSize);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, (jsize) bmpSize, (const jbyte *) bmp);
        }
    }
    free(bmp);
    return result;
}
