/*
 * Stand-in for libtofdepthaccuracyverificate_jni, the ToF depth accuracy and precision test
 * behind com.oppo.engineermode.camera.toftest.TOFDepthAccuracyPrecisionTest.
 *
 * Arguments as TOFTest passes them: PCB serial, capture folder, config file, test type (1 near
 * 60 MHz, 2 near 100 MHz, 3 far 60 MHz, 4 far 100 MHz, 5 mixed) and report folder. It reads the
 * FrameCount frames <folder>TestType_<type>/<i>.raw (FrameWidth x FrameHeight RAW16; the first
 * half of a frame is the depth plane in mm, samples above 30000 are invalid), then compares the
 * mean depth with the chart distance of the test type (NearDistance, FarDistance or
 * MixDistance in the config) within AccuracyPercent, and the spread of the frame means with
 * PrecisionMax (mm). It appends a line to <report folder>DepthPrecisionReport.csv.
 * Returns 0 for pass; 1 config missing, 2 frame missing or of the wrong size, 3 no valid depth,
 * 4 accuracy out of range, 5 precision out of range, 6 unknown test type.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "tof_common.h"

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_toftest_TOFDepthAccuracyPrecisionTest_TOFDepthAccuracyPrecisionTest(
        JNIEnv *env, jclass clazz, jstring jpcb, jstring jdir, jstring jcfg, jint type,
        jstring jreport) {
    char *dir = dup_str(env, jdir);
    char *cfg_path = dup_str(env, jcfg);
    char *report = dup_str(env, jreport);
    char *cfg = read_text(cfg_path);
    int ret = 0;
    double expected = 0, mean = 0, spread = 0;
    if (cfg == NULL) {
        ret = 1;
        goto done;
    }
    const char *distance_tag = type == 1 || type == 2 ? "NearDistance"
            : type == 3 || type == 4 ? "FarDistance" : type == 5 ? "MixDistance" : NULL;
    if (distance_tag == NULL) {
        ret = 6;
        goto done;
    }
    expected = config_value(cfg, distance_tag, 0);
    int frames = (int) config_value(cfg, "FrameCount", 15);
    long frame_bytes = (long) config_value(cfg, "FrameWidth", 480) * config_value(cfg, "FrameHeight", 180) * 2;
    unsigned char *buf = malloc(frame_bytes);
    double sum = 0, min = 1e9, max = -1e9;
    int valid_frames = 0;
    for (int i = 0; i < frames && ret == 0; i++) {
        char path[1024];
        snprintf(path, sizeof(path), "%sTestType_%d/%d.raw", dir, type, i);
        FILE *f = fopen(path, "rb");
        size_t n = f ? fread(buf, 1, frame_bytes, f) : 0;
        int extra = f ? fgetc(f) != EOF : 0;
        if (f) {
            fclose(f);
        }
        if (n != (size_t) frame_bytes || extra) {
            ret = 2;
            break;
        }
        double frame_sum = 0;
        long count = 0;
        for (long j = 0; j + 1 < frame_bytes / 2; j += 2) {
            int depth = buf[j] | (buf[j + 1] << 8);
            if (depth <= 30000) {
                frame_sum += depth;
                count++;
            }
        }
        if (count == 0) {
            continue;
        }
        double frame_mean = frame_sum / count;
        sum += frame_mean;
        min = frame_mean < min ? frame_mean : min;
        max = frame_mean > max ? frame_mean : max;
        valid_frames++;
    }
    free(buf);
    if (ret != 0) {
        goto done;
    }
    if (valid_frames == 0) {
        ret = 3;
        goto done;
    }
    mean = sum / valid_frames;
    spread = max - min;
    if (expected <= 0 || fabs(mean - expected) > expected * config_value(cfg, "AccuracyPercent", 2) / 100) {
        ret = 4;
    } else if (spread > config_value(cfg, "PrecisionMax", 5)) {
        ret = 5;
    }
done:
    if (cfg != NULL) {
        char path[1024];
        snprintf(path, sizeof(path), "%sDepthPrecisionReport.csv", report);
        FILE *f = fopen(path, "a");
        if (f) {
            fprintf(f, "%d,%.1f,%.1f,%.1f,%d\n", type, expected, mean, spread, ret);
            fclose(f);
        }
    }
    free(cfg);
    free(dir);
    free(cfg_path);
    free(report);
    return ret;
}
