/*
 * Helpers shared by the ToF calibration and verification stand-ins (tofcalibrationoppo_jni,
 * tofdepthcalibration_jni, tofdepthaccuracyverificate_jni): strings from Java, a whole text file,
 * and one value of their XML settings.
 */
#ifndef TOF_COMMON_H
#define TOF_COMMON_H

#include <jni.h>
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

#endif
