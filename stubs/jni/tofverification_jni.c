/*
 * Stand-in for libtofverification_jni, the vendor alignment precision test behind
 * com.oppo.engineermode.camera.toftest.TOFTriVerificationJNI, which the dual verification
 * screens call. It reads the settings (AlignPreConfig.xml: chart bounds, StereoParamsSize,
 * MaxAfCodeShift, MaxAlignError), the two pictures and the stereo parameters the calibration
 * wrote, compares where the two views see the chart and the AF codes with what the calibration
 * recorded, fills the report's errors and writes AlignPrecisionReport_<phone>.txt.
 * Returns 0, or 1 unreadable settings, 2 a picture missing, 3 the stereo parameters missing,
 * of the wrong length or not a calibration's, 4 an AF code moved since the calibration, 5 an
 * alignment error over the limit, 66/71 no chart in view.
 */
#include "calibration_images.h"

static char *field_string(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    return jstring_dup(env, (jstring) (*env)->GetObjectField(env, obj,
            (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;")));
}

static jint field_int(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static void set_double(JNIEnv *env, jobject obj, const char *name, double value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, cls, name, "D"), value);
}

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_toftest_TOFTriVerificationJNI_AlignPrecisionTest(
        JNIEnv *env, jclass clazz, jobject input, jobject report) {
    jclass in = (*env)->GetObjectClass(env, input);
    char *rgbPath = field_string(env, input, in, "szRgb1CamFile");
    char *telePath = field_string(env, input, in, "szTeleCamFile");
    char *cfgPath = field_string(env, input, in, "szConfigFile");
    char *reportDir = field_string(env, input, in, "szReportPath");
    char *phone = field_string(env, input, in, "phoneID");
    char *stereoPath = field_string(env, input, in, "szCamStereoParamsBinFile");
    int mainCode = field_int(env, input, in, "nRGB1AFCode");
    int teleCode = field_int(env, input, in, "nTELEAFCode");
    char *settings = read_settings(cfgPath);
    image_stats rgb, tele;
    stereo_params sp;
    double average = 0, maximum = 0;
    int ret = settings == NULL ? 1 : 0;
    if (ret == 0) {
        ret = image_stats_file(rgbPath, settings, &rgb) != 0
                || image_stats_file(telePath, settings, &tele) != 0 ? 2 : 0;
    }
    if (ret == 0) {
        ret = chart_check(&rgb, settings);
    }
    if (ret == 0) {
        ret = chart_check(&tele, settings);
    }
    if (ret == 0) {
        size_t size;
        uint8_t *bytes = read_all(stereoPath, &size);
        ret = bytes == NULL || size != (size_t) setting_number(settings, "StereoParamsSize", 3230)
                || stereo_decode(bytes, size, &sp) != 0 || sp.aux_brightness <= 0 ? 3 : 0;
        free(bytes);
    }
    if (ret == 0) {
        double shift = setting_number(settings, "MaxAfCodeShift", 20);
        ret = abs(mainCode - sp.main_code) > shift || abs(teleCode - sp.aux_code) > shift ? 4 : 0;
    }
    if (ret == 0) {
        /* Percent of the picture the chart moved between the views since the calibration. */
        average = disparity_change(&sp, &rgb, &tele) * 50;
        maximum = average + fabs(rgb.brightness / tele.brightness
                - sp.main_brightness / sp.aux_brightness) * 10;
        ret = maximum > setting_number(settings, "MaxAlignError", 5) ? 5 : 0;
    }
    if (report != NULL) {
        set_double(env, report, "dVdirectErrAve", average);
        set_double(env, report, "dVdirectErrMax", maximum);
        set_double(env, report, "dVdirectErrStd", (maximum - average) / 2);
    }
    if (reportDir != NULL) {
        char name[256], text[256];
        snprintf(name, sizeof(name), "AlignPrecisionReport_%s.txt", phone == NULL ? "" : phone);
        snprintf(text, sizeof(text), "AF codes %d %d\naverage error %.3f\nmaximum error %.3f\n"
                "result %d\n", mainCode, teleCode, average, maximum, ret);
        write_report(reportDir, name, text);
    }
    free(rgbPath);
    free(telePath);
    free(cfgPath);
    free(reportDir);
    free(phone);
    free(stereoPath);
    free(settings);
    return ret;
}
