/*
 * Stand-in for libtofcalibration_jni, the RGB + TELE + ToF tri-calibration algorithm behind
 * com.oppo.engineermode.camera.toftest.TOFTriCalibration.tofDoCalibration.
 *
 * Arguments as TOFCalibrationTest passes them: config file, folder of the captures, the capture
 * names (RGB1_/TOF1_/TELE1_ at 0, 20 and -20 degrees), their count, the AF DACs, the ToF
 * intrinsics (filled by Java from dualcam_def_cal.bin), mode, output folder, save folder, and a
 * scratch folder. It checks the config, that every capture exists (a ToF capture must be one
 * TofWidth x TofHeight RAW16 frame, config) and holds signal, and that the ToF intrinsics fit the
 * ToF frame (focal lengths positive, principal point inside the frame). Then it writes
 * stereoParams.bin (intrinsics, DACs and each capture's mean level) into the output and save
 * folders. Returns 0 for pass; 1 config missing, 2 capture missing or of the wrong size,
 * 3 intrinsics do not fit the ToF frame, 4 a capture holds no signal, 5 output not written.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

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

/* Mean of the little-endian 16-bit samples of a file; -1 if unreadable, size in *len. */
static double raw16_mean(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    unsigned char buf[65536];
    double sum = 0;
    long samples = 0;
    size_t n;
    *len = 0;
    while ((n = fread(buf, 1, sizeof(buf), f)) > 0) {
        for (size_t i = 0; i + 1 < n; i += 2) {
            sum += buf[i] | (buf[i + 1] << 8);
            samples++;
        }
        *len += n;
    }
    fclose(f);
    return samples ? sum / samples : 0;
}

static int write_params(const char *dir, const float *values, int count) {
    char path[1024];
    mkdir(dir, 0777);
    snprintf(path, sizeof(path), "%s%sstereoParams.bin", dir,
             dir[0] && dir[strlen(dir) - 1] == '/' ? "" : "/");
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return -1;
    }
    size_t n = fwrite(values, sizeof(float), count, f);
    fclose(f);
    return n == (size_t) count ? 0 : -1;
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
    int ret = 0;
    float values[64] = {0};
    int nv = 0;
    if (cfg == NULL) {
        ret = 1;
        goto done;
    }
    int tof_w = (int) config_value(cfg, "TofWidth", 240);
    int tof_h = (int) config_value(cfg, "TofHeight", 180);
    const char *fields[] = {"fx", "fy", "cx", "cy", "k1", "k2", "k3", "k4", "p1", "p2"};
    for (int i = 0; i < 10; i++) {
        values[nv++] = get_float(env, intrin, fields[i]);
    }
    if (values[0] <= 0 || values[1] <= 0 || values[2] <= 0 || values[2] >= tof_w
            || values[3] <= 0 || values[3] >= tof_h) {
        ret = 3;
        goto done;
    }
    jint *dac = (*env)->GetIntArrayElements(env, jdac, NULL);
    for (int i = 0; i < dacCount && i < 4; i++) {
        values[nv++] = (float) dac[i];
    }
    (*env)->ReleaseIntArrayElements(env, jdac, dac, JNI_ABORT);
    for (int i = 0; i < count && nv < 64; i++) {
        char *name = dup_str(env, (jstring) (*env)->GetObjectArrayElement(env, jnames, i));
        char path[1024];
        long len = 0;
        snprintf(path, sizeof(path), "%s%s", dir, name);
        double mean = raw16_mean(path, &len);
        int is_tof = strncmp(name, "TOF", 3) == 0;
        free(name);
        if (mean < 0 || len == 0 || len % 2 != 0 || (is_tof && len != (long) tof_w * tof_h * 2)) {
            ret = 2;
            goto done;
        }
        if (mean <= 0) {
            ret = 4;
            goto done;
        }
        values[nv++] = (float) mean;
    }
    values[nv++] = (float) mode;
    if (write_params(out, values, nv) != 0 || write_params(save, values, nv) != 0) {
        ret = 5;
    }
done:
    free(cfg);
    free(cfg_path);
    free(dir);
    free(out);
    free(save);
    return ret;
}
