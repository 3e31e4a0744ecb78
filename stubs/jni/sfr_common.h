/*
 * Shared by the two SFR stand-ins (sfralgo_jni.c, sfralgorithm_jni.c): reading the picture dump,
 * finding the edge next to each region of interest and measuring how sharp it is, and the dumps
 * the callers convert to BMP. Not a library of its own.
 *
 * The dump is RAW_SENSOR (16-bit little endian, 10 significant bits, rows possibly padded) or,
 * when it is shorter than that, 8-bit samples. A region's sharpness is the steepest step between
 * neighbouring pixels across its edge divided by the edge's contrast: 1.0 for an edge that goes
 * from dark to light in one pixel, less for a blurred one, 0 where the region holds no edge (its
 * contrast stays under the binarisation threshold).
 */
#ifndef SFR_COMMON_H
#define SFR_COMMON_H

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int w, h;
    uint16_t *px; /* 10-bit samples, w x h */
} SfrImage;

/* Reads the dump; 0, or -1 when missing or unreadable, -2 when too short, -4 for a bad size. */
static int sfr_load(const char *path, int w, int h, SfrImage *img) {
    if (w <= 0 || h <= 0) {
        return -4;
    }
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    if (size <= 0) {
        fclose(f);
        return -1;
    }
    uint8_t *raw = malloc((size_t) size);
    if (raw == NULL || fread(raw, 1, (size_t) size, f) != (size_t) size) {
        free(raw);
        fclose(f);
        return -1;
    }
    fclose(f);
    int wide = (size_t) size >= (size_t) w * h * 2;
    size_t row = (size_t) w * (wide ? 2 : 1);
    if ((size_t) size < row * h) {
        free(raw);
        return -2;
    }
    size_t stride = row;
    if (h > 1 && (size_t) size > row * h && (size_t) size % h == 0) {
        stride = (size_t) size / h;
    }
    img->w = w;
    img->h = h;
    img->px = malloc((size_t) w * h * sizeof(uint16_t));
    if (img->px == NULL) {
        free(raw);
        return -1;
    }
    for (int y = 0; y < h; y++) {
        const uint8_t *src = raw + stride * y;
        for (int x = 0; x < w; x++) {
            img->px[(size_t) y * w + x] = wide ? (uint16_t) ((src[2 * x] | (src[2 * x + 1] << 8)) & 0x3ff)
                                               : (uint16_t) (src[x] << 2);
        }
    }
    free(raw);
    return 0;
}

static int sfr_at(const SfrImage *img, int x, int y) {
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x >= img->w) x = img->w - 1;
    if (y >= img->h) y = img->h - 1;
    return img->px[(size_t) y * img->w + x];
}

/* Sharpness of the rw x rh region at (x, y), its top left corner; threshold is the least contrast
 * an edge needs, in 10-bit units. */
static double sfr_region(const SfrImage *img, int x, int y, int rw, int rh, int threshold) {
    int lo = 1023, hi = 0, step = 0;
    for (int j = y; j < y + rh; j++) {
        for (int i = x; i < x + rw; i++) {
            int v = sfr_at(img, i, j);
            if (v < lo) lo = v;
            if (v > hi) hi = v;
            int dx = abs(sfr_at(img, i + 1, j) - v);
            int dy = abs(sfr_at(img, i, j + 1) - v);
            if (i + 1 < x + rw && dx > step) step = dx;
            if (j + 1 < y + rh && dy > step) step = dy;
        }
    }
    if (hi - lo < threshold || hi == lo) {
        return 0.0;
    }
    return (double) step / (hi - lo);
}

/* Moves the region to the strongest edge within search pixels of where it should be: the point
 * of largest local gradient, looked for on a coarse grid. */
static void sfr_find_edge(const SfrImage *img, int *cx, int *cy, int search) {
    int bestX = *cx, bestY = *cy, best = -1;
    int grid = search / 16 > 1 ? search / 16 : 1;
    /* Each grid point looks half a cell either way, so no edge slips between the points. */
    int span = grid / 2 > 1 ? grid / 2 : 1;
    for (int y = *cy - search; y <= *cy + search; y += grid) {
        for (int x = *cx - search; x <= *cx + search; x += grid) {
            if (x < 1 || y < 1 || x >= img->w - 1 || y >= img->h - 1) {
                continue;
            }
            int g = abs(sfr_at(img, x + span, y) - sfr_at(img, x - span, y))
                    + abs(sfr_at(img, x, y + span) - sfr_at(img, x, y - span));
            int d = abs(x - *cx) + abs(y - *cy);
            /* The strongest edge wins; of equal ones, the nearest. */
            if (g > best || (g == best && d < abs(bestX - *cx) + abs(bestY - *cy))) {
                best = g;
                bestX = x;
                bestY = y;
            }
        }
    }
    /* Refines to the pixel of that cell with the steepest step. */
    int fx = bestX, fy = bestY, fine = -1;
    for (int y = bestY - grid; y <= bestY + grid; y++) {
        for (int x = bestX - grid; x <= bestX + grid; x++) {
            int g = abs(sfr_at(img, x + 1, y) - sfr_at(img, x - 1, y))
                    + abs(sfr_at(img, x, y + 1) - sfr_at(img, x, y - 1));
            if (g > fine) {
                fine = g;
                fx = x;
                fy = y;
            }
        }
    }
    *cx = fx;
    *cy = fy;
}

/* Centre of region i of count: region 0 in the middle, the others on the fields given (fractions
 * of the half diagonal), spread evenly around. */
static void sfr_place(const SfrImage *img, int i, int count, const float *fields, int fieldCount,
        float offX, float offY, int *cx, int *cy, float *field) {
    float f = 0;
    double angle = 0;
    if (i > 0 && count > 1) {
        int rings = fieldCount > 1 ? fieldCount - 1 : 1;
        int perRing = (count - 1 + rings - 1) / rings;
        int ring = (i - 1) / perRing;
        f = fieldCount > 1 ? fields[1 + ring] : 0.5f;
        angle = 2 * M_PI * ((i - 1) % perRing) / perRing + M_PI / 4;
    }
    *field = f;
    *cx = (int) (img->w / 2.0 + f * cos(angle) * img->w / 2.0 + offX);
    *cy = (int) (img->h / 2.0 - f * sin(angle) * img->h / 2.0 + offY);
}

/* Writes 16-bit samples to path; 0 or -1. */
static int sfr_write16(const char *path, const uint16_t *px, size_t count) {
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return -1;
    }
    for (size_t i = 0; i < count; i++) {
        uint8_t b[2] = {(uint8_t) (px[i] & 0xff), (uint8_t) (px[i] >> 8)};
        fwrite(b, 1, 2, f);
    }
    return fclose(f) == 0 ? 0 : -1;
}

/* The crop-check picture: the whole frame with each region framed (white) where it was measured. */
static uint16_t *sfr_check_frame(const SfrImage *img) {
    uint16_t *check = malloc((size_t) img->w * img->h * sizeof(uint16_t));
    if (check != NULL) {
        memcpy(check, img->px, (size_t) img->w * img->h * sizeof(uint16_t));
    }
    return check;
}

static void sfr_frame_box(const SfrImage *img, uint16_t *check, int x, int y, int rw, int rh) {
    for (int i = x; i < x + rw; i++) {
        for (int j = y; j < y + rh; j++) {
            if (i < 0 || j < 0 || i >= img->w || j >= img->h) {
                continue;
            }
            if (i == x || j == y || i == x + rw - 1 || j == y + rh - 1) {
                check[(size_t) j * img->w + i] = 1023;
            }
        }
    }
}

/* The region itself, cut out as 16-bit samples. */
static int sfr_write_crop(const SfrImage *img, const char *path, int x, int y, int rw, int rh) {
    uint16_t *crop = malloc((size_t) rw * rh * sizeof(uint16_t));
    if (crop == NULL) {
        return -1;
    }
    for (int j = 0; j < rh; j++) {
        for (int i = 0; i < rw; i++) {
            crop[(size_t) j * rw + i] = (uint16_t) sfr_at(img, x + i, y + j);
        }
    }
    int ret = sfr_write16(path, crop, (size_t) rw * rh);
    free(crop);
    return ret;
}

/* Helpers for the Java side: fields read and written by name. */
static int sfr_int(JNIEnv *env, jobject o, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I");
    return id == NULL ? 0 : (*env)->GetIntField(env, o, id);
}

/* The float array field, copied (malloc'd, *count items), or NULL. */
static float *sfr_floats(JNIEnv *env, jobject o, const char *name, int *count) {
    *count = 0;
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "[F");
    if (id == NULL) {
        return NULL;
    }
    jfloatArray a = (jfloatArray) (*env)->GetObjectField(env, o, id);
    if (a == NULL) {
        return NULL;
    }
    *count = (*env)->GetArrayLength(env, a);
    float *out = malloc(sizeof(float) * (*count > 0 ? *count : 1));
    if (out != NULL && *count > 0) {
        (*env)->GetFloatArrayRegion(env, a, 0, *count, out);
    }
    return out;
}

/* The first row of a float[][] field, as x and y offsets. */
static void sfr_offset(JNIEnv *env, jobject o, float *offX, float *offY) {
    *offX = *offY = 0;
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "mOffset", "[[F");
    if (id == NULL) {
        return;
    }
    jobjectArray rows = (jobjectArray) (*env)->GetObjectField(env, o, id);
    if (rows == NULL || (*env)->GetArrayLength(env, rows) == 0) {
        return;
    }
    jfloatArray first = (jfloatArray) (*env)->GetObjectArrayElement(env, rows, 0);
    if (first != NULL && (*env)->GetArrayLength(env, first) >= 2) {
        float xy[2];
        (*env)->GetFloatArrayRegion(env, first, 0, 2, xy);
        *offX = xy[0];
        *offY = xy[1];
    }
}

/* The String field as a malloc'd C string ("" when null). */
static char *sfr_string(JNIEnv *env, jobject o, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
    jstring s = id == NULL ? NULL : (jstring) (*env)->GetObjectField(env, o, id);
    const char *chars = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    char *out = strdup(chars == NULL ? "" : chars);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return out;
}

static void sfr_set_string(JNIEnv *env, jobject o, const char *name, const char *value) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
    if (id != NULL) {
        (*env)->SetObjectField(env, o, id, (*env)->NewStringUTF(env, value));
    }
}

/* path with ".raw" (or its end) replaced by suffix; malloc'd. */
static inline char *sfr_with_suffix(const char *path, const char *suffix) {
    size_t n = strlen(path);
    if (n >= 4 && strcmp(path + n - 4, ".raw") == 0) {
        n -= 4;
    }
    char *out = malloc(n + strlen(suffix) + 1);
    memcpy(out, path, n);
    strcpy(out + n, suffix);
    return out;
}

#endif
