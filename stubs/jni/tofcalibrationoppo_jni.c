/*
 * Stand-in for libtofcalibrationoppo_jni, the Polaris ToF module calibration behind
 * com.oplus.engineercamera.toftest.TOFCalibrationOppoJNI.tofCalibration.
 *
 * Arguments as PolarisCalibrationTest passes them: PCB serial, the mode folder twice
 * (/sdcard/tof_polaris/A or /sdcard/tof_polaris/A+B), the config (ToFCalibrationConfig_A.xml or
 * _A+B.xml), the report CSV and the ToF stereo parameters. Inputs: the CEC frames the HAL dumped
 * and the app copied into <folder>/rawdata_cec/<freq>_VGA/, and the GEC data of the three chart
 * angles in <folder>/rawdata_gec/{0,20,-20}/. It needs MinCecFrequencies (config) frequencies
 * with CEC frames and GEC data at every angle, then writes <folder>/tof_cal_oppo_a.bin (or
 * _a+b.bin, after the config's mode) with each frequency's mean CEC level and the GEC file
 * counts, and one report line per frequency. Returns 0 for pass; 1 config missing, 2 stereo
 * parameters missing, 3 too few CEC frequencies, 4 GEC data missing, 5 output not written.
 */
#include <dirent.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "tof_common.h"

/* Counts the non-empty files under a folder (recursively) and sums their 16-bit samples. */
static int scan(const char *folder, double *sum, long *samples) {
    DIR *d = opendir(folder);
    if (d == NULL) {
        return 0;
    }
    int files = 0;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.') {
            continue;
        }
        char path[4096];
        struct stat st;
        snprintf(path, sizeof(path), "%s/%s", folder, e->d_name);
        if (stat(path, &st) != 0) {
            continue;
        }
        if (S_ISDIR(st.st_mode)) {
            files += scan(path, sum, samples);
        } else if (st.st_size > 0) {
            FILE *f = fopen(path, "rb");
            unsigned char buf[65536];
            size_t n;
            while (f && (n = fread(buf, 1, sizeof(buf), f)) > 0) {
                for (size_t i = 0; i + 1 < n; i += 2) {
                    *sum += buf[i] | (buf[i + 1] << 8);
                    (*samples)++;
                }
            }
            if (f) {
                fclose(f);
            }
            files++;
        }
    }
    closedir(d);
    return files;
}

JNIEXPORT jint JNICALL
Java_com_oplus_engineercamera_toftest_TOFCalibrationOppoJNI_tofCalibration(
        JNIEnv *env, jclass clazz, jstring jpcb, jstring jdir, jstring jdir2, jstring jcfg,
        jstring jreport, jstring jstereo) {
    char *dir = dup_str(env, jdir);
    char *cfg_path = dup_str(env, jcfg);
    char *report = dup_str(env, jreport);
    char *stereo_path = dup_str(env, jstereo);
    char *cfg = read_text(cfg_path);
    const char *freqs[3] = {"15MHZ", "60MHZ", "120MHZ"};
    const char *angles[3] = {"0", "20", "-20"};
    float values[8] = {0};
    char path[4096];
    int ret = 0;
    struct stat st;
    if (cfg == NULL) {
        ret = 1;
        goto done;
    }
    if (stat(stereo_path, &st) != 0 || st.st_size == 0) {
        ret = 2;
        goto done;
    }
    int with_cec = 0;
    for (int i = 0; i < 3; i++) {
        double sum = 0;
        long samples = 0;
        snprintf(path, sizeof(path), "%s/rawdata_cec/%s_VGA", dir, freqs[i]);
        if (scan(path, &sum, &samples) > 0 && samples > 0) {
            values[i] = (float) (sum / samples);
            with_cec++;
        }
    }
    if (with_cec < config_value(cfg, "MinCecFrequencies", 1)) {
        ret = 3;
        goto done;
    }
    for (int i = 0; i < 3; i++) {
        double sum = 0;
        long samples = 0;
        snprintf(path, sizeof(path), "%s/rawdata_gec/%s", dir, angles[i]);
        values[3 + i] = (float) scan(path, &sum, &samples);
        if (values[3 + i] == 0) {
            ret = 4;
            goto done;
        }
    }
    values[6] = (float) st.st_size;
    snprintf(path, sizeof(path), "%s/tof_cal_oppo_%s.bin", dir, strstr(cfg_path, "A+B") ? "a+b" : "a");
    FILE *f = fopen(path, "wb");
    if (f == NULL || fwrite(values, sizeof(float), 8, f) != 8) {
        ret = 5;
    }
    if (f) {
        fclose(f);
    }
done:
    f = fopen(report, "w");
    if (f) {
        fprintf(f, "frequency,cec_level,result\n");
        for (int i = 0; i < 3; i++) {
            fprintf(f, "%s,%.1f,%d\n", freqs[i], values[i], ret);
        }
        fclose(f);
    }
    free(cfg);
    free(dir);
    free(cfg_path);
    free(report);
    free(stereo_path);
    return ret;
}
