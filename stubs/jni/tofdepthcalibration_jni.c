/*
 * Stand-in for libtofdepthcalibration_jni, the ToF depth calibration behind
 * com.oppo.engineermode.camera.toftest.TOFDepthCalibrationJNI.TOFDepthCalibrationTest.
 *
 * Arguments: parameter folder (holds TOFCalibrationAlgorithm.xml), input folder, temperature
 * folder and output folder; TOFDepthCalibrationTest passes /sdcard/tof_depth_calibrate/ for all.
 * Input is what the ToF HAL dumps while oppo.tof.depth.calibration is set: RAW16 depth frames
 * (first half of a frame is the depth plane in mm, samples above 30000 invalid) under
 * <input>60HZ/<distance>/ and <input>100HZ/<distance>/ for the chart distances 400, 740, 1060 and
 * 1400 mm. For each frequency folder holding all four distances it fits measured = gain * true +
 * offset and checks the gain (GainMin..GainMax) and the largest residual (MaxResidual mm) from
 * the config. It writes <output>sunny_calibration.mp with the fitted gain and offset per
 * frequency. Returns 0 for pass; 1 config missing, 2 no frequency with all four distances,
 * 3 fit out of range, 4 output not written.
 */
#include <dirent.h>
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "tof_common.h"

static const int DISTANCES[4] = {400, 740, 1060, 1400};

/* Mean valid depth over the depth planes of all frames in a folder; -1 when there is none. */
static double folder_depth(const char *folder) {
    DIR *d = opendir(folder);
    if (d == NULL) {
        return -1;
    }
    double sum = 0;
    long count = 0;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.') {
            continue;
        }
        char path[4096];
        snprintf(path, sizeof(path), "%s/%s", folder, e->d_name);
        FILE *f = fopen(path, "rb");
        if (f == NULL) {
            continue;
        }
        fseek(f, 0, SEEK_END);
        long len = ftell(f);
        fseek(f, 0, SEEK_SET);
        unsigned char *buf = malloc(len > 0 ? len : 1);
        size_t n = fread(buf, 1, len, f);
        fclose(f);
        for (size_t j = 0; j + 1 < n / 2; j += 2) {
            int depth = buf[j] | (buf[j + 1] << 8);
            if (depth <= 30000) {
                sum += depth;
                count++;
            }
        }
        free(buf);
    }
    closedir(d);
    return count ? sum / count : -1;
}

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_toftest_TOFDepthCalibrationJNI_TOFDepthCalibrationTest(
        JNIEnv *env, jclass clazz, jstring jparam, jstring jinput, jstring jtemperature,
        jstring joutput) {
    char *param = dup_str(env, jparam);
    char *input = dup_str(env, jinput);
    char *output = dup_str(env, joutput);
    char path[2048];
    snprintf(path, sizeof(path), "%sTOFCalibrationAlgorithm.xml", param);
    char *cfg = read_text(path);
    const char *freqs[2] = {"60HZ", "100HZ"};
    double gains[2] = {0}, offsets[2] = {0};
    int fitted = 0, ret = 0;
    if (cfg == NULL) {
        ret = 1;
        goto done;
    }
    for (int fi = 0; fi < 2; fi++) {
        double measured[4];
        int complete = 1;
        for (int k = 0; k < 4 && complete; k++) {
            snprintf(path, sizeof(path), "%s%s/%d", input, freqs[fi], DISTANCES[k]);
            measured[k] = folder_depth(path);
            complete = measured[k] >= 0;
        }
        if (!complete) {
            continue;
        }
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int k = 0; k < 4; k++) {
            sx += DISTANCES[k];
            sy += measured[k];
            sxx += (double) DISTANCES[k] * DISTANCES[k];
            sxy += DISTANCES[k] * measured[k];
        }
        double gain = (4 * sxy - sx * sy) / (4 * sxx - sx * sx);
        double offset = (sy - gain * sx) / 4;
        double residual = 0;
        for (int k = 0; k < 4; k++) {
            residual = fmax(residual, fabs(measured[k] - (gain * DISTANCES[k] + offset)));
        }
        if (gain < config_value(cfg, "GainMin", 0.9) || gain > config_value(cfg, "GainMax", 1.1)
                || residual > config_value(cfg, "MaxResidual", 10)) {
            ret = 3;
            goto done;
        }
        gains[fi] = gain;
        offsets[fi] = offset;
        fitted++;
    }
    if (fitted == 0) {
        ret = 2;
        goto done;
    }
    snprintf(path, sizeof(path), "%ssunny_calibration.mp", output);
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        ret = 4;
        goto done;
    }
    for (int fi = 0; fi < 2; fi++) {
        float v[2] = {(float) gains[fi], (float) offsets[fi]};
        fwrite(v, sizeof(float), 2, f);
    }
    fclose(f);
done:
    free(cfg);
    free(param);
    free(input);
    free(output);
    return ret;
}
