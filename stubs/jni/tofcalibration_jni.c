/*
 * Stand-in for libtofcalibration_jni, the RGB + TELE + ToF tri-calibration algorithm behind
 * com.oppo.engineermode.camera.toftest.TOFTriCalibration.tofDoCalibration.
 *
 * Arguments as TOFCalibrationTest passes them: config file, folder of the captures, the capture
 * names (RGB1_/TOF1_/TELE1_ at 0, 20 and -20 degrees), their count, the AF DACs {main, 0, sub},
 * the ToF intrinsics (filled by Java from dualcam_def_cal.bin), mode, output folder, save folder
 * and a scratch folder. It checks the config, that every capture exists (a ToF capture must be
 * one TofWidth x TofHeight RAW16 frame, config), that the RGB and TELE captures show a chart
 * (mean level within MinBrightness..MaxBrightness of the RawBits full scale) and the ToF ones
 * hold signal, and that the intrinsics fit the ToF frame (focal lengths positive, principal point
 * inside the frame). It then writes stereoParams.bin (StereoParamsSize bytes) into the output
 * and save folders, in the layout the verification stand-in reads back: "STPR", the RGB and TELE
 * brightness (mean / full scale) and contrast (deviation / mean) as floats, the main and sub
 * DACs, the ToF frame size and the number of captures, a check word, then filler.
 * Returns 0 for pass; 1 config missing, 2 capture missing or of the wrong size, 3 intrinsics do
 * not fit the ToF frame, 4 no chart or no ToF signal in a capture, 5 output not written.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *dup_str(JNIEnv *env, jstring js) {
    if (js == NULL) {
        return strdup("");
    }
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return copy;
}

static float get_float(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"));
}

static char *read_text(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(len + 1);
    size_t n = fread(buf, 1, len, f);
    buf[n] = 0;
    fclose(f);
    return buf;
}

static double config_value(const char *cfg, const char *tag, double def) {
    char open[128];
    snprintf(open, sizeof(open), "<%s>", tag);
    const char *p = strstr(cfg, open);
    return p ? atof(p + strlen(open)) : def;
}

/* Mean and deviation of the little-endian 16-bit samples of a file; -1 if unreadable. */
static int raw16_stats(const char *path, long *len, double *mean, double *dev) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    unsigned char buf[65536];
    double sum = 0, sq = 0;
    long samples = 0;
    size_t n;
    *len = 0;
    while ((n = fread(buf, 1, sizeof(buf), f)) > 0) {
        for (size_t i = 0; i + 1 < n; i += 2) {
            double v = buf[i] | (buf[i + 1] << 8);
            sum += v;
            sq += v * v;
            samples++;
        }
        *len += n;
    }
    fclose(f);
    *mean = samples ? sum / samples : 0;
    *dev = samples ? sqrt(fmax(0, sq / samples - *mean * *mean)) : 0;
    return 0;
}

static void put_le32(uint8_t *p, uint32_t v) {
    p[0] = v & 0xff;
    p[1] = (v >> 8) & 0xff;
    p[2] = (v >> 16) & 0xff;
    p[3] = (v >> 24) & 0xff;
}

static int write_params(const char *dir, const uint8_t *bytes, size_t size) {
    char path[4096];
    size_t n = strlen(dir);
    snprintf(path, sizeof(path), "%s%sstereoParams.bin", dir, n > 0 && dir[n - 1] != '/' ? "/" : "");
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return -1;
    }
    int ok = fwrite(bytes, 1, size, f) == size;
    return fclose(f) == 0 && ok ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_toftest_TOFTriCalibration_tofDoCalibration(
        JNIEnv *env, jclass clazz, jstring jcfg, jstring jdir, jobjectArray jnames, jint count,
        jintArray jdac, jint dacCount, jobject intrin, jint mode, jstring jout, jstring jsave,
        jstring jscratch) {
    char *cfg_path = dup_str(env, jcfg);
    char *dir = dup_str(env, jdir);
    char *out = dup_str(env, jout);
    char *save = dup_str(env, jsave);
    char *cfg = read_text(cfg_path);
    uint8_t *bytes = NULL;
    int ret = 0;
    if (cfg == NULL) {
        ret = 1;
        goto done;
    }
    int tof_w = (int) config_value(cfg, "TofWidth", 240);
    int tof_h = (int) config_value(cfg, "TofHeight", 180);
    double full = (1 << (int) config_value(cfg, "RawBits", 10)) - 1;
    float cx = get_float(env, intrin, "cx"), cy = get_float(env, intrin, "cy");
    if (get_float(env, intrin, "fx") <= 0 || get_float(env, intrin, "fy") <= 0
            || cx <= 0 || cx >= tof_w || cy <= 0 || cy >= tof_h) {
        ret = 3;
        goto done;
    }
    /* brightness and contrast sums of the RGB [0] and TELE [1] captures */
    double brightness[2] = {0}, contrast[2] = {0};
    int counted[2] = {0};
    for (int i = 0; i < count; i++) {
        char *name = dup_str(env, (jstring) (*env)->GetObjectArrayElement(env, jnames, i));
        char path[4096];
        long len = 0;
        double mean = 0, dev = 0;
        snprintf(path, sizeof(path), "%s%s", dir, name);
        int kind = strncmp(name, "TOF", 3) == 0 ? 2 : strncmp(name, "TELE", 4) == 0 ? 1 : 0;
        free(name);
        if (raw16_stats(path, &len, &mean, &dev) != 0 || len == 0 || len % 2 != 0
                || (kind == 2 && len != (long) tof_w * tof_h * 2)) {
            ret = 2;
            goto done;
        }
        if (kind == 2) {
            if (mean <= 0) {
                ret = 4;
                goto done;
            }
            continue;
        }
        if (mean / full < config_value(cfg, "MinBrightness", 0.05)
                || mean / full > config_value(cfg, "MaxBrightness", 0.95)) {
            ret = 4;
            goto done;
        }
        brightness[kind] += mean / full;
        contrast[kind] += mean > 0 ? dev / mean : 0;
        counted[kind]++;
    }
    size_t size = (size_t) config_value(cfg, "StereoParamsSize", 3230);
    size = size < 48 ? 48 : size;
    bytes = calloc(size, 1);
    memcpy(bytes, "STPR", 4);
    float f[4];
    for (int k = 0; k < 2; k++) {
        f[k] = counted[k] ? (float) (brightness[k] / counted[k]) : 0;
        f[2 + k] = counted[k] ? (float) (contrast[k] / counted[k]) : 0;
    }
    for (int i = 0; i < 4; i++) {
        uint32_t bits;
        memcpy(&bits, &f[i], 4);
        put_le32(bytes + 4 + 4 * i, bits);
    }
    jint dac[3] = {0, 0, 0};
    (*env)->GetIntArrayRegion(env, jdac, 0, dacCount < 3 ? dacCount : 3, dac);
    put_le32(bytes + 20, (uint32_t) dac[0]);
    put_le32(bytes + 24, (uint32_t) dac[2]);
    put_le32(bytes + 28, (uint32_t) tof_w);
    put_le32(bytes + 32, (uint32_t) tof_h);
    put_le32(bytes + 36, (uint32_t) count);
    uint32_t seed = 2166136261u;
    for (size_t i = 0; i < 40; i++) {
        seed = (seed ^ bytes[i]) * 16777619u;
    }
    put_le32(bytes + 40, seed);
    for (size_t i = 48; i < size; i++) {
        seed = seed * 1103515245u + 12345u;
        bytes[i] = (uint8_t) (seed >> 16);
    }
    if (write_params(out, bytes, size) != 0 || write_params(save, bytes, size) != 0) {
        ret = 5;
    }
done:
    free(bytes);
    free(cfg);
    free(cfg_path);
    free(dir);
    free(out);
    free(save);
    return ret;
}
