/*
 * Shared by the stand-ins of the dual-camera calibration and verification libraries
 * (dualcalibration_jni, aftersaledualcalibration_jni, tofverification_jni and the ArcSoft
 * library): reading their plain XML settings, reading the images they are given and the simple
 * statistics they judge a chart by, and the stereo parameters they write and read back.
 *
 * Settings are elements <Name>value</Name> anywhere in the file. Images are judged by their
 * brightness (mean over full scale, 0..1) and contrast (standard deviation over mean): a chart
 * in view gives a mid brightness and some contrast; a covered or blank view does not. Where the
 * chart lies is the brightness-weighted centroid; the stereo geometry is the two views'
 * centroid disparity.
 *
 * Stereo parameters: "STPR", then little-endian fields (see the offsets below: each view's
 * brightness, contrast and chart centroid, the AF codes, the second camera's size), then filler
 * derived from them up to the size the setting StereoParamsSize asks for.
 */
#ifndef CALIBRATION_IMAGES_H
#define CALIBRATION_IMAGES_H

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STEREO_MAGIC "STPR"
#define STEREO_HEADER 64

enum image_kind { IMAGE_RAW16, IMAGE_NV21, IMAGE_BMP };

typedef struct {
    double brightness; /* mean over full scale */
    double contrast;   /* standard deviation over mean */
    double cx, cy;     /* brightness centroid, 0..1 from the top left */
    long samples;
} image_stats;

typedef struct {
    float main_brightness, aux_brightness, main_contrast, aux_contrast;
    float main_cx, main_cy, aux_cx, aux_cy; /* where each camera sees the chart */
    int32_t main_code, aux_code;   /* AF DAC codes the calibration ran with */
    int32_t aux_width, aux_height; /* 0 when not known */
    int32_t images;
} stereo_params;

/* Reads a whole file; returns a malloc'd buffer (NULL when missing) and its size. */
static inline uint8_t *read_all(const char *path, size_t *size) {
    *size = 0;
    if (path == NULL) {
        return NULL;
    }
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    size_t cap = 1 << 16, n;
    uint8_t *buf = malloc(cap);
    while (buf != NULL && (n = fread(buf + *size, 1, cap - *size, f)) > 0) {
        *size += n;
        if (*size == cap) {
            uint8_t *bigger = realloc(buf, cap * 2);
            if (bigger == NULL) {
                free(buf);
            }
            buf = bigger;
            cap *= 2;
        }
    }
    fclose(f);
    return buf;
}

static inline int write_all(const char *path, const uint8_t *data, size_t size) {
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return -1;
    }
    int ok = fwrite(data, 1, size, f) == size;
    return fclose(f) == 0 && ok ? 0 : -1;
}

/* A Java string as a malloc'd C string (NULL for null). */
static inline char *jstring_dup(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* dir + name, with a '/' between them when dir lacks one. */
static inline void join_path(char *out, size_t outSize, const char *dir, const char *name) {
    size_t n = dir == NULL ? 0 : strlen(dir);
    snprintf(out, outSize, "%s%s%s", dir == NULL ? "" : dir,
            n > 0 && dir[n - 1] != '/' ? "/" : "", name);
}

/* The text of the first <name>...</name> in xml, copied into out; 0 when found. */
static inline int setting(const char *xml, const char *name, char *out, size_t outSize) {
    char open[128];
    snprintf(open, sizeof(open), "<%s>", name);
    const char *p = xml == NULL ? NULL : strstr(xml, open);
    if (p == NULL) {
        return -1;
    }
    p += strlen(open);
    const char *end = strchr(p, '<');
    size_t n = end == NULL ? strlen(p) : (size_t) (end - p);
    while (n > 0 && (*p == ' ' || *p == '\n' || *p == '\t' || *p == '\r')) {
        p++;
        n--;
    }
    while (n > 0 && strchr(" \n\t\r", p[n - 1]) != NULL) {
        n--;
    }
    if (n >= outSize) {
        n = outSize - 1;
    }
    memcpy(out, p, n);
    out[n] = 0;
    return 0;
}

static inline double setting_number(const char *xml, const char *name, double fallback) {
    char value[64];
    return setting(xml, name, value, sizeof(value)) == 0 ? atof(value) : fallback;
}

/* Reads a settings file as a string; NULL when missing or empty. */
static inline char *read_settings(const char *path) {
    size_t size;
    uint8_t *data = read_all(path, &size);
    if (data == NULL || size == 0) {
        free(data);
        return NULL;
    }
    char *text = realloc(data, size + 1);
    if (text == NULL) {
        free(data);
        return NULL;
    }
    text[size] = 0;
    return text;
}

static inline uint32_t le32(const uint8_t *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

static inline void put_le32(uint8_t *p, uint32_t v) {
    p[0] = v & 0xff;
    p[1] = (v >> 8) & 0xff;
    p[2] = (v >> 16) & 0xff;
    p[3] = (v >> 24) & 0xff;
}

static inline enum image_kind kind_of(const char *path, const uint8_t *data, size_t size) {
    if (size >= 54 && data[0] == 'B' && data[1] == 'M') {
        return IMAGE_BMP;
    }
    const char *dot = path == NULL ? NULL : strrchr(path, '.');
    if (dot != NULL && (strcmp(dot, ".yuv") == 0 || strcmp(dot, ".nv21") == 0)) {
        return IMAGE_NV21;
    }
    return IMAGE_RAW16;
}

/*
 * Statistics of an image held in memory. rawBits is the significant bits of RAW16 samples; width
 * is the picture's width for RAW16 and NV21 (0 when not known: no centroid then). The centroid
 * (cx, cy) is the brightness-weighted mean position, 0..1 from the top left.
 */
static inline void image_stats_of(const uint8_t *data, size_t size, enum image_kind kind,
        int rawBits, int width, image_stats *st) {
    double sum = 0, sumSq = 0, sumX = 0, sumY = 0, full = 255;
    long n = 0, w, h;
    size_t offset = 0, row, bytes = 1;
    int bottomUp = 0;
    if (kind == IMAGE_BMP) {
        offset = le32(data + 10);
        w = (int32_t) le32(data + 18);
        h = (int32_t) le32(data + 22);
        bottomUp = h > 0;
        h = h < 0 ? -h : h;
        bytes = (data[28] | (data[29] << 8)) / 8;
        bytes = bytes > 0 ? bytes : 1;
        row = ((size_t) w * bytes + 3) & ~(size_t) 3;
    } else {
        bytes = kind == IMAGE_RAW16 ? 2 : 1;
        size_t samples = kind == IMAGE_NV21 ? size / 3 * 2 : size / 2;
        w = width > 0 ? width : (long) samples;
        h = w > 0 ? (long) (samples / w) : 0;
        row = (size_t) w * bytes;
        if (kind == IMAGE_RAW16) {
            full = (1 << (rawBits > 0 && rawBits <= 16 ? rawBits : 10)) - 1;
        }
    }
    for (long y = 0; y < h && offset + row * (y + 1) <= size; y++) {
        const uint8_t *p = data + offset + row * y;
        double top = (bottomUp ? h - 1 - y : y) + 0.5;
        for (long x = 0; x < w; x++) {
            const uint8_t *q = p + x * bytes;
            double v = kind == IMAGE_RAW16 ? (q[0] | (q[1] << 8))
                    : bytes >= 3 ? (q[0] + q[1] + q[2]) / 3.0 : q[0];
            sum += v;
            sumSq += v * v;
            sumX += v * (x + 0.5);
            sumY += v * top;
            n++;
        }
    }
    double mean = n > 0 ? sum / n : 0;
    double var = n > 0 ? sumSq / n - mean * mean : 0;
    st->samples = n;
    st->brightness = mean / full;
    st->contrast = mean > 0 ? sqrt(var > 0 ? var : 0) / mean : 0;
    st->cx = sum > 0 && w > 0 ? sumX / sum / w : 0.5;
    st->cy = sum > 0 && h > 0 ? sumY / sum / h : 0.5;
}

/*
 * Statistics of an image file, read as the settings say (ImageFormat raw16 or nv21, RawBits;
 * else by its header or name); 0, or -1 when the file is missing or empty.
 */
static inline int image_stats_file(const char *path, const char *settings, image_stats *st) {
    size_t size;
    uint8_t *data = read_all(path, &size);
    if (data == NULL || size == 0) {
        free(data);
        return -1;
    }
    char format[16] = "";
    setting(settings, "ImageFormat", format, sizeof(format));
    enum image_kind kind = strcmp(format, "nv21") == 0 ? IMAGE_NV21
            : strcmp(format, "raw16") == 0 ? IMAGE_RAW16 : kind_of(path, data, size);
    image_stats_of(data, size, kind, (int) setting_number(settings, "RawBits", 10), 0, st);
    free(data);
    return 0;
}

/*
 * Whether the statistics show a chart in view, as the settings bound it: 0; 66 when the view is
 * too dark or too bright to hold one; 71 when it has too little contrast (the after-sale chart
 * messages number them so).
 */
static inline int chart_check(const image_stats *st, const char *settings) {
    if (st->samples == 0 || st->brightness < setting_number(settings, "MinBrightness", 0.05)
            || st->brightness > setting_number(settings, "MaxBrightness", 0.95)) {
        return 66;
    }
    return st->contrast < setting_number(settings, "MinContrast", 0.0) ? 71 : 0;
}

/*
 * Averages the statistics of the comma-separated image names in list, each read from dir.
 * Returns 0, 2 when a name is missing from list or dir or its file is empty, or chart_check's
 * code for the first image without a chart in view.
 */
static inline int images_stats(const char *dir, const char *list, const char *settings,
        image_stats *avg) {
    memset(avg, 0, sizeof(*avg));
    int count = 0;
    const char *p = list;
    while (p != NULL && *p) {
        const char *end = strchr(p, ',');
        size_t n = end == NULL ? strlen(p) : (size_t) (end - p);
        char name[256], path[4096];
        snprintf(name, sizeof(name), "%.*s", (int) n, p);
        join_path(path, sizeof(path), dir, name);
        image_stats st;
        if (image_stats_file(path, settings, &st) != 0) {
            return 2;
        }
        int code = chart_check(&st, settings);
        if (code != 0) {
            return code;
        }
        avg->brightness += st.brightness;
        avg->contrast += st.contrast;
        avg->cx += st.cx;
        avg->cy += st.cy;
        avg->samples += st.samples;
        count++;
        p = end == NULL ? NULL : end + 1;
    }
    if (count == 0) {
        return 2;
    }
    avg->brightness /= count;
    avg->contrast /= count;
    avg->cx /= count;
    avg->cy /= count;
    return 0;
}

/* Fills size bytes (at least STEREO_HEADER) with the parameters and their filler. */
static inline void stereo_encode(const stereo_params *sp, uint8_t *out, size_t size) {
    memset(out, 0, size);
    memcpy(out, STEREO_MAGIC, 4);
    float f[8] = {sp->main_brightness, sp->aux_brightness, sp->main_contrast, sp->aux_contrast,
            sp->main_cx, sp->main_cy, sp->aux_cx, sp->aux_cy};
    for (int i = 0; i < 8; i++) {
        uint32_t bits;
        memcpy(&bits, &f[i], 4);
        put_le32(out + 4 + 4 * i, bits);
    }
    put_le32(out + 36, (uint32_t) sp->main_code);
    put_le32(out + 40, (uint32_t) sp->aux_code);
    put_le32(out + 44, (uint32_t) sp->aux_width);
    put_le32(out + 48, (uint32_t) sp->aux_height);
    put_le32(out + 52, (uint32_t) sp->images);
    uint32_t seed = 2166136261u;
    for (size_t i = 0; i < 56; i++) {
        seed = (seed ^ out[i]) * 16777619u;
    }
    put_le32(out + 56, seed);
    for (size_t i = STEREO_HEADER; i < size; i++) {
        seed = seed * 1103515245u + 12345u;
        out[i] = (uint8_t) (seed >> 16);
    }
}

/* Reads parameters back; 0, or -1 when the bytes are not stereo parameters. */
static inline int stereo_decode(const uint8_t *data, size_t size, stereo_params *sp) {
    if (data == NULL || size < STEREO_HEADER || memcmp(data, STEREO_MAGIC, 4) != 0) {
        return -1;
    }
    float f[8];
    for (int i = 0; i < 8; i++) {
        uint32_t bits = le32(data + 4 + 4 * i);
        memcpy(&f[i], &bits, 4);
    }
    sp->main_brightness = f[0];
    sp->aux_brightness = f[1];
    sp->main_contrast = f[2];
    sp->aux_contrast = f[3];
    sp->main_cx = f[4];
    sp->main_cy = f[5];
    sp->aux_cx = f[6];
    sp->aux_cy = f[7];
    sp->main_code = (int32_t) le32(data + 36);
    sp->aux_code = (int32_t) le32(data + 40);
    sp->aux_width = (int32_t) le32(data + 44);
    sp->aux_height = (int32_t) le32(data + 48);
    sp->images = (int32_t) le32(data + 52);
    return 0;
}

/* Fills a stereo_params from the two cameras' statistics. */
static inline stereo_params stereo_of(const image_stats *main, const image_stats *aux,
        int mainCode, int auxCode, int auxWidth, int auxHeight, int images) {
    stereo_params sp = {(float) main->brightness, (float) aux->brightness, (float) main->contrast,
            (float) aux->contrast, (float) main->cx, (float) main->cy, (float) aux->cx,
            (float) aux->cy, mainCode, auxCode, auxWidth, auxHeight, images};
    return sp;
}

/*
 * How far the chart moved between the two views since the calibration, in fractions of the
 * picture: the change of the centroid disparity, x and y added.
 */
static inline double disparity_change(const stereo_params *sp, const image_stats *main,
        const image_stats *aux) {
    return fabs((main->cx - aux->cx) - (sp->main_cx - sp->aux_cx))
            + fabs((main->cy - aux->cy) - (sp->main_cy - sp->aux_cy));
}

/*
 * Writes sp into dir as the settings' StereoParamsFile (default stereoParams.bin) of
 * StereoParamsSize bytes (default 3230, the rear dual length the app reads); 0 or -1.
 */
static inline int write_stereo_file(const char *dir, const char *settings, const stereo_params *sp) {
    char name[256] = "stereoParams.bin", path[4096];
    setting(settings, "StereoParamsFile", name, sizeof(name));
    size_t size = (size_t) setting_number(settings, "StereoParamsSize", 3230);
    if (size < STEREO_HEADER) {
        size = STEREO_HEADER;
    }
    uint8_t *bytes = malloc(size);
    if (bytes == NULL) {
        return -1;
    }
    stereo_encode(sp, bytes, size);
    join_path(path, sizeof(path), dir, name);
    int ret = write_all(path, bytes, size);
    free(bytes);
    return ret;
}

/* Writes one line of text as dir/name (a report), ignoring failure. */
static inline void write_report(const char *dir, const char *name, const char *text) {
    char path[4096];
    join_path(path, sizeof(path), dir, name);
    write_all(path, (const uint8_t *) text, strlen(text));
}

#endif
