/*
 * Stand-in for libtriple_verification_jni, the triple-camera verification algorithm behind
 * com.oppo.engineermode.camera.tripletest.CameraTripleVerificationJNI.AlignPrecisionTest.
 *
 * It checks what the real algorithm needs: the config (AlignPreConfig.xml), the stereo parameters
 * of the calibration, and the BMPs of the pair (type 1 main + wide, 3 main + tele, 4 wide
 * distortion). Each image must show a chart (some contrast); for a pair, the two images' row
 * profiles must line up vertically within VerticalErrorMax (config, in 1/256 of the height).
 * Returns 0 for pass; 1 config missing, 2 stereo parameters missing, 3 image missing or not a
 * BMP, 4 no chart in an image, 5 vertical misalignment, 6 unknown test type. The report's
 * vertical error and brightness difference fields are filled in.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BINS 256

static char *get_str(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    jstring js = (jstring) (*env)->GetObjectField(env, obj, fid);
    if (js == NULL) {
        return NULL;
    }
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return copy;
}

static int get_int(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static void set_double(JNIEnv *env, jobject obj, const char *name, double v) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, cls, name, "D"), v);
}

static unsigned char *read_all(const char *path, long *len) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (f == NULL) {
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *buf = malloc(*len > 0 ? *len : 1);
    if (fread(buf, 1, *len, f) != (size_t) *len) {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    return buf;
}

static double config_value(const char *cfg, const char *tag, double def) {
    char open[128];
    snprintf(open, sizeof(open), "<%s>", tag);
    const char *p = cfg ? strstr(cfg, open) : NULL;
    return p ? atof(p + strlen(open)) : def;
}

static int le32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned) p[3] << 24);
}

/* Row brightness profile of a BMP, resampled to BINS rows (top first); returns -1 if unusable. */
static int bmp_profile(const char *path, double *profile, double *mean, double *stddev) {
    long len = 0;
    unsigned char *buf = read_all(path, &len);
    if (buf == NULL || len < 54 || buf[0] != 'B' || buf[1] != 'M') {
        free(buf);
        return -1;
    }
    int offset = le32(buf + 10);
    int width = le32(buf + 18);
    int height = le32(buf + 22);
    int bpp = buf[28] | (buf[29] << 8);
    int rows = height < 0 ? -height : height;
    int bytes = bpp / 8;
    long stride = ((long) width * bytes + 3) & ~3L;
    if (width <= 0 || rows <= 0 || bytes <= 0 || offset + stride * rows > len) {
        free(buf);
        return -1;
    }
    double sum = 0, sq = 0, n = 0;
    double bin_sum[BINS] = {0}, bin_n[BINS] = {0};
    for (int r = 0; r < rows; r++) {
        const unsigned char *row = buf + offset + stride * r;
        int top_row = height > 0 ? rows - 1 - r : r;
        double row_sum = 0;
        for (int x = 0; x < width * bytes; x++) {
            row_sum += row[x];
            sq += (double) row[x] * row[x];
        }
        sum += row_sum;
        n += width * bytes;
        int bin = (int) ((long) top_row * BINS / rows);
        bin_sum[bin] += row_sum / (width * bytes);
        bin_n[bin] += 1;
    }
    free(buf);
    *mean = sum / n;
    *stddev = sqrt(sq / n - *mean * *mean);
    for (int i = 0; i < BINS; i++) {
        profile[i] = bin_n[i] > 0 ? bin_sum[i] / bin_n[i] : (i > 0 ? profile[i - 1] : 0);
    }
    return 0;
}

/* The vertical shift (in bins) that best lines up two row profiles. */
static int best_shift(const double *a, const double *b) {
    int best = 0;
    double best_err = -1;
    for (int s = -BINS / 8; s <= BINS / 8; s++) {
        double err = 0;
        int n = 0;
        for (int i = 0; i < BINS; i++) {
            int j = i + s;
            if (j >= 0 && j < BINS) {
                err += fabs(a[i] - b[j]);
                n++;
            }
        }
        err /= n;
        if (best_err < 0 || err < best_err - 1e-9 || (fabs(err - best_err) <= 1e-9 && abs(s) < abs(best))) {
            best_err = err;
            best = s;
        }
    }
    return best;
}

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_tripletest_CameraTripleVerificationJNI_AlignPrecisionTest(
        JNIEnv *env, jclass clazz, jobject input, jobject report) {
    char *config_path = get_str(env, input, "szConfigFile");
    char *bin_path = get_str(env, input, "szCamStereoParamsBinFile");
    char *first = NULL, *second = NULL;
    int type = get_int(env, input, "nAlignTestType");
    int ret = 0;
    long len = 0;
    char *cfg = (char *) read_all(config_path, &len);
    unsigned char *bin = NULL;
    if (cfg == NULL) {
        ret = 1;
        goto done;
    }
    cfg = realloc(cfg, len + 1);
    cfg[len] = 0;
    bin = read_all(bin_path, &len);
    if (bin == NULL || len == 0) {
        ret = 2;
        goto done;
    }
    if (type == 1) {
        first = get_str(env, input, "szRgb1CamFile");
        second = get_str(env, input, "szRgb2camFile");
    } else if (type == 3) {
        first = get_str(env, input, "szRgb1CamFile");
        second = get_str(env, input, "szTeleCamFile");
    } else if (type == 4) {
        first = get_str(env, input, "szRgb2camFile");
    } else {
        ret = 6;
        goto done;
    }
    double p1[BINS], p2[BINS], m1, s1, m2 = 0, s2 = 0;
    if (bmp_profile(first, p1, &m1, &s1) != 0 || (second && bmp_profile(second, p2, &m2, &s2) != 0)) {
        ret = 3;
        goto done;
    }
    double min_contrast = config_value(cfg, "MinContrast", 1.0);
    if (s1 < min_contrast || (second && s2 < min_contrast)) {
        ret = 4;
        goto done;
    }
    if (second) {
        int shift = best_shift(p1, p2);
        set_double(env, report, "dVdirectErrAve", abs(shift));
        set_double(env, report, "dVdirectErrMax", abs(shift));
        set_double(env, report, "dDepthAccAve", fabs(m1 - m2));
        if (abs(shift) > config_value(cfg, "VerticalErrorMax", 2.0)) {
            ret = 5;
        }
    }
done:
    free(cfg);
    free(bin);
    free(config_path);
    free(bin_path);
    free(first);
    free(second);
    return ret;
}
