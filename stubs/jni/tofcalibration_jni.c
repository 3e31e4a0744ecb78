/*
 * Stand-in for libtofcalibration_jni, the RGB + TELE + ToF tri-calibration algorithm behind
 * com.oppo.engineermode.camera.toftest.TOFTriCalibration.tofDoCalibration.
 *
 * Arguments as TOFCalibrationTest passes them: config file, folder of the captures, the capture
 * names (RGB1_/TOF1_/TELE1_ at 0, 20 and -20 degrees), their count, the AF DACs {main, 0, sub},
 * the ToF intrinsics (filled by Java from dualcam_def_cal.bin), mode, output folder, save folder
 * and a scratch folder. It checks the config (OPPOTofcalibrationCfg.xml), that every capture
 * exists (a ToF capture must be one TofWidth x TofHeight RAW16 frame) and holds a chart (RGB,
 * TELE) or signal (ToF), and that the intrinsics fit the ToF frame (focal lengths positive,
 * principal point inside the frame). It then writes the stereo parameters of the head-on RGB and
 * TELE captures, with the DACs, into the output and save folders, in the form the verification
 * stand-in reads back (calibration_images.h). Returns 0 for pass; 1 config missing, 2 capture
 * missing or of the wrong size, 3 intrinsics do not fit the ToF frame, 4 no ToF signal,
 * 5 output not written, 66/71 no chart in an RGB or TELE capture.
 */
#include "calibration_images.h"

static float get_float(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"));
}

/* Checks one capture; 0 or the failure code. Head-on RGB and TELE statistics go to rgb, tele. */
static int check_capture(const char *dir, const char *name, const char *settings, int tofBytes,
        image_stats *rgb, image_stats *tele) {
    char path[4096];
    size_t size;
    join_path(path, sizeof(path), dir, name);
    uint8_t *data = read_all(path, &size);
    int ret = data == NULL || size == 0 || size % 2 != 0 ? 2 : 0;
    if (ret == 0 && strncmp(name, "TOF", 3) == 0) {
        long signal = 0;
        for (size_t i = 0; i + 1 < size; i += 2) {
            signal += data[i] | (data[i + 1] << 8);
        }
        ret = size != (size_t) tofBytes ? 2 : signal == 0 ? 4 : 0;
    } else if (ret == 0) {
        image_stats st;
        image_stats_of(data, size, IMAGE_RAW16, (int) setting_number(settings, "RawBits", 10), 0, &st);
        ret = chart_check(&st, settings);
        const char *angle = strrchr(name, '_');
        if (ret == 0 && angle != NULL && strcmp(angle, "_0.raw") == 0) {
            *(strncmp(name, "TELE", 4) == 0 ? tele : rgb) = st;
        }
    }
    free(data);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_toftest_TOFTriCalibration_tofDoCalibration(
        JNIEnv *env, jclass clazz, jstring jcfg, jstring jdir, jobjectArray jnames, jint count,
        jintArray jdac, jint dacCount, jobject intrin, jint mode, jstring jout, jstring jsave,
        jstring jscratch) {
    char *cfgPath = jstring_dup(env, jcfg), *dir = jstring_dup(env, jdir);
    char *out = jstring_dup(env, jout), *save = jstring_dup(env, jsave);
    char *settings = read_settings(cfgPath);
    int ret = settings == NULL ? 1 : 0;
    int tofWidth = (int) setting_number(settings, "TofWidth", 240);
    int tofHeight = (int) setting_number(settings, "TofHeight", 180);
    float cx = get_float(env, intrin, "cx"), cy = get_float(env, intrin, "cy");
    if (ret == 0 && (get_float(env, intrin, "fx") <= 0 || get_float(env, intrin, "fy") <= 0
            || cx <= 0 || cx >= tofWidth || cy <= 0 || cy >= tofHeight)) {
        ret = 3;
    }
    image_stats rgb = {0}, tele = {0};
    for (int i = 0; i < count && ret == 0; i++) {
        char *name = jstring_dup(env, (jstring) (*env)->GetObjectArrayElement(env, jnames, i));
        ret = name == NULL ? 2 : check_capture(dir, name, settings, tofWidth * tofHeight * 2, &rgb, &tele);
        free(name);
    }
    if (ret == 0) {
        jint dac[3] = {0, 0, 0};
        (*env)->GetIntArrayRegion(env, jdac, 0, dacCount < 3 ? dacCount : 3, dac);
        stereo_params sp = stereo_of(&rgb, &tele, dac[0], dac[2], tofWidth, tofHeight, count);
        ret = write_stereo_file(out, settings, &sp) == 0 && write_stereo_file(save, settings, &sp) == 0 ? 0 : 5;
    }
    free(cfgPath);
    free(dir);
    free(out);
    free(save);
    free(settings);
    return ret;
}
